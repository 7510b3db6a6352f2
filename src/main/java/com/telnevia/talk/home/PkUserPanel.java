/*
 * Shows a panel for picking an opponent inside a lesson screen and starts a challenge against the
 * chosen one. show() attaches the layout to parentView, starts a loading animation and requests
 * candidates for the current missionId and score. onResponse puts the latest batch in the grid,
 * updates the count and empty-state views, and appends the batch to a running list used for random
 * picks. A grid tap or random pick goes to startPk, which checks network and gold, saves the
 * opponent through LessonManager and pushes a PassingFragment on the host. release() detaches the
 * view and cancels this object's pending requests.
 */
package com.telnevia.talk.home;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.bean.lesson.PkUserBean;
import com.telnevia.talk.cache.store.UserKeys;
import com.telnevia.talk.core.LessonManager;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.RequestBuilder.RequestListener2;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.util.AnimationHelper;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.utils.ToastUtils;
import com.talk51.afast.view.RecycleImageView;

import app.frame.Analytics;
import app.frame.Closeables.ViewHelper;
import app.http.HttpCenter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Random;

/**
 * PK面板
 **/
public class PkUserPanel implements AdapterView.OnItemClickListener, RequestListener2, ApiCallback {
    public static final String MISSION_ID = "missionId";
    public static final String SCORE = "score";
    private LessonDetailFragment host;
    private String missionId; // 当前任务Id
    private int score;
    private GridView gridView;
    private TextView descView; // 说明文字
    private TextView nullView; // 没有PK用户时显示
    private TextView randomView; // 随机应敌文本
    private ImageView loadingView;

    /**
     * Is the same list object handed to the adapter, so grid positions in onItemClick index
     * straight into it, and clearing it in release also empties what the adapter shows.
     */
    private ArrayList<PkUserBean.PkUser> pkUsers; // 当次请求获得的PK用户，注意该对象每次都会被覆盖掉
    /**
     * Appended to on every parsed response and never deduplicated, so a user returned in two
     * batches appears twice and is twice as likely to be drawn by pickRandomUser.
     */
    private ArrayList<PkUserBean.PkUser> allUsers = new ArrayList<PkUserBean.PkUser>(); // 保存以往所有这几次请求获取的PK用户
    private View parentView;
    private PkUserAdapter adapter;
    private DisplayImageOptions avatarOptions;
    private View contentView;

