/*
 * Builds the listening home screen: a header with a focus banner and an album grid of at most six
 * items, above a pull-to-refresh list of hot items. On first view creation it shows the album,
 * hot-item and focus lists last saved in a PropertyCache, then asks the server for fresh ones. A
 * successful response replaces all three lists, saves each non-empty one with the request time,
 * and refreshes the adapters. A failed or offline request with no albums swaps the list for a
 * lazily built error view. Clicks map adapter ids back to list indexes and either open an album
 * detail screen or switch the player's playlist.
 */
package com.telnevia.talk.listen;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.activity.SentenceAct;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.bean.listen.AlbumInfo;
import com.telnevia.talk.bean.openclass.FocusBean;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.util.AnimationHelper;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.telnevia.talk.view.FocusBannerAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.utils.ToastUtils;
import com.talk51.afast.utils.ViewHolder;
import com.talk51.afast.view.RecycleImageView;
import com.talk51.afast.view.pulltorefresh.ILoadingLayout;
import com.talk51.afast.view.pulltorefresh.PullToRefreshBase;
import com.talk51.afast.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.Closeables.ViewHelper;
import app.frame.Closeables.AppHolder;
import app.util.PropertyCache;

public class ListenHomeFragment extends ActivityHost implements View.OnClickListener, AdapterView.OnItemClickListener,
        RequestBuilder.RequestListener2, ApiCallback, PullToRefreshBase.OnRefreshListener2<ListView> {
    /**
     * Request id matched in onResponse to recognise the home-data reply.
     */
    private static final int REQUEST_HOME = 1011;
    static final String TAG = ListenHomeFragment.class.getSimpleName();
    private GridView albumGrid;
    private ArrayList<AlbumInfo.Album> albums;
    private AlbumAdapter albumAdapter;
    private View errorView;
    PullToRefreshListView listView;
    private ViewPager focusPager;
    RelativeLayout headerContainer;
    private HotAdapter hotAdapter;
    private LinearLayout dotsLayout;
    private int itemWidth;
    private ImageView albumLoading;
    private DisplayImageOptions imageOptions;
    private ArrayList<AlbumInfo.HotItem> hotItems;
    private int coverHeight;
    private ArrayList<FocusBean> focusList;
    private ListenManager listenManager;
    private FocusBannerAdapter focusAdapter;
    private Drawable listenTimeIcon;
    /**
     * When set, the next onResume forces a refresh and clears it.
     */
    private boolean refreshPending;
    /**
     * Epoch millis of the last successful home request, persisted under "last_request_time"; 0
     * when never saved.
     */
    private long lastRequestTime;
    public static final String ALBUM_LIST_KEY = "AlbumList";
    public static final String AUDIO_LIST_KEY = "AudioList";
    public static final String FOCUS_LIST_KEY = "FocsList";
    /**
     * Hot list item ids are index + 10000 and grid item ids are index + 20000, so onItemClick can
     * tell the two apart and recover the index.
     */
    private static final int HOT_ITEM_ID_BASE = 10000;
    private static final int ALBUM_ITEM_ID_BASE = 20000;
    public static final int REQUEST_LISTEN_HOME = 1910;
    /**
     * One hour; cached data younger than this is not re-requested unless refresh is forced.
     */
    public static final int REFRESH_INTERVAL_MS = 3600000;

    /**
     * Minutes are not wrapped into hours: 3725 seconds gives "62:05", and 65 gives "01:05".
     */
    private static String formatTime(int playSeconds) {
        if (playSeconds == 0)
            return "00:00";
        String playTime = String.format("%02d:%02d", playSeconds / 60, playSeconds % 60);
        return playTime;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across view re-creation, so views, cached data and the first request
        // are set up only once per fragment instance; initViews must run first because initData
        // uses listView and the adapters.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.page_home_topic, null);
            initViews();
            initData();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshIfPending();
    }

    /**
     * 存在刷新请求时，向服务器刷新数据
     */
    private void refreshIfPending() {
        // Shows the refreshing header before the forced request; the flag is cleared so later
        // resumes do not repeat it.
        if (refreshPending) {
            listView.setRefreshing(true);
            requestData(true);
            refreshPending = false;
        }
    }

    private void initData() {
        // Three grid columns share the screen width minus 28dp; e.g. 1080 px at density 3 gives
        // (1080 - 84) / 3 = 332 px per item.
        itemWidth = AppHolder.screenWidth;
        itemWidth -= AppHolder.dpToPx(28.0F);
        itemWidth /= 3;
        // Covers keep an 84:118 aspect ratio: 84 * 332 / 118 = 236 px high for the example above.
        coverHeight = 84 * itemWidth / 118;
        imageOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_lesson_normal_small, AppHolder.dpToPx(3.0F));
        listenManager = ListenManager.getInstance();
        configurePullRefresh();
        // 先读取上次保存的数据
        PropertyCache propertyCache = new PropertyCache(AppCore.getContext(), "MyListenAdapter", true);
        propertyCache.load();
        albums = propertyCache.getList(ALBUM_LIST_KEY, AlbumInfo.Album.class);
        hotItems = propertyCache.getList(AUDIO_LIST_KEY, AlbumInfo.HotItem.class);
        focusList = propertyCache.getList(FOCUS_LIST_KEY, FocusBean.class);
        // 上次请求数据的时间
        lastRequestTime = propertyCache.getLong("last_request_time", 0l);
        // Shows the cached lists at once, before the network reply arrives.
        refreshAdapters();
        listenTimeIcon = getResources().getDrawable(R.drawable.icon_audio_listentime);
        // setCompoundDrawables in HotAdapter uses the drawable's bounds as is, so they are set
        // here once to its natural size.
        listenTimeIcon.setBounds(0, 0, listenTimeIcon.getMinimumWidth(), listenTimeIcon.getMinimumHeight());
        // Forced request on first creation, whatever the cached timestamp says.
        requestData(true);
        registerEvent(8001);
        registerEvent(7508);
    }

    private void initViews() {
        listView = (PullToRefreshListView) findView(R.id.mLv);
        View headerView = View.inflate(rootView.getContext(), R.layout.frag_listen_head, null);
        headerView.findViewById(R.id.mTvMore).setOnClickListener(this);
        albumGrid = (GridView) headerView.findViewById(R.id.mGvAlbum);
        albumLoading = (ImageView) headerView.findViewById(R.id.mIvAlbumLoading);
        dotsLayout = (LinearLayout) headerView.findViewById(R.id.mLlDots);
        focusPager = (ViewPager) headerView.findViewById(R.id.mVp);
        headerContainer = (RelativeLayout) headerView.findViewById(R.id.mRlVp);
        // Deferred so the header is resized after it is added to the list below.
        resizeHeaderLater();
        listView.getRefreshableView().addHeaderView(headerView);
        hotAdapter = new HotAdapter();
        listView.setAdapter(hotAdapter);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        focusAdapter = new FocusBannerAdapter(this, focusPager, "tj_lis_home_focus", null);
        focusPager.setAdapter(focusAdapter);
        albumAdapter = new AlbumAdapter();
        albumGrid.setAdapter(albumAdapter);
        albumGrid.setOnItemClickListener(this);
    }

    /**
     * 重新计算焦点图的大小
     */
    private void resizeHeaderLater() {
        // The task reads headerContainer from this fragment when it runs, 10 ms later.
        if (rootView != null) {
            headerContainer.postDelayed(new HeaderResizeTask(this), 10);
        }
    }

    @Override
    public void onDestroy() {
        // Nulled after stopping so refreshAdapters and onEvent, which check for null, stop using
        // the banner once destroyed.
        if (focusAdapter != null) {
            focusAdapter.stopAutoScroll();
            focusAdapter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onEvent(int eventId, int arg, Object data) {
        switch (eventId) {
            case 7508:
            case 8001:
                // The cast assumes both events carry a String; nothing is saved unless the banner
                // reports that its data changed.
                if (focusAdapter == null || !focusAdapter.markCourseAppointed((String) data)) {
                    // 没有焦点图 数据没有改变
                    break;
                }
                // 保存数据
                PropertyCache propertyCache = new PropertyCache(AppCore.getContext(), "MyListenAdapter",
                        true);
                // Only non-empty lists are written, so an empty list leaves the older stored copy
                // in place.
                if (null != albums && albums.size() > 0) {
                    propertyCache.put(ALBUM_LIST_KEY, albums);
                }
                if (null != focusList && focusList.size() > 0) {
                    propertyCache.put(FOCUS_LIST_KEY, focusList);
                }
                if (null != hotItems && hotItems.size() > 0) {
                    propertyCache.put(AUDIO_LIST_KEY, hotItems);
                }
                // 同时保存最后请求时间点
                long lastRequestTime = propertyCache.getLong("last_request_time", 0l);
                propertyCache.put("last_request_time", lastRequestTime);
                propertyCache.save();
                break;
        }
        // Reached for every event, after any saving above.
        super.onEvent(eventId, arg, data);
    }

    /**
     * 配置下拉刷新
     */
    private void configurePullRefresh() {
        // Only the pull-down gesture triggers a refresh; onPullUpToRefresh is empty.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        ILoadingLayout endlabels = listView.getLoadingLayoutProxy(false, true);
        endlabels.setPullLabel("上拉加载...");
        endlabels.setRefreshingLabel("正在加载...");
        endlabels.setReleaseLabel("松开加载更多...");
        listView.setScrollingWhileRefreshingEnabled(true);
    }

    /**
     * 请求首页数据，refresh 为 true 时强制刷新
     */
    public void requestData(boolean refresh) {
        // With refresh false, a request is considered only when no albums are loaded; a non-empty
        // cached album list suppresses it.
        if (refresh || null == albums || albums.size() <= 0) {
            // Offline: the toast always shows, but the error view replaces the list only when
            // there are no albums to show.
            if (!NetUtil.checkNet(rootView.getContext())) {
                ToastUtils.showShortToast(R.string.net_exception2);
                if (null == albums || albums.size() == 0) {
                    // 从来没有请求过数据
                    setErrorVisible(true);
                }
                // Ends a pull-refresh animation that may be running, since no response callback
                // will do it.
                listView.postDelayed(new RefreshCompleteTask(this), 700);
            } else {
                setErrorVisible(false);
                // 判断一下刷新请求回网络
                if (refresh || System.currentTimeMillis() - lastRequestTime > REFRESH_INTERVAL_MS) {
                    // The grid's loading animation runs only when nothing was cached at all;
                    // onResponse and onRequestError stop it when albums are still empty.
                    if (!refresh && albums == null && hotItems == null && focusList == null)
                        AnimationHelper.startLoading(albumLoading, albumGrid);
                    RequestBuilder builder = new RequestBuilder()
                            .setListener(this);
                    // Sends 1 or 0 depending on whether Analytics reports the chat app as
                    // installed.
                    builder.addParam("isWechat", Analytics.isWechatInstalled(AppHolder.context) ? 1 : 0);
                    builder.setRequestId(REQUEST_HOME);
                    builder.setUrl(ApiUrls.getFunListenUrl);
                    builder.send((Object) this);
                }
            }
        }
    }

    private void refreshAdapters() {
        albumAdapter.notifyDataSetChanged();
        // The banner adapter is null after onDestroy, so it is skipped then; the other two always
        // exist once views are built.
        if (focusAdapter != null) {
            focusAdapter.setData(focusList, true, dotsLayout, this);
        }
        hotAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        requestData(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
    }

    /**
     * listMode, the list and playIndex go to the playlist; playback restarts at playIndex only
     * when the list actually changed or the player status is not 6. The sentence screen opens even
     * when the list is null or empty.
     */
    public void gotoSentence(int listMode, ArrayList<AlbumInfo.Audio> lists, int playIndex) {
        if (lists != null && lists.size() > 0) {
            boolean listChanged = listenManager.getPlaylist().switchList(listMode, lists,
                    playIndex);
            if (listChanged || listenManager.state.status != 6) {
                ListenManager.getInstance().playAt(playIndex);
            }
        }
        SentenceAct.gotoFrag(rootView.getContext(), 5400);
    }

    @Override
    public boolean onResponse(String url, ResponseData resData) {
        // Only REQUEST_HOME replies update data; every reply still ends the pull-refresh animation
        // below.
        switch (resData.requestId) {
            case REQUEST_HOME:
                // 成功了
                if (null == albums || albums.size() == 0) {
                    AnimationHelper.stopLoading(albumLoading, albumGrid);
                }
                // The three lists come from res.albums, res.hotAudios and res.focs of the reply
                // and may be null or empty.
                albums = resData.getList(AlbumInfo.Album.class, "res", "albums");
                hotItems = resData.getList(AlbumInfo.HotItem.class, "res", "hotAudios");
                focusList = resData.getList(FocusBean.class, "res", "focs");
                // 成功后保存数据
                PropertyCache propertyCache = new PropertyCache(AppCore.getContext(), "MyListenAdapter",
                        true);
                if (null != albums && albums.size() > 0) {
                    propertyCache.put(ALBUM_LIST_KEY, albums);
                }
                if (null != focusList && focusList.size() > 0) {
                    propertyCache.put(FOCUS_LIST_KEY, focusList);
                }
                if (null != hotItems && hotItems.size() > 0) {
                    propertyCache.put(AUDIO_LIST_KEY, hotItems);
                }
                // Timestamp is saved even if every list was empty, which holds off unforced
                // requests for an hour.
                lastRequestTime = System.currentTimeMillis();
                propertyCache.put("last_request_time", lastRequestTime);
                propertyCache.save();
                listView.setVisibility(View.VISIBLE);
                if (errorView != null) {
                    errorView.setVisibility(View.GONE);
                }
                // Refreshes after the visibility change so the restored list shows the new data.
                refreshAdapters();
                break;
        }
        // 取消刷新
        listView.onRefreshComplete();
        return true;
    }

    @Override
    public void onRequestError(int id, int reqEnum, String msg, Throwable exception) {
        listView.onRefreshComplete();
        // With cached albums, the stale data stays visible and only the refresh animation ends.
        if (null == albums || albums.size() == 0) {
            AnimationHelper.stopLoading(albumLoading, albumGrid);
            setErrorVisible(true);
        }
    }

    /**
     * errorView exists only while the error is shown: it is inflated and attached full size to
     * rootView on the first true, and detached and dropped on false. The list is hidden exactly
     * while the error is visible.
     */
    private void setErrorVisible(boolean errVisible) {
        listView.setVisibility(errVisible ? View.GONE : View.VISIBLE);
        if (errorView == null) {
            // Nothing to hide yet, so nothing is inflated.
            if (!errVisible) return;
            errorView = View.inflate(rootView.getContext(), R.layout.common_network_error, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
            ViewHelper.setText(errorView, R.id.mTvNetError, "网络不给力啊，请点击页面稍后重试");
            ViewHelper.setParent(errorView, (ViewGroup) rootView, params);
        } else if (!errVisible) {
            // 移除
            ViewHelper.setParent(errorView, null, null);
            errorView = null;
            return;
        }
        errorView.setVisibility(errVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int arg2, long id) {
        if (arg0 == albumGrid) {
            // Ids, not positions, are used because the list's header row shifts positions; ids
            // below the bases are ignored.
            if (id >= ALBUM_ITEM_ID_BASE) {
                int albumIndex = (int) (id - ALBUM_ITEM_ID_BASE);
                // Guards against an index past the list, for example after the list shrank.
                if (albumIndex < albums.size()) {
                    AlbumInfo.Album album = albums.get(albumIndex);
                    if (album != null && !TextUtils.isEmpty(album.id)) {
                        if (!TextUtils.isEmpty(album.nameCn))
                            Analytics.onEvent("tj_lis_home_album", album.nameCn);
                        new ActivityHost.ActivityLauncher(this, new AlbumDetailFragment())
                                .put("albumId", album.id)
                                .start();
                    }
                }
            }
        } else if (id >= HOT_ITEM_ID_BASE) {
            // E.g. the third hot row has id 10002, giving hotIndex 2 and the analytics label
            // "第3个".
            int hotIndex = (int) (id - HOT_ITEM_ID_BASE);
            if (hotIndex < hotItems.size()) {
                Analytics.onEvent("tj_lis_home_hot", String.format("第%d个", hotIndex + 1));
                AlbumInfo.HotItem item = hotItems.get(hotIndex);
                // Type 2 rows are albums rather than single audios, so they open the detail screen
                // instead of playing.
                if (item.type == 2) {
                    // 打开专辑详情
                    new ActivityHost.ActivityLauncher(this, new AlbumDetailFragment())
                            .put("albumId", item.id)
                            .put("type", 2)
                            .start();
                } else {
                    // 播放这个单集
                    ArrayList<AlbumInfo.Audio> audios = new ArrayList<AlbumInfo.Audio>();
                    int playIndex = collectAudios(hotItems, audios, hotIndex);
                    // Mode 2 is passed with only the playable items, in list order.
                    gotoSentence(2, audios, playIndex);
                }

            }
        }
    }

    /**
     * 从集合中找出真正可以播放的音频集合，同时更新播放的位置
     */
    private int collectAudios(ArrayList<AlbumInfo.HotItem> hotItems2, ArrayList<AlbumInfo.Audio> audios, int hotIndex) {
        // playIndex counts playable items before the tapped one, turning a hot-list index into an
        // index in audios. E.g. types [2, 1, 2, 1, 1] with hotIndex 3 collect items 1, 3 and 4,
        // and playIndex ends at 1, which is item 3.
        int playIndex = 0;
        for (AlbumInfo.HotItem hotItem : hotItems2) {
            if (hotItem.type != 2) {
                audios.add(hotItem);
                // hotIndex counts down once per item, so it is positive only before the tapped
                // item; later playable items are collected but not counted.
                if (hotIndex > 0)
                    playIndex++;
            }
            hotIndex--;
        }
        return playIndex;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mRlNetError:
                requestData(true);
                break;
            case R.id.mTvMore:
                // Opens the full album list; 2 is passed as given to pushFragment.
                pushFragment(new AlbumListFragment(), 2);
                break;
        }
    }

    public class AlbumAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            int size = 0;
            if (null != albums)
                size += albums.size();
            // The home grid shows at most the first six albums.
            if (size > 6)
                size = 6;
            return size;
        }

        @Override
        public Object getItem(int i) {
            return albums.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i + ALBUM_ITEM_ID_BASE;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = View.inflate(viewGroup.getContext(), R.layout.item_listen_home_album, null);
            }
            TextView name = (TextView) view.findViewById(R.id.mTvAlbumName);
            RecycleImageView image = (RecycleImageView) view.findViewById(R.id.mIvAlbumBm);
            // Each cell is forced to the computed item width and cover height; new params are
            // created when a fresh cell has none.
            AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) view.getLayoutParams();
            if (layoutParams == null)
                layoutParams = new AbsListView.LayoutParams(0, 0);
            layoutParams.width = itemWidth;
            layoutParams.height = coverHeight;
            view.setLayoutParams(layoutParams);
            // Assumes albums is non-null here, which holds whenever getCount returned more than
            // zero.
            AlbumInfo.Album album = albums.get(position);
            name.setText(album.nameCn);
            image.init(album.coverImage, imageOptions);
            return view;
        }
    }

    public class HotAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Null lists before any cache or reply count as empty.
            return hotItems == null ? 0 : hotItems.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i + HOT_ITEM_ID_BASE;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = View.inflate(rootView.getContext(), R.layout.item_mylisten, null);
            }
            AlbumInfo.HotItem hotItem = null;
            if (hotItems != null) {
                hotItem = hotItems.get(i);
            }
            if (hotItem != null) {
                TextView title = (TextView) ViewHolder.get(view, R.id.mTvTitle);
                TextView listenTimes = (TextView) ViewHolder.get(view, R.id.mTvCount);
                RecycleImageView icon = (RecycleImageView) ViewHolder.get(view, R.id.mIvBm);
                TextView time = (TextView) ViewHolder.get(view, R.id.mTvTime);
                title.setText(hotItem.nameCn);
                // Album rows show their episode count with no icon; audio rows show mm:ss duration
                // with the listen-time icon.
                if (hotItem.type == 2) {
                    time.setText(hotItem.audioNumber + "集");
                    time.setCompoundDrawables(null, null, null, null);
                } else {
                    time.setText(ListenHomeFragment.formatTime(hotItem.playSeconds) + "");
                    // 设置图标
                    time.setCompoundDrawables(listenTimeIcon, null, null, null);
                }
                // Play-count text formatting is left to ListenManager.
                ListenManager.setCountText(listenTimes, hotItem.totalPlayTimes);
                icon.init(hotItem.coverImage, imageOptions);
            }
            return view;
        }
    }

}
