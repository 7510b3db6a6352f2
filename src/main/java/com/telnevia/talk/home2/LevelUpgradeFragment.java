/*
 * Level-up page showing the user's avatar, new level and name, taken from the session user when
 * the view is first built. Tapping share builds a share card once, adds it to the root view and
 * posts LevelShareTask to capture and share it. Event 103 with a positive ret sends a single
 * reward claim for the current level. A successful claim marks the reward as taken, shows a toast
 * and hides the reward view. Back presses are consumed, so the dismiss button closes the page.
 */
package com.telnevia.talk.home2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.acc.UserBean;
import com.telnevia.talk.cache.store.UserKeys;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.talk51.afast.view.RecycleImageView;

import java.util.Calendar;
import java.util.Locale;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.frame.ActivityHost;

public class LevelUpgradeFragment extends ActivityHost implements ParamKeys, RequestBuilder.RequestListener2 {

    public static final int REQUEST_LEVEL_UPGRADE = 9100;
    private static final int REQUEST_CLAIM_REWARD = 9101;

    private RecycleImageView avatarView;
    private TextView levelView;
    private TextView nameView;
    private View rewardView;
    /**
     * Package-private because LevelShareTask reads it for the share text.
     */
    String level;
    private String avatarUrl;
    private String nickName;
    private DisplayImageOptions avatarOptions;
    private UserBean user;
    /**
     * Created on the first share tap and reused afterwards. Package-private because LevelShareTask
     * captures and hides it.
     */
    View shareView;
    /**
     * Set only after a successful claim response, so the claim request can be sent again after an
     * error until one succeeds.
     */
    private boolean rewardClaimed;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view and reads the user only once; later calls reuse rootView and the values
        // read then.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_level_upgrade, container, false);
            avatarView = (RecycleImageView) rootView.findViewById(R.id.riv_avatar);
            levelView = (TextView) rootView.findViewById(R.id.tv_level);
            nameView = (TextView) rootView.findViewById(R.id.mTvName);
            rewardView = rootView.findViewById(R.id.mTvCoin);
            
            // Level, avatar and nickname are copied once here, so later session changes do not
            // reach this page.
            user = UserKeys.UserSession.getUser();
            level = user.empiricLevel;
            avatarUrl = user.avatar;
            nickName = user.nickName;
            // Avatar options use the no-login placeholder and a size of 118 dp converted to
            // pixels; the same options are used for the share card avatars.
            avatarOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_nologin_person, AppHolder.dpToPx(118.0F));

            bindUserInfo();
        }
        return rootView;
    }

    private void bindUserInfo() {
        avatarView.init(avatarUrl, avatarOptions);
        levelView.setText("Lv " + level);
        nameView.setText("恭喜你升级到" + level + "级！");
    }

    // 生成分享卡片,绘制完成后截图分享
    private void showShareCard() {
        // The card is inflated and filled only on the first tap. Later taps skip this block and
        // only post a new capture.
        if (shareView == null) {
            // Inflated without attaching so the card can be added with explicit full-width,
            // wrap-height layout params.
            shareView = LayoutInflater.from(getContext()).inflate(R.layout.page_share_level, (ViewGroup) rootView, false);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ((ViewGroup) rootView).addView(shareView, params);
            
            RecycleImageView shareAvatar = (RecycleImageView) shareView.findViewById(R.id.riv_avatar);
            RecycleImageView shareAvatarSmall = (RecycleImageView) shareView.findViewById(R.id.riv_avatar_small);
            
            TextView shareLevel = (TextView) shareView.findViewById(R.id.tv_level);
            TextView shareHint = (TextView) shareView.findViewById(R.id.tv_hint);
            TextView shareContent = (TextView) shareView.findViewById(R.id.tv_share_content);
            TextView shareNickname = (TextView) shareView.findViewById(R.id.tv_nickname);
            TextView shareTime = (TextView) shareView.findViewById(R.id.tv_time);
            
            shareAvatar.init(avatarUrl, avatarOptions);
            shareAvatarSmall.init(avatarUrl, avatarOptions);
            shareNickname.setText(nickName);
            
            shareLevel.setText("Lv " + level);
            shareHint.setText("恭喜你升级到" + level + "级！");
            shareContent.setText("耶~刚刚升级到了" + level + "级，快来和我一起练习英语吧~");
            
            Calendar now = Calendar.getInstance();
            // Calendar.MONTH is zero-based, hence the +1. %02d pads month and day to two digits,
            // for example MONTH 2 becomes "03".
            shareTime.setText(String.format(Locale.getDefault(), "%02d-%02d-%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now
                    .get(Calendar.DAY_OF_MONTH)));
        }

        // Posting defers the capture to the card view's message queue instead of running it in the
        // middle of this call.
        shareView.post(new LevelShareTask(this));
    }

    @Override
    public void onEvent(int type, int ret, Object msg) {
        switch (type) {
        case 103:
            // No claim is sent unless ret is positive and the reward has not been claimed; the
            // claim uses the session user's current level.
            if(ret > 0 && !rewardClaimed)
            new RequestBuilder()
                    .setRequestId(REQUEST_CLAIM_REWARD)
                    .setUrl(ApiUrls.shareAchievementUrl)
                    .addParam("achType", "exp")
                    .addParam("achLevel", user.empiricLevel)
                    .setListener(this)
                    .send(this);
            break;
        default:
            super.onEvent(type, ret, msg);
            break;
        }
    }

    @Override
    public boolean onResponse(String tag, ResponseData data) {
        switch (data.requestId) {
        case REQUEST_CLAIM_REWARD:
            // Recording the claim first makes further 103 events skip the request.
            rewardClaimed = true;
            showToast("已获取20金币");
            rewardView.setVisibility(View.GONE);
            break;
        default:
            break;
        }
        return false;
    }

    @Override
    public void onRequestError(int reqType, int ret, String message, Throwable t) {
        // Errors are only logged, leaving rewardClaimed false.
        log(message);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.mLlShare:
            // The share button builds or reuses the card and starts the capture-and-share task.
            showShareCard();
            break;
        case R.id.mBtnDismiss:
            close(true);
            break;
        default:
            super.onClick(view);
            break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Every back press is consumed, so back never leaves this page; mBtnDismiss closes it
        // instead.
        return true;
    }
}
