/*
 * Shows the signed-in user's account page: it paints counters and profile text from the session's
 * cached user, then refetches the user from the server and saves the merged result back to the
 * session. onCreateView builds the view once, initViews finds the widgets, and loadData registers
 * for change events, paints cached values and starts the first request. onStart repeats the
 * request and refreshes badges each time the page shows, while onEvent patches single fields that
 * other pages change. The requestPending flag keeps at most one user-info request in flight, and
 * pendingAction carries a click's intent across leaving and returning to the page.
 */
package com.telnevia.talk.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.activity.SentenceAct;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.acc.UserBean;
import com.telnevia.talk.cache.store.UserKeys;
import com.telnevia.talk.core.ErrorCodes;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.rong.RongImManager;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.telnevia.talk.util.TaskStatusHelper;
import app.database.LocalDb;
import app.database.RemoteDb;
import app.frame.ActivityHost.ActivityLauncher;
import app.frame.Analytics;
import app.frame.Closeables;
import app.frame.HandlerCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.talk51.afast.utils.IntentUtils;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.view.RecycleImageView;

/**
 * 个人中心界面
 */
public class AccountHomeFragment extends BaseTitleFragment implements ParamKeys, RequestBuilder.RequestListener2,
        ApiCallback, HandlerCallback {


    /**
     * Request id that tags the user-info call so onResponse and onRequestError can route it; both
     * branches clear requestPending for it.
     */
    private final static int REQUEST_USER_INFO = 2000;
    private final static int REQUEST_SECOND = 2001;
    /**
     * Value that onStart writes into pendingAction after dispatching it; it matches none of the
     * dispatched cases, so nothing fires twice.
     */
    public final static int HOME_PAGE_CODE = 3200;
    /**
     * Page id passed as the first argument to every Analytics.onEvent call in onClick.
     */
    private static final String STAT_PAGE_ID = "tj_acc_home";
    /**
     * In-memory copy of the current user: read from the session in loadData, replaced by the
     * merged server response in onResponse, and patched field by field in onEvent.
     */
    private UserBean user;
    private TextView nicknameView;
    private TextView followView;
    private TextView fansView;
    private TextView coinView;
    private TextView recordView;
    private TextView profileView;
    private TextView netErrorView;
    private TextView levelView;
    private TextView itemLevelView;
    /**
     * 父Activity重新显示时，执行的动作
     */
    private int pendingAction = 0;

    private RecycleImageView photoView;
    private DisplayImageOptions avatarOptions;
    private LinearLayout userInfoLayout;
    private RelativeLayout mallLayout;
    private ImageView progressView;
    private ImageView dotView;
    private ImageView settingDotView;
    private Animation rotateAnim;
    private ImageView friendNewView;
    /**
     * Whether the invite row's new badge has been dismissed; mirrors the remote "newWord" flag so
     * that flag is written only on the first invite click.
     */
    private boolean newWordSeen = false;
    /**
     * 正在请求用户数据
     */
    private boolean requestPending = false;
    private ImageView rightIconView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView outlives view recreation, so widget lookup, event registration and the first
        // request happen once per fragment instance and later calls return the same view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_acc_main, null);
            initViews();
            loadData();
        }
        return rootView;
    }

    /**
     * 加载界面元素
     */
    private void initViews() {
        mallLayout = (RelativeLayout) findView(R.id.mRlMall);
        userInfoLayout = (LinearLayout) findView(R.id.mLlUserInfo);

        nicknameView = (TextView) findView(R.id.tv_nickname);
        followView = (TextView) findView(R.id.mTvFollow);
        fansView = (TextView) findView(R.id.mTvFans);
        coinView = (TextView) findView(R.id.mTvCoin);
        recordView = (TextView) findView(R.id.mTvRecord);
        profileView = (TextView) findView(R.id.mTvProfile);
        netErrorView = (TextView) findView(R.id.mTvNetError);

        photoView = (RecycleImageView) findView(R.id.iv_acc_photo);
        progressView = (ImageView) findView(R.id.mIvProgress);
        dotView = (ImageView) findView(R.id.mIvDot);
        friendNewView = (ImageView) findView(R.id.mIvFriendNew);
        levelView = (TextView) findView(R.id.tv_level);
        itemLevelView = (TextView) findView(R.id.tv_item_level);


        // The rotation is loaded once and reused; the linear interpolator keeps its speed constant
        // instead of easing in and out.
        rotateAnim = AnimationUtils.loadAnimation(userInfoLayout.getContext(), R.anim.rotate_progress);
        rotateAnim.setInterpolator(new LinearInterpolator());

        rightIconView = (ImageView) findView(R.id.mIvRight);
        settingDotView = (ImageView) findView(R.id.mIvDotSetting);
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // The exchange entry is made visible only when the session flag equals 1; any other value
        // leaves the layout's own visibility.
        if (UserKeys.UserSession.getShowShop() == 1) {
            mallLayout.setVisibility(View.VISIBLE);
        }
        // On first creation this runs while user is still null, so only the hide branch can act
        // here; onStart runs it again once user is set.
        updateFriendCoinVisibility();// 更新加好友页面的金币

        // 注册数据观察
        registerEvent(8508);
        // Each id registered here has a case in onEvent: 8508 nickname, 8509 avatar, 8511 bio and
        // 8512 follow counts.
        registerEvent(8509);
        registerEvent(8512);
        registerEvent(8511);

        // 初始化界面并设置缓存数据
        user = UserKeys.UserSession.getUser();
        // Paints the cached user right away so the page has values before the network reply
        // arrives.
        refreshUserInfo();

        // The options must exist before photoView.init and are kept in a field because onEvent
        // 8509 reloads the avatar with the same options.
        avatarOptions = ImageLoaderHelper.buildOptions(
                R.drawable.bg_nologin_person, 300);
        photoView.init(user.avatar, avatarOptions);

        // 请求网络数据
        requestUserInfo();

        // The dot shows when the local "mp3down" flag is true; onStart repeats this check each
        // time the page returns.
        boolean haveRead = LocalDb.LocalValues.getBoolean("mp3down", "mp3down");
        dotView.setVisibility(haveRead ? View.VISIBLE : View.INVISIBLE);

        // When the remote flag is already set the badge is removed; otherwise it stays as laid out
        // until the invite row is clicked.
        newWordSeen = RemoteDb.RemoteValues.getBoolean("info", "newWord");
        if (newWordSeen) friendNewView.setVisibility(View.GONE);
    }

    /**
     * Picks the alternate message icon when RongImManager reports unread messages for the given
     * argument and the plain one otherwise; onStart calls it so it follows changes made while
     * away.
     */
    private void updateInformationIcon() {
        if (RongImManager.hasUnreadMessages(3)) {
            rightIconView.setImageResource(R.drawable.icon_information2);
        } else {
            rightIconView.setImageResource(R.drawable.icon_information);
        }
    }

    /**
     * 刷新用户基本信息
     */
    private void refreshUserInfo() {
        // Without a user nothing is painted, leaving whatever the layout or an earlier call
        // showed.
        if (user == null) return;
        int curGold = user.curGold;

        nicknameView.setText(user.nickName);// 设置呢称
        if (TextUtils.isEmpty(user.empiricLevel)) {
            levelView.setVisibility(View.GONE);
        } else {
            levelView.setVisibility(View.VISIBLE);
            levelView.setText("Lv " + user.empiricLevel);
            itemLevelView.setText("Lv " + user.empiricLevel);
        }
        // A gold value below 0 leaves the coin text unchanged, e.g. -1 keeps the previous figure,
        // while 0 is shown as "0".
        if (curGold > -1) coinView.setText("" + user.curGold);// 到账金币
        // Zero or negative recording counts are both shown as "0".
        if (user.voiceNum > 0) {
            recordView.setText("" + user.voiceNum);
        } else {
            recordView.setText("0");
        }

        UserBean.FollowData followData = user.followData;
        // A negative follow or fan count leaves that text unchanged; a missing followData object
        // shows "-" in both.
        if (followData != null) {
            if (followData.follerNumber > -1) {
                followView.setText("" + followData.follerNumber);// 关注
            }
            if (followData.fanNumber > -1) {
                fansView.setText("" + followData.fanNumber);// 粉丝
            }
        } else {
            followView.setText("-");
            fansView.setText("-");
        }

        // An empty bio clears the text here, whereas onEvent 8511 shows a placeholder for an empty
        // bio.
        profileView.setText(TextUtils.isEmpty(user.profile) ? "" : "简介：" + user.profile);// 简介
        boolean noBindMobile = TextUtils.isEmpty(user.mobile);
        // With no mobile bound, the page listens for 8701 so onEvent can hide the settings dot
        // once a number is bound elsewhere; this registration runs on every refresh that sees an
        // empty mobile.
        if (noBindMobile) {
            registerEvent(8701);// 监听手机号绑定
        }
        settingDotView.setVisibility(noBindMobile ? View.VISIBLE : View.GONE);
    }

    /**
     * 请求用户数据
     */
    private void requestUserInfo() {
        // Returns early while a request is in flight, before the view exists, or without network;
        // requestPending is cleared only in the REQUEST_USER_INFO branches of onResponse and
        // onRequestError.
        if (requestPending || rootView == null || !NetUtil.checkNet(AppHolder.context)) {
            return;
        }
        requestPending = true;
        RequestBuilder builder = new RequestBuilder().setListener(this).setRequestId(REQUEST_USER_INFO);
        builder.setUrl(ApiUrls.getUserInfoUrl);
        builder.send((Object) this);
    }

    /**
     * 刷新加好友金币图标
     */
    public void updateFriendCoinVisibility() {

        // When createRewardCallback returns null the friend-coin label is hidden outright;
        // otherwise it follows the invite task status, and without a user or invite info its
        // visibility is left as it was.
        if (TaskStatusHelper.createRewardCallback(rootView.getContext(), 4) == null) {
            Closeables.ViewHelper.setVisibility(rootView, R.id.mTvFriendCoin, View.GONE);
        } else {
            if (user == null || user.inviteInfo == null) return;
            // taskStatus 1 hides the label; any other value shows it.
            if (user.inviteInfo.taskStatus == 1) {
                Closeables.ViewHelper.setVisibility(rootView, R.id.mTvFriendCoin, View.GONE);
            } else {
                Closeables.ViewHelper.setVisibility(rootView, R.id.mTvFriendCoin, View.VISIBLE);
            }
        }
    }

    @Override
    public void onRequestError(int requestCode, int errorCode, String errorMessage, Throwable error) {
        switch (requestCode) {
            case REQUEST_USER_INFO: {
                requestPending = false;
                // requestPending is reset first so a later onStart can retry; a toast appears only
                // for codes ErrorCodes.needToast accepts, with its text from
                // ResponseData.errorMessage given a fixed default text.
                if (ErrorCodes.needToast(errorCode)) {
                    showToast(ResponseData.errorMessage(errorCode, errorMessage, "获取用户信息失败,请稍后重试"));
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onResponse(String json, ResponseData responseData) {
        switch (responseData.requestId) {
            case REQUEST_USER_INFO: {
                requestPending = false;
                // The user is read from the "res" key; a null result leaves the current user, view
                // and session untouched.
                UserBean response = responseData.getObject(UserBean.class, new String[]{"res"});
                if (response != null) {
                    // 第一步：记录相同数据
                    response.mergeLogin(user);
                    // 第二步：更新到当前内存
                    user = response;
                    // The session still holds the previously saved user here because saveUser runs
                    // afterwards, so bio, mobile and level keep their local values instead of the
                    // server's.
                    user.profile = UserKeys.UserSession.getUser().profile;
                    user.mobile = UserKeys.UserSession.getUser().mobile;
                    user.empiricLevel = UserKeys.UserSession.getUser().empiricLevel;

                    // 更新界面
                    refreshUserInfo();
                    // 第三步：更新到文件
                    UserKeys.UserSession.saveUser(user);
                }
                break;
            }
            default:
                break;
        }
        // Returns true for every request id.
        return true;
    }

    /**
     * 显示加载动画
     */
    private void showLoading() {
        userInfoLayout.setVisibility(View.INVISIBLE);
        progressView.setVisibility(View.VISIBLE);
        progressView.startAnimation(rotateAnim);
    }

    /**
     * 切换到正常界面
     */
    public void hideLoading() {
        // Detaches the rotation started on progressView before hiding it, then brings back the
        // user block and nickname.
        progressView.clearAnimation();
        progressView.setVisibility(View.GONE);

        userInfoLayout.setVisibility(View.VISIBLE);
        nicknameView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on each start, now with user set, so the invite-task branch can decide the label.
        updateFriendCoinVisibility();

        // 分发Activity消息
        switch (pendingAction) {
            // 3400 is set by the punch-card click, so returning from that page fetches the user
            // again.
            case 3400:// 打卡
                requestUserInfo();
                break;
            default:
                break;
        }

        // 重置等待发送的命令
        pendingAction = HOME_PAGE_CODE;
        updateInformationIcon();

        boolean haveRead = LocalDb.LocalValues.getBoolean("mp3down", "mp3down");
        dotView.setVisibility(haveRead ? View.VISIBLE : View.INVISIBLE);

        // Every start requests fresh data; after the 3400 branch has sent a request, this call
        // returns at once because requestPending is still set.
        requestUserInfo();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.mRlEnter:// 标注为进入个人中心的
                Analytics.onEvent(STAT_PAGE_ID, "个人中心顶部区域");
                // The top area opens the user's page only once a user is loaded, passing its id;
                // the recordings row follows the same rule.
                if (user != null)
                    new ActivityLauncher(v.getContext(), SentenceAct.class
                            , 8500).put("id", user.id).start();
                break;
            case R.id.mRlMall:// 金币兑换
                Analytics.onEvent(STAT_PAGE_ID, "金币兑换");
                new ActivityLauncher(v.getContext(), SentenceAct.class
                        , 4400).put("title", "金币兑换")
                        .put("url", RequestBuilder.buildUrl(ApiUrls.goShopUrl))
                        .put("flags", 5).start();
                // Records locally that the exchange page has been entered.
                LocalDb.LocalValues.putBoolean("isEnterMall", "isEnterMall", true);
                break;
            case R.id.mRlMyMedal:// 等级成就
                Analytics.onEvent(STAT_PAGE_ID, "等级成就");
                SentenceAct.gotoFrag(v.getContext(), 3600);
                break;
            case R.id.mLlMyCoin:// 我的金币
                Analytics.onEvent(STAT_PAGE_ID, "金币");
                // The coin page opens only with network; offline a toast is shown instead.
                if (NetUtil.checkNet(AppHolder.context)) {
                    SentenceAct.gotoFrag(v.getContext(), 3700);
                } else {
                    showToast("查询金币兑换记录需要开通网络");
                }
                break;
            case R.id.mLlMyFollow:// 我的关注
                Analytics.onEvent(STAT_PAGE_ID, "关注");
                // 0 opens the follow list and 1 the fan list, matching the two rows.
                FansListFragment.launchActivity(v.getContext(), 0);
                break;
            case R.id.mLlMyFan:// 我的粉丝
                Analytics.onEvent(STAT_PAGE_ID, "粉丝");
                FansListFragment.launchActivity(v.getContext(), 1);
                break;
            case R.id.mRlMyAudio:// 我的本地音频
                SentenceAct.gotoFrag(v.getContext(), 5500);
                Analytics.onEvent(STAT_PAGE_ID, "我的本地音频");
                break;
            case R.id.mLlMyRecord:
                if (user != null) {
                    new ActivityLauncher(v.getContext(), SentenceAct.class
                            , 4600).put("uid", user.id).start();
                }
                break;
            case R.id.mRlMyWord:// 我的单词本
                SentenceAct.gotoFrag(v.getContext(), 6400);
                Analytics.onEvent(STAT_PAGE_ID, "我的单词本");
                break;
            case R.id.mRlRank:// 排行榜
                Analytics.onEvent(STAT_PAGE_ID, "排行榜");
                SentenceAct.gotoFrag(v.getContext(), 3000);
                break;
            case R.id.mRlPunch:// 打卡
                Analytics.onEvent(STAT_PAGE_ID, "打卡拿金币");
                // Set before navigating so that onStart, on return, refetches the user.
                pendingAction = 3400;
                SentenceAct.gotoFrag(v.getContext(), 3400);
                break;
            case R.id.rl_invite:
                Analytics.onEvent(STAT_PAGE_ID, "添加好友");
                // The remote flag is written and the badge hidden only on the first click;
                // newWordSeen skips both afterwards.
                if (!newWordSeen) {
                    RemoteDb.RemoteValues.putBoolean(true, "info", "newWord", true);
                    newWordSeen = true;
                    friendNewView.setVisibility(View.GONE);
                }

                SentenceAct.gotoFrag(v.getContext(), 7200);
                break;
            case R.id.rl_feedBack:
                Analytics.onEvent(STAT_PAGE_ID, "给我们提建议");
                SentenceAct.gotoFrag(v.getContext(), 6000);
                break;
            case R.id.rl_sorce:
                Analytics.onEvent(STAT_PAGE_ID, "去应用商店给好评");
                IntentUtils.startScore(v.getContext());
                break;
            case R.id.rl_setting:
                Analytics.onEvent(STAT_PAGE_ID, "设置");
                SentenceAct.gotoFrag(v.getContext(), 4000);
                break;
            case R.id.mIvRight:
                Analytics.onEvent(STAT_PAGE_ID, "消息");
                SentenceAct.gotoFrag(v.getContext(), 3100);
                break;

            default:
                break;
        }
    }

    /**
     * 显示网络异常界面
     */
    private void showNetError() {
        userInfoLayout.setVisibility(View.INVISIBLE);
        progressView.setVisibility(View.GONE);
        netErrorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onEvent(int id, int key, Object newValue) {
        // Handles the ids registered in loadData plus 8701 from refreshUserInfo; each case updates
        // the in-memory user field and its view without a network call.
        switch (id) {
            case 8509:// 更新头像
                user.avatar = (String) newValue;
                photoView.init(user.avatar, avatarOptions);
                break;
            case 8508:// 修改昵称
                // Only key 0 carries a nickname; other keys are ignored.
                if (key == 0) {
                    user.nickName = (String) newValue;
                    nicknameView.setText(user.nickName);
                }
                break;
            case 8511://简介
                user.profile = (String) newValue;
                profileView.setText("简介：" + (TextUtils.isEmpty(user.profile) ? "暂无简介" : user.profile));// 简介
                break;
            case 8512:
                // Follow counts are re-read from the session rather than taken from newValue, and
                // both texts are set without the negative-value checks of refreshUserInfo.
                user.followData = UserKeys.UserSession.getUser().followData;
                followView.setText(user.followData.follerNumber + "");
                fansView.setText(user.followData.fanNumber + "");
                break;
            case 8701:
                // The session user decides the dot, so binding a mobile elsewhere hides it once
                // the session holds the number.
                UserBean bean = UserKeys.UserSession.getUser();
                settingDotView.setVisibility(TextUtils.isEmpty(bean.mobile) ? View.VISIBLE : View.GONE);
                break;
            default:
                break;
        }
    }
}