    public PkUserPanel(LessonDetailFragment host, String missionId, int score, View parentView) {
        this.host = host;
        this.avatarOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_nologin_person, 300);
        this.missionId = missionId;
        this.score = score;
        this.parentView = parentView;
    }

    /**
     * Requires host and parentView; after release() nulls parentView this returns at once. The
     * layout is inflated only on the first call and reused, but views are looked up, a new adapter
     * is set and a new request sent on every call.
     */
    public void show() {
        if (host == null || parentView == null) {
            return;
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        if (contentView == null) {
            contentView = View.inflate(parentView.getContext(), R.layout.frag_pk_user, null);
        }
        ViewHelper.setParent(contentView, (ViewGroup) parentView, params);

        loadingView = (ImageView) contentView.findViewById(R.id.mIvLoading);
        gridView = (GridView) contentView.findViewById(R.id.mGvPkUser);
        descView = (TextView) contentView.findViewById(R.id.mTvDesc);
        nullView = (TextView) contentView.findViewById(R.id.mTvNull);
        randomView = (TextView) contentView.findViewById(R.id.mTvRandom);

        // A fresh adapter has no items, so the grid stays empty until onResponse supplies a
        // non-empty batch.
        gridView.setAdapter(adapter = new PkUserAdapter());
        gridView.setOnItemClickListener(this);

        // 显示载入动画
        AnimationHelper.startLoading(loadingView, null);
        // 请求PK好友
        requestPkUsers();
    }

    /**
     * This object is both the listener and the send target, so the result arrives in onResponse or
     * onRequestError.
     */
    private void requestPkUsers() {
        if (parentView == null) {
            return;
        }
        if (!NetUtil.checkNet(parentView.getContext())) {
            ToastUtils.showShortToast("网络连接失败，请检查您的网络");
            return;
        }

        RequestBuilder rb = new RequestBuilder().setListener(this);
        rb.addParam("missionId", missionId);
        rb.addParam("score", score);
        rb.setUrl(ApiUrls.getPkUsersUrl);
        rb.send(this);
    }

    /**
     * 随机挑选一个PK用户
     */
    private PkUserBean.PkUser pickRandomUser() {
        PkUserBean.PkUser pkOne = null;
        if (pkUsers != null && pkUsers.size() > 0) {
            Random random = new Random();
            if (allUsers.size() > 0) {
                pkOne = allUsers.get(random.nextInt(allUsers.size()));
            } else {
                pkOne = pkUsers.get(random.nextInt(pkUsers.size()));
            }
        }
        return pkOne;
    }

    /**
     * A null pkUser means a random opponent. The opponent is resolved before the network and gold
     * checks, so with no candidates no toast appears; at least 10 gold is needed to go on.
     */
    public void startPk(PkUserBean.PkUser pkUser) {
        if (parentView == null) {
            return;
        }
        if (pkUser == null && (pkUser = pickRandomUser()) == null) {
            return;
        }

        if (!NetUtil.checkNet(parentView.getContext())) {
            ToastUtils.showShortToast("网络连接失败，请检查您的网络");
            return;
        }
        int gold = UserKeys.UserSession.getCurGold();
        if (gold < 10) {
            ToastUtils.showShortToast("金币余额已不足，快去练习挣金币吧~");
            return;
        }

        // The opponent's details and the current lesson id are stored and saved before the
        // challenge fragment is pushed.
        LessonManager.PkInfo pkInfo = LessonManager.getInstance().createPkInfo();
        pkInfo.avatar = pkUser.avatar;
        pkInfo.nickname = pkUser.nick;
        pkInfo.userId = pkUser.userId;
        pkInfo.missionId = missionId;
        pkInfo.lessonId = LessonManager.getInstance().getLessonId();
        pkInfo.pkRate = pkUser.pkRate;
        pkInfo.save();

        PassingFragment mrf = new PassingFragment();
        Bundle args = new Bundle();
        args.putInt("pass_mode", 1);
        args.putString("missionId", missionId);
        mrf.setArguments(args);
        // 挑战
        host.pushFragment(mrf, 2);
    }

    /**
     * Clearing before detaching leaves the shared list empty; cancelling with this object drops
     * any pending candidate request so its callbacks are not delivered afterwards.
     */
    public void release() {
        if (null != allUsers) allUsers.clear();
        if (null != pkUsers)  pkUsers.clear();
        ViewHelper.setParent(contentView, null, null);
        parentView = null;
        HttpCenter.cancel(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The bound is checked against pkUsers, the same list the adapter displays, so the tapped
        // cell and the chosen user match.
        if (pos >= 0 && pos < pkUsers.size()) {
            PkUserBean.PkUser pkUser = pkUsers.get(pos);
            startPk(pkUser);
            // The event label separates taps on followed users from taps on recommended ones.
            Analytics.onEvent("tj_pk_select", pkUser.isFocus ? "好友列表item" : "推荐列表item");
        }
    }

    @Override
    public void onRequestError(int httpCode, int errorNo, String strMsg, Throwable error) {
        // Stops the loading animation. The request is not re-sent automatically.
        AnimationHelper.stopLoading(loadingView, null);
    }

    /**
     * Parses the object under the "res" key and returns true only when it could be parsed; either
     * way the loading animation is stopped first.
     */
    @Override
    public boolean onResponse(String url, ResponseData rd) {
        PkUserBean pkUserBean = rd.getObject(PkUserBean.class, new String[] { "res" });
        // 关闭载入动画
        AnimationHelper.stopLoading(loadingView, null);

        if (null != pkUserBean) {
            this.pkUsers = pkUserBean.pkUsers;
            descView.setText("点TA一起练(" + pkUserBean.pkUsers.size() + "人)");
            // With an empty batch the adapter is left as it was, the empty notice shows and the
            // random-pick text turns grey; a non-empty batch turns it orange.
            if (pkUserBean.pkUsers.size() > 0) {
                adapter.setItems(pkUserBean.pkUsers);
                nullView.setVisibility(View.INVISIBLE);
                randomView.setTextColor(Color.rgb(255, 150, 0));
            } else {
                nullView.setVisibility(View.VISIBLE);
                randomView.setTextColor(Color.rgb(179, 179, 179));
            }

            for (int i = 0; i < pkUserBean.pkUsers.size(); i++) {
                allUsers.add(pkUserBean.pkUsers.get(i));
            }
        }

        return null != pkUserBean;
    }

    /**
     * getItem and getItemId return placeholders; item clicks are resolved by position through
     * pkUsers instead.
     */
    public class PkUserAdapter extends BaseAdapter {
        private ArrayList<PkUserBean.PkUser> items;

        public void setItems(ArrayList<PkUserBean.PkUser> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int index) {
            return null;
        }

        @Override
        public long getItemId(int index) {
            return 0;
        }

        @Override
        public View getView(int index, View view, ViewGroup parent) {
            ViewHolder2 vh;
            // Standard holder reuse: bindViews stores the holder as the view's tag, and recycled
            // views read it back.
            if (view == null) {
                view = View.inflate(parent.getContext(), R.layout.item_pk_user, null);
                vh = new ViewHolder2();
                vh.bindViews(view);
            } else {
                vh = (ViewHolder2) view.getTag();
            }

            vh.bindData(index);
            return view;
        }

        class ViewHolder2 {
            private RecycleImageView photoView;
            private TextView nameView;
            private TextView levelView;
            private TextView friendView;
            private View lineView;

            public void bindViews(View view) {
                view.setTag(this);
                photoView = (RecycleImageView) view.findViewById(R.id.mIvUserPhoto);
                nameView = (TextView) view.findViewById(R.id.mTvUserName);
                levelView = (TextView) view.findViewById(R.id.mTvUserLevel);
                lineView = view.findViewById(R.id.mViewLine);
                friendView = (TextView) view.findViewById(R.id.mTvIsFriend);
            }

            public void bindData(int position) {
                if (items != null && position < items.size() && position >= 0) {
                    // Treats each two positions as one row and hides the divider on the last row.
                    // With 5 items the last row is (5-1)/2 = 2, so only position 4 hides it; with
                    // 6 items positions 4 and 5 both do.
                    lineView.setVisibility(position / 2 == (items.size() - 1) / 2 ? View.INVISIBLE : View.VISIBLE);

                    PkUserBean.PkUser pkUser = items.get(position);
                    photoView.init(pkUser.avatar, avatarOptions);
                    levelView.setText(pkUser.eduLevel);
                    nameView.setVisibility(View.VISIBLE);
                    nameView.setText(pkUser.nick);
                    // GONE rather than INVISIBLE, so the badge takes no space for users that are
                    // not followed.
                    friendView.setVisibility(pkUser.isFocus ? View.VISIBLE : View.GONE);
                }
            }
        }
    }
}
