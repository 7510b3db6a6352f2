/*
 * Shows a paged, pull-to-refresh list of a user's fans or of the users they follow, and lets the
 * viewer follow or unfollow people from each row. On creation it reads the list type and user id
 * from its arguments, shows any list cached on disk for that user and type, then requests page 1.
 * Each non-empty response replaces (page 1) or extends (later pages) the shared fans list that the
 * adapter reads directly, and the result is written back to the cache. Row holders send follow
 * requests, flip the bean's flag ahead of the reply and broadcast event 8512, which onEvent
 * handles.
 */
package com.telnevia.talk.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.activity.SentenceAct;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.acc.FansBean;
import com.telnevia.talk.bean.acc.UserBean;
import com.telnevia.talk.cache.store.UserKeys;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.util.ImageLoaderHelper;
import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.Closeables.AppHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.util.PropertyCache;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.view.RecycleImageView;
import com.talk51.afast.view.pulltorefresh.PullToRefreshBase;
import com.talk51.afast.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

/**
 * 粉丝列表 关注列表
 *
 */
public class FansListFragment extends BaseTitleFragment implements AdapterView.OnItemClickListener, ParamKeys,
        RequestBuilder.RequestListener2, ApiCallback, PullToRefreshBase.OnRefreshListener2<ListView> {
    public static final int PAGE_ID = 6100;
    public static final String KEY_IS_FANS = "isFans";
    public static final String KEY_USER_ID = "userId";

    public static final int TYPE_FANS = 1;
    public static final int TYPE_FOLLOW = 0;

    /**
     * Recomputed in onCreateView by comparing the shown user id with the logged-in one, and used
     * there to pick the title prefix.
     */
    private boolean isSelf = true;// 是否是本人登录

    private PullToRefreshListView listView;
    private RelativeLayout errorView;
    private LinearLayout emptyView;

    private String userId;
    /**
     * Read from the KEY_IS_FANS argument; any value other than TYPE_FANS is treated as the follow
     * list.
     */
    private int listType;// 列表类型 1 粉丝 0 关注

    /**
     * Advances only when a non-empty page arrives, so a pull-up after an empty page asks for the
     * same page number again.
     */
    private int currentPage;// 当前页数
    /**
     * Remembered so onResponse can tell an empty first page (no fans at all) from an empty later
     * page (end of the list).
     */
    private int lastRequestedPage = 0;

    private DisplayImageOptions avatarOptions;

    /**
     * Shared by the adapter, cache, paging and event handling; it is never null after loadCache
     * runs.
     */
    private ArrayList<FansBean> fans;
    private FansAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and reused, so re-attaching the fragment does not reload or
        // re-register events.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_my_fans, null);
            // 获取参数
            Bundle bundle = getArguments();

            listType = bundle.getInt(KEY_IS_FANS);
            userId = bundle.getString(KEY_USER_ID);
            // Without a user id argument the list is shown for the logged-in user.
            if (userId == null) {
                userId = UserKeys.UserSession.getUserId();
                isSelf = true;
            }
            isSelf = UserKeys.UserSession.getUserId().equals(userId);

            String pre = isSelf ? "我的" : "TA的";
            String type = listType == TYPE_FANS ? "粉丝" : "关注";

            setPageName("1列表");
            setTitles("返回", pre + type, null);
            // The cache must load before the adapter and the first request: loadPage lets a
            // request through offline only when this list is non-empty.
            loadCache();
            avatarOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_nologin_person, 300);

            emptyView = (LinearLayout) findView(R.id.mLlNull);
            listView = (PullToRefreshListView) findView(R.id.mLvFans);
            listView.setOnRefreshListener(this);

            showLoading(true);

            refresh();
            Analytics.onEvent(listType == TYPE_FANS ? "tj_fans_lst" : "tj_follow_lst", "返回");
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public static void start(ActivityHost host, int isFans, String userId) {
        Bundle bundle = new Bundle();
        bundle.putInt(FansListFragment.KEY_IS_FANS, isFans);
        bundle.putString(FansListFragment.KEY_USER_ID, userId);
        FansListFragment frag = new FansListFragment();
        frag.setArguments(bundle);
        host.pushFragment(frag, 2);
    }

    public static void launchActivity(Context context, int isFans) {
        Intent intent = new Intent(context, SentenceAct.class);
        intent.putExtra(KEY_IS_FANS, isFans);
        intent.putExtra("kFID", PAGE_ID);
        context.startActivity(intent);
    }

    private void loadCache() {
        String key = listType == TYPE_FANS ? "fans" : "follower";
        PropertyCache pc = new PropertyCache(AppCore.getDataDir(), userId + key, true);
        pc.load();
        fans = pc.getList(key, FansBean.class);
        if (fans == null) fans = new ArrayList<FansBean>();
    }

    private void refresh() {
        setupAdapter();
        setupPullLabels();
        loadPage(1);
        // Subscribes to the follow-change broadcast that FanViewHolder sends; onEvent handles it.
        registerEvent(8512);
        // Set before the reply arrives; onResponse overwrites it with the page number from the
        // request parameters.
        currentPage = 1;
        adapter.notifyDataSetChanged();
    }

    /**
     * Proceeds when the network is up or cached rows exist; offline with an empty cache it shows
     * the error view instead, e.g. no network and zero cached fans.
     */
    private void loadPage(int page) {
        if (NetUtil.checkNet(getActivity()) || (fans != null && fans.size() != 0)) {
            lastRequestedPage = page;
            RequestBuilder req = new RequestBuilder().setListener(this);
            req.addParam("page", page);
            req.addParam("userId", userId);
            req.setUrl(listType == TYPE_FANS ? ApiUrls.getFanListUrl : ApiUrls.getFollowListUrl).send(this);
        } else {
            setErrorVisible(true);
            hideLoading();
        }
    }

    /**
     * The adapter reads fans directly, so notifyDataSetChanged is all that is needed after the
     * list changes.
     */
    private void setupAdapter() {
        adapter = new FansAdapter();
        listView.setAdapter(adapter);
        listView.getRefreshableView().setOnItemClickListener(this);
    }

    private void setupPullLabels() {
        // BOTH enables pull-down (reload page 1) and pull-up (next page); only the pull-up labels
        // are replaced.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        listView.setScrollingWhileRefreshingEnabled(true);
    }

    /**
     * Lazily inflates the error layout once into the root RelativeLayout, 50dp from the top, and
     * shows it in place of the list; hiding it restores the list.
     */
    public void setErrorVisible(boolean visible) {
        if (rootView == null || listView == null) return;
        if (visible) {
            if (errorView == null) {
                errorView = (RelativeLayout) View.inflate(rootView.getContext(), R.layout.common_network_error, null);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                params.topMargin = AppHolder.dpToPx(50.0F);
                ((RelativeLayout) rootView).addView(errorView, params);
            }
            errorView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            if (errorView != null) errorView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * emptyView is normally found at mLlNull in onCreateView, so the inflation branch runs only
     * when that lookup returned null.
     */
    private void setEmptyVisible(boolean isEmt) {
        if (isEmt) {
            if (emptyView == null) {
                emptyView = (LinearLayout) View.inflate(getActivity(), R.layout.frag_null, null);
                TextView mTVNull = (TextView) emptyView.findViewById(R.id.mTvNull);
                ImageView mIVNull = (ImageView) emptyView.findViewById(R.id.mIvNull);
                mTVNull.setText((listType == TYPE_FANS) ? "还没有粉丝哦~" : "还没有关注哦~");
                mIVNull.setImageResource(R.drawable.icon_fans_null);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                ((RelativeLayout) rootView).addView(emptyView, params);
            }
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            if (emptyView != null) emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Hides the empty view first so the list is visible while the reload runs.
        setEmptyVisible(false);
        loadPage(1);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadPage(currentPage + 1);
    }

    @Override
    public void onRequestError(int reqCode, int statuCode, String data, Throwable e) {
        // Ends the pull animation and spinner on failure too, so the list does not stay stuck
        // refreshing.
        listView.onRefreshComplete();
        hideLoading();
        showToast(ResponseData.errorMessage(statuCode, data, "网络连接失败，请检查您的网络"));

    }

    @Override
    public boolean onResponse(String tag, ResponseData data) {
        listView.onRefreshComplete();
        hideLoading();
        String str = listType == TYPE_FANS ? "fanList" : "followList";
        // Rows are read from res.fanList or res.followList depending on the list type; a null list
        // leaves state and cache untouched.
        ArrayList<FansBean> list = data.getList(FansBean.class, new String[]{"res", str});
        if (list != null) {
            if (list.size() != 0) {
                // The page number comes from the request's own parameters, default 1. Page 1
                // clears the list first, so a pull-down replaces rows instead of appending
                // duplicates.
                currentPage = data.params.getInt("page", 1);
                if (currentPage == 1) fans.clear();
                fans.addAll(list);
                adapter.notifyDataSetChanged();
            } else if (lastRequestedPage == 1) fans.clear();// 返回第一页为空表示没有粉丝/关注
            // The empty view is hidden only on page 1, so later pages cannot change its state.
            if (fans.size() == 0) setEmptyVisible(true);
            else if (currentPage == 1) setEmptyVisible(false);

            if (null != fans) saveCache();

        }
        return true;
    }

    /**
     * Uses the same file name and key as loadCache, e.g. user id 42 on the fans list saves to file
     * "42fans" under key "fans".
     */
    private void saveCache() {
        String key = listType == TYPE_FANS ? "fans" : "follower";
        PropertyCache pc = new PropertyCache(AppCore.getDataDir(), userId + key, true);
        pc.put(key, fans);
        pc.save();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition accounts for the pull-to-refresh header rows; the instanceof check
        // skips anything that is not a fan row.
        Object obj = parent.getItemAtPosition(position);
        if (obj == null || !(obj instanceof FansBean)) return;
        log("onItemClick >>> " + position);
        FansBean bean = (FansBean) obj;

        new ActivityHost.ActivityLauncher(this, new TeacherInfoFragment()).put("id", bean.userId).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                Analytics.onEvent(listType == TYPE_FANS ? "tj_fans_lst" : "tj_follow_lst", "返回");
                break;
            case R.id.mRlNetError:
                // Retry is refused while offline so the error view stays up.
                if (!NetUtil.checkNet(getActivity())) {
                    showToast("请检查你的网络");
                    break;
                }
                setErrorVisible(false);
                loadPage(1);
                break;
        }
        // Runs after the cases above, so the back button is logged before the base class handles
        // it.
        super.onClick(v);
    }

    class FansAdapter extends BaseAdapter {
        private int selectedPosition;

        @Override
        public int getCount() {
            return fans.size();
        }

        @Override
        public Object getItem(int position) {
            return fans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // The row at selectedPosition gets view type 1 and all others type 0; with two types
            // declared, recycled views are only reused within the same type.
            return selectedPosition == position ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            FanViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.item_fans_list, null);
                holder = new FanViewHolder();
                holder.bindViews(convertView);
            } else {
                holder = (FanViewHolder) convertView.getTag();
            }
            // Rebinding a recycled holder replaces its fan and position, which is why follow
            // replies track followTarget separately.
            holder.bind(fans.get(position), position);
            return convertView;
        }

        class FanViewHolder implements View.OnClickListener, RequestBuilder.RequestListener2 {

            private ImageView avatarView;// 头像
            private TextView nickView;// 昵称
            private TextView followView;// 加关注
            private View divider;// 分割线

            private FansBean fan;
            // the row whose follow request is in flight; the holder may show another row by then
            private FansBean followTarget;
            private int position;

            public void bindViews(View convertView) {
                // Storing the holder as the view's tag is what getView relies on when it reuses
                // convertView.
                convertView.setTag(this);
                avatarView = (ImageView) convertView.findViewById(R.id.mIvPhoto);
                nickView = (TextView) convertView.findViewById(R.id.mTvNick);
                followView = (TextView) convertView.findViewById(R.id.mTvFollow);
                divider = convertView.findViewById(R.id.line);

                followView.setOnClickListener(this);
                avatarView.setOnClickListener(this);
            }

            public void bind(FansBean bean, int pos) {
                position = pos;
                fan = bean;
                if (fan == null) return;
                // 最后一项的分割线不缩进
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) divider.getLayoutParams();
                // The last row's divider runs full width and every other row is indented 77dp,
                // e.g. with 10 fans only position 9 gets margin 0.
                params.setMargins(pos == getCount() - 1 ? 0 : AppHolder.dpToPx(77.0F), 0, 0, 0);
                divider.setLayoutParams(params);

                if (fan == null) return;
                // 自己不显示关注按钮
                if (fan.userId.equals(UserKeys.UserSession.getUserId())) {
                    followView.setVisibility(View.GONE);
                } else {
                    followView.setVisibility(View.VISIBLE);
                    followView.setSelected(fan.followStatus);
                    followView.setText(!fan.followStatus ? "加关注" : "已关注");
                }
                nickView.setText(fan.nickName);
                ((RecycleImageView) avatarView).init(fan.avatar, avatarOptions);
            }

            /** 切换关注 */
            private void toggleFollow(boolean isFollow, String userId) {
                // Updates the bean optimistically before the request; the button itself is only
                // redrawn in onResponse. Example: isFollow false sets followStatus true and sends
                // followStatus 1.
                followTarget = fan;
                fan.followStatus = !isFollow;
                RequestBuilder req = new RequestBuilder().setListener(this);
                req.addParam("userId", userId);
                req.addParam("followStatus", !isFollow ? 1 : 0);
                req.setUrl(ApiUrls.followUrl).send(this);
            }

            @Override
            public void onClick(View v) {
                String counterKey = listType == TYPE_FANS ? "tj_fans_lst" : "tj_follow_lst";
                switch (v.getId()) {
                    case R.id.mTvFollow:
                        Analytics.onEvent(counterKey, fan.followStatus ? "取消关注" : "关注");
                        toggleFollow(fan.followStatus, fan.userId + "");
                        break;
                    case R.id.mIvPhoto:
                        new ActivityHost.ActivityLauncher(FansListFragment.this, new TeacherInfoFragment()).put("id", fan.userId)
                                .start();
                        Analytics.onEvent(counterKey, "用户头像");
                        break;
                }
            }

            @Override
            public void onRequestError(int reqCode, int statuCode, String data, Throwable e) { followTarget.followStatus = !followTarget.followStatus; }

            @Override
            public boolean onResponse(String tag, ResponseData data) {
                // Redraws only when this holder still shows the bean that was toggled, otherwise
                // it would restyle an unrelated row.
                if (fan == followTarget) {
                    followView.setSelected(fan.followStatus);
                    followView.setText(fan.followStatus ? "已关注" : "加关注");
                }
                UserBean.FollowData followData = data.getObject(UserBean.FollowData.class, new String[]{"res", "followData"});
                UserKeys.UserSession.getUser().followData = followData;
                UserKeys.UserSession.saveUser();
                // Sends 2 when the target is now followed and 1 when unfollowed, with the target's
                // user id, so onEvent on this and other lists can react.
                ActivityHost.broadcastEvent(8512, followTarget.followStatus ? 2 : 1, followTarget.userId);
                return false;
            }
        }

    }

    @Override
    public void onEvent(int event, int id, Object param) {
        switch (event) {
            case 8512:
                if (id == 1) {// 取消关注
                    String obj = (String) param;
                    // An unfollow of someone other than the list's owner just clears that row's
                    // follow flag.
                    if (!userId.equals(obj)) {
                        for (int i = 0; i < fans.size(); i++) {
                            if (fans.get(i).userId.equals(obj)) {
                                fans.get(i).followStatus = false;
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    } else if (listType == TYPE_FANS) {
                        for (int i = 0; i < fans.size(); i++) {
                            String user = UserKeys.UserSession.getUserId();
                            if (fans.get(i).userId.equals(user)) {
                                fans.remove(i);
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }

                } else if (id == 2) {
                    // A new follow reloads page 1 rather than patching rows.
                    loadPage(1);
                }
                break;
        }
    }
}
