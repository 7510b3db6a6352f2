/*
 * Shows the user's mission recordings in two swipeable tabs, regular missions and special
 * missions, each a pull-to-refresh list backed by its own RecordListAdapter. First display,
 * pull-down refresh and pull-up next page all go through requestPage with mode 0, 1 or 2.
 * requestPage packs the tab and page number into the request id so onResponse and
 * onRequestFinished can route results back to the right adapter. Each adapter's requesting and
 * refreshing flags stop overlapping requests, and finishRefresh clears them after a finished
 * request or a delayed post. Row holders handle playback, comments, likes and PK entry, while the
 * PK dialog, the remote "record" store and event 2403 feed state back into the lists.
 */
package com.telnevia.talk.profile;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.adapter.acc.RecordViewHolder;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.bean.acc.RecordBean;
import com.telnevia.talk.bean.lesson.MissionBean;
import com.telnevia.talk.cache.store.UserKeys.UserSession;
import com.telnevia.talk.core.LessonManager;
import com.telnevia.talk.core.LessonManager.PkInfo;
import com.telnevia.talk.home.LessonDetailFragment;
import com.telnevia.talk.home.PassingFragment;
import com.telnevia.talk.home.SpecialLessonFragment;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.post.TopicAnswerFragment;
import com.telnevia.talk.util.AnimationHelper;
import com.telnevia.talk.util.DialogHelper;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.view.pulltorefresh.PullToRefreshBase;
import com.talk51.afast.view.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.talk51.afast.view.pulltorefresh.PullToRefreshListView;

import app.frame.ActivityHost.ActivityLauncher;
import app.frame.Closeables.ViewHelper;
import z.load.ImageRequest;
import app.database.RemoteDb.RemoteMapStore;
import app.database.RemoteDb.RemoteValues;

import java.util.ArrayList;

/**
 * 我的闯关录音页面
 */
public class MyRecordFragment extends BaseTitleFragment implements OnItemClickListener, RequestBuilder.HttpListener, ApiCallback, OnRefreshListener2<ListView> {

    public static final int REQUEST_RECORD_LIST = 4600;
    /**
     * Dialog id for the locked-mission prompt; a row click shows it under this id and either
     * dialog button dismisses it.
     */
    public static final int REQUEST_PK_DIALOG = 4601;

    /**
     * Argument key for the user whose recordings are listed; when present, the value is also sent
     * as the userId request parameter.
     */
    public static final String USER_ID_ARG = "uid";

    /**
     * Indexed by tab: 0 is the regular mission list and 1 the special mission list; the same tab
     * number picks the adapter and fills the high byte of each request id.
     */
    private static final String[] PAGE_URLS = {
            ApiUrls.getUserMissionUrl,
            ApiUrls.getUserSpecialMissionUrl,
    };

    private ViewPager viewPager;
    private TextView normalTab;
    private TextView specialTab;
    private RelativeLayout networkErrorView;
    private LinearLayout rootLayout;
    private LinearLayout indicatorLayout;

    /**
     * Row whose unlock dialog is showing, so the dialog's left button knows which lesson and
     * mission to open.
     */
    private RecordBean selectedRecord;

    /**
     * One page view and one adapter per tab, filled together in initPages; the array length of 2
     * is the page count the pager reports.
     */
    private View[] pageViews = new View[2];
    private RecordListAdapter[] listAdapters = new RecordListAdapter[2];
    private RecordPagerAdapter pagerAdapter = new RecordPagerAdapter();
    private int currentPage = 0;
    private String userId = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only once, so coming back to this fragment keeps the pages, adapters
        // and loaded records instead of rebuilding them.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_acc_myrecord, null);
            setTitles("返回", "挑战外教录音", null);
            initViews();
            initPages();
            setPageName("我的闯关录音页面");
        }
        return rootView;
    }

    public void initViews() {
        initSubscription();
        this.normalTab = (TextView) findView(R.id.mTvNormal);
        this.specialTab = (TextView) findView(R.id.mTvSpecial);
        this.viewPager = (ViewPager) findView(R.id.mVpRecord);
        this.rootLayout = (LinearLayout) findView(R.id.mLlRoot);
        this.indicatorLayout = (LinearLayout) findView(R.id.mLlLine);
        // Event 2403 is handled in onEvent, which marks a mission unlocked in the regular tab.
        registerEvent(2403);
    }

    private void initPages() {
        Bundle args = getArguments();
        // Without arguments, no pages, adapters or pager adapter are set up and no request is
        // sent.
        if (args != null) {
            userId = args.getString(USER_ID_ARG);
            for (int i = 0; i < listAdapters.length; i++) {
                pageViews[i] = View.inflate(getActivity(), R.layout.item_pulltorefresh, null);
                PullToRefreshListView pListView = (PullToRefreshListView) pageViews[i].findViewById(R.id.mListView);
                listAdapters[i] = new RecordListAdapter(i);
                // The adapter keeps its own list and empty-text views, so onResponse and
                // finishRefresh can reach them from the tab index alone.
                listAdapters[i].listView = pListView;
                listAdapters[i].emptyView = (TextView) pageViews[i].findViewById(R.id.mTvNull);

                setupRefreshLabels(pListView);

                pListView.setAdapter(listAdapters[i]);
                pListView.setOnItemClickListener(this);
                pListView.setOnRefreshListener(this);
            }
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(0);
            // A limit of 2 keeps both tab pages attached, so switching tabs never destroys a
            // page's list.
            viewPager.setOffscreenPageLimit(2);
            viewPager.setOnPageChangeListener(pagerAdapter);
            // Only the first tab loads at start; the second loads on its first selection through
            // onPageSelected.
            requestPage(0, 0);
        }
    }

    private void setupRefreshLabels(PullToRefreshListView pListView) {
        // BOTH enables pull-down, which refreshes with mode 1, and pull-up, which loads the next
        // page with mode 2, on the same list.
        pListView.setMode(PullToRefreshBase.Mode.BOTH);

        // The (true, false) proxy is the header shown on pull-down; the (false, true) proxy below
        // is the footer shown on pull-up.
        pListView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
        pListView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在加载...");
        pListView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新...");

        pListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        pListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        pListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        pListView.setScrollingWhileRefreshingEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the "isPkPassed" flag in the "record" store is true, it is reset first so the
        // visible tab reloads page 1 only once per pass.
        boolean pkPassed = new RemoteMapStore("record").getBoolean("isPkPassed");
        if (pkPassed) {
            RemoteValues.putBoolean("record", "isPkPassed", false);
            requestPage(viewPager.getCurrentItem(), 1);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mTvNormal:
                viewPager.setCurrentItem(0, false);
                break;
            case R.id.mTvSpecial:
                viewPager.setCurrentItem(1, false);
                break;
            // The left button opens the selected record's lesson detail and sets the "isRecord"
            // flag; without a selected record it only dismisses the dialog.
            case R.id.mBtnDlgLeft:
                if (selectedRecord != null) {
                    markRecordStarted();
                    new ActivityLauncher(this, new LessonDetailFragment())
                            .put("lessonId", selectedRecord.lessonId)
                            .put("missionId", selectedRecord.missionId)
                            .start();
                }
                // 继续执行,两个按钮都会关闭对话框
            case R.id.mBtnDlgRight:
                dismissDialog(REQUEST_PK_DIALOG);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public boolean onResponse(String url, ResponseData data) {
        // A response with no res.list is not handled here and returns false.
        ArrayList<RecordBean> list = data.getList(RecordBean.class, "res", "list");
        if (list != null) {
            // 高8位为页签,低24位为页码
            int tab = data.requestId >> 24;
            // Example: page 3 of tab 1 is sent as 3 + (1 << 24) = 16777219, which decodes back to
            // tab 1 and page 3.
            int page = data.requestId & 0xFFFFFF;
            RecordListAdapter adapter = listAdapters[tab];
            // A non-empty list replaces the records on page 1 or is appended on later pages, and
            // then the subscription is cancelled.
            if (list.size() > 0) {
                adapter.appendRecords(list, page);
                subscription.cancel();
            } else if (adapter.refreshing) {
                // refreshing is set for both modes 1 and 2, so an empty result from either pull
                // means there is nothing more to show; the records are left unchanged.
                showToast("没有更多数据了");
            } else if (adapter.records == null) {
                // An empty first load stores the empty list, so a later mode-0 call does not
                // reload; it then hides the list and shows the tab's empty message.
                adapter.records = list;
                adapter.listView.setVisibility(View.GONE);
                if (tab == 0)
                    adapter.emptyView.setText(getResources().getString(R.string.myrecord_hide_normal));
                else
                    adapter.emptyView.setText(getResources().getString(R.string.myrecord_hide_special));
                adapter.emptyView.setVisibility(View.VISIBLE);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onRequestError(int id, int code, String message, Throwable t) {
        showToast(ResponseData.errorMessage(code, message, "加载数据失败,网络不给力啊"));
    }

    @Override
    public void onRequestFinished(int id, boolean success) {
        // This runs whatever the success flag is, so it always hides the spinner and clears the
        // flags of the tab decoded from the id's high byte.
        hideLoading();
        int tabType = id >> 24;
        listAdapters[tabType].finishRefresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only RecordBean items navigate; the check skips null or any other object the list
        // returns for a position.
        Object obj = parent.getItemAtPosition(position);
        if (obj != null && obj instanceof RecordBean) {
            RecordBean record = (RecordBean) obj;
            // The regular tab opens lesson detail by lessonId and the special tab opens the
            // special lesson by missionId; an empty id does nothing.
            if (viewPager.getCurrentItem() == 0) {//常规关卡
                final String key = record.lessonId;
                log("跳转课程详情页面ID：" + key);
                if (!TextUtils.isEmpty(key))
                    new ActivityLauncher(this, new LessonDetailFragment())
                            .put("lessonId", key)
                            .put("missionId", record.missionId)
                            .start();
            } else {//外教关卡
                final String key = record.missionId;
                log("跳转外教关卡页面ID：" + key);
                if (!TextUtils.isEmpty(key))
                    new ActivityLauncher(this, new SpecialLessonFragment()).put("specialId", key).start();
            }
        }
    }

    /**
     * Mode 0 is a tab's first display and loads only if the tab has no records yet, mode 1 reloads
     * page 1 as a refresh, and mode 2 loads the page after pageNumber.
     */
    private void requestPage(int tab, int mode) {
        RecordListAdapter adapter = listAdapters[tab];
        // 是否加载新的数据
        boolean update = !(mode == 0 && adapter.records != null);
        // Example: mode 0 with records already loaded gives update false and returns without a
        // request, while modes 1 and 2 always give update true and mark a refresh.
        if (update) {
            if (mode != 0) // 不是第一次就为刷新
                adapter.refreshing = true;
        }
        // Only one request per tab is sent at a time; a refresh gesture that comes in meanwhile
        // gets DelayedCompleteRefresh 300 ms later, which runs finishRefresh on this adapter.
        if (adapter.requesting) {
            if (adapter.refreshing) {
                // normalTab is used only as a view that can post to the UI thread.
                normalTab.postDelayed(new DelayedCompleteRefresh(this, adapter), 300);
            }
            return;
        } else if (!update) {
            return;
        }
        if (NetUtil.checkNet(getActivity())) {  //有网
            if (adapter.records == null) { //第一次
                // The full-screen loading indicator shows only on a tab's first load; refreshes
                // show the list's own header or footer instead.
                showLoading(true);
            }
            adapter.requesting = true;
            RequestBuilder builder = new RequestBuilder();
            int RequestWhat = 0;
            int pageNo = 1;
            // The next page is pageNumber + 1, and pageNumber changes only when a non-empty page
            // arrives, so an empty next page makes the following pull ask for the same page again.
            if (mode == 2) {//加载下一页
                pageNo = adapter.pageNumber + 1;
                RequestWhat = pageNo + (tab << 24);
            } else {
                RequestWhat = pageNo + (tab << 24);
            }
            // Every request sends page; userId is added only when an argument supplied it.
            builder.addParam("page", pageNo);
            builder.setRequestId(RequestWhat).setUrl(PAGE_URLS[tab]).setListener(this);
            if (userId != null) {
                builder.addParam("userId", userId);
            }
            builder.send(this);
        } else {//无网
            if (mode == 0) {//第一次进入页面且无网
                // With no network on first display, one error view is added to the root layout the
                // first time and reused, and the tab strip and pager are hidden behind it.
                if (networkErrorView == null) {
                    networkErrorView = (RelativeLayout) View.inflate(getActivity(), R.layout.common_network_error, null);
                    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    rootLayout.addView(networkErrorView, params);
                }
                indicatorLayout.setVisibility(View.GONE);
                viewPager.setVisibility(View.GONE);
                networkErrorView.setVisibility(View.VISIBLE);
            } else {
                // With no network on a refresh or next-page pull, the gesture is simply closed
                // after 300 ms.
                normalTab.postDelayed(new DelayedCompleteRefreshAlt(this, adapter), 300);
            }
        }
    }

    // 标记开始录音
    public static void markRecordStarted() {
        // Sets the "isRecord" flag in the remote "record" store; called before opening lesson
        // detail or the PK pass screen.
        RemoteValues.putBoolean("record", "isRecord", true);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down always reloads page 1 of the tab currently shown.
        requestPage(viewPager.getCurrentItem(), 1);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-up asks for the next page of the tab currently shown.
        requestPage(viewPager.getCurrentItem(), 2);
    }

    /**
     * Holds one tab's records and paging state; records stays null until a response arrives, which
     * getCount treats as empty and requestPage treats as not yet loaded.
     */
    public class RecordListAdapter extends BaseAdapter {
        public ArrayList<RecordBean> records = null;

        /**
         * requesting blocks overlapping requests for this tab, and refreshing marks a pull gesture
         * that finishRefresh must close.
         */
        private boolean requesting = false;
        private ImageRequest.Options playStateBinder;
        private TextView emptyView;

        private int tabType = 0;
        /**
         * Last page that returned records; mode 2 asks for pageNumber + 1.
         */
        private int pageNumber = 1;
        /**
         * Row whose play controls are bound to playStateBinder; it starts at 0 and changes when
         * another row's play button is pressed.
         */
        private int playingPosition = 0;
        private boolean refreshing = false;
        private PullToRefreshListView listView;

        public RecordListAdapter(int tabType) {
            // The two drawables are the stop and play icons of the shared binder, which getView
            // points at the playing row's controls.
            this.playStateBinder = new ImageRequest.Options().setResIds(R.drawable.icon_ranking_stop, R.drawable.icon_ranking_play);
            this.tabType = tabType;
        }

        @Override
        public int getCount() {
            return records != null ? records.size() : 0;
        }

        public RecordBean getRecordAt(int i) {
            return records.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public Object getItem(int position) {
            return getRecordAt(position);
        }

        @Override
        public int getItemViewType(int position) {
            // The playing row gets type 1, so a view recycled for it comes from a pool separate
            // from the other rows.
            return playingPosition == position ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            RecordItemHolder holder;
            if (view == null) {
                // tabType picks the row layout; only the values 0 and 1 are used.
                if (tabType == 0)//常规关卡
                    view = View.inflate(parent.getContext(), R.layout.item_acc_myrecord, null);
                else if (tabType == 1)//外教关卡
                    view = View.inflate(parent.getContext(), R.layout.item_acc_myrecord_special, null);
                holder = new RecordItemHolder();
                holder.bindViews(view, tabType, userId);
                // 判断是否为正在播放的录音，同时绑定相关的事件
                if (position == playingPosition) {
                    playStateBinder.setViews(
                            (ImageView) view.findViewById(R.id.mIvLoading),
                            (ImageView) view.findViewById(R.id.mIvPlay),
                            (ProgressBar) view.findViewById(R.id.mPbPlay),
                            view.findViewById(R.id.mRedPb));
                }
            } else {
                holder = (RecordItemHolder) view.getTag();
            }
            holder.bind(position, records.get(position));
            return view;
        }

        public void appendRecords(ArrayList<RecordBean> list, int page) {
            // Page 1 replaces the list so a refresh drops old rows, and later pages append.
            // Example: after pages 1 and 2 with 10 rows each, getCount is 20 and pageNumber is 2.
            pageNumber = page;
            if (page == 1) {
                records = list;
            } else {
                records.addAll(list);
            }
            notifyDataSetChanged();
        }

        /**
         * Closes the list's refresh header or footer only if a pull opened it, and always frees
         * the tab for its next request.
         */
        final void finishRefresh() {
            if (refreshing) {
                listView.onRefreshComplete();
                refreshing = false;
            }
            requesting = false;
        }

        /**
         * Row holder whose clicks act on the position and record set by bind, together with the
         * adapter's playingPosition and binder.
         */
        private class RecordItemHolder extends RecordViewHolder {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.mIvPlay:
                        //播放、暂停
                        if (playingPosition != position) {
                            // Pressing play on another row makes it the playing row and redraws
                            // the list, so getView binds playStateBinder to that row's controls.
                            playingPosition = position;
                            notifyDataSetChanged();
                        }
                        // The load id packs the row position into the low 24 bits and viewType
                        // above them, the same layout as the request ids.
                        subscription.load(record.missionVoice, position | viewType << 24, playStateBinder);
                        break;
                    case R.id.mRlCom:
                        //评论
                        log("answer.answerId >>> " + record.answerId);
                        pushFragment(TopicAnswerFragment.newInstance(record.answerId, record.cnName), 2);
                        break;
                    case R.id.mRlPraise:
                        //点赞
                        int count;
                        if (record.likeStatus) {//如果已经点过赞,再次点击则为取消点赞
                            count = -1;
                            AnimationHelper.switchImage(praiseIcon, R.drawable.icon_praise_big_press, R.drawable.icon_praise_normal);
                        } else {//如果未点过赞,点击后则为已赞
                            count = 1;
                            AnimationHelper.switchImage(praiseIcon, R.drawable.icon_praise_normal, R.drawable.icon_praise_big_press);
                        }
                        // The like state and count change locally at once, and submitScore reports
                        // the change. Example: liked with likeNum 1 gives count -1 and likeNum 0,
                        // so the label falls back to the default text.
                        record.likeStatus = record.likeStatus ? false : true;
                        record.likeNum += count;
                        likeNumView.setText(record.likeNum > 0 ? record.likeNum + " " : "赞");
                        submitScore(count);
                        break;
                    case R.id.mLlPK://未解锁丫,惹不起~~
                        // unlock 0 means locked: the row is remembered and the unlock dialog is
                        // shown, whose left button opens its lesson detail.
                        if (record.unlock == 0) {
                            selectedRecord = record;
                            showDialog(REQUEST_PK_DIALOG,
                                    DialogHelper.createDialog(getActivity(),
                                            "取消", "去解锁", "亲~您还没有解锁关卡《" + record.cnName + "》，解锁后再来找我PK吧！", 3000),
                                    false, R.style.SpecialDialog);
                            return;
                        }
                        //开启pk
                        if (record.unlock == 1) {
                            // A PK needs at least 10 gold; with 9 or fewer a toast is shown and
                            // nothing starts.
                            if (UserSession.getUser().curGold < 10) {
                                showToast(getResources().getString(R.string.cannot_pk));
                                return;
                            } else {
                                // The PK mission and lesson are saved through LessonManager before
                                // the pass screen opens in PK mode.
                                PkInfo pkInfo = LessonManager.getInstance().createPkInfo();
                                pkInfo.missionId = record.missionId;
                                pkInfo.lessonId = record.lessonId;
                                pkInfo.save();
                                markRecordStarted();
                                new ActivityLauncher(MyRecordFragment.this, new PassingFragment())
                                        .put("missionId", record.missionId)
                                        .put("pass_mode", 1)//1为pk模式
                                        .start();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        public ArrayList<RecordBean> getRecords() {
            return records;
        }
    }

    /**
     * The pages are the two views prebuilt in initPages; instantiateItem and destroyItem only
     * attach and detach them, so each list keeps its state while paging.
     */
    public class RecordPagerAdapter extends PagerAdapter implements OnPageChangeListener {

        @Override
        public int getCount() {
            return pageViews.length;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews[position]);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = pageViews[position];
            container.addView(view);
            return view;
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int position) {

            log("转到第" + position + "页");
            // The subscription is cancelled first, then the new tab loads with mode 0, which
            // requests only if that tab has no records yet.
            subscription.cancel();

            currentPage = position;

            requestPage(position, 0);


            // The highlight follows the selected page, so both swipes and tab clicks update it.
            if (0 == position) {
                ViewHelper.setTextColor(normalTab, R.color.bg_ty_yellow);
                ViewHelper.setTextColor(specialTab, R.color.black);
            } else if (1 == position) {
                ViewHelper.setTextColor(normalTab, R.color.black);
                ViewHelper.setTextColor(specialTab, R.color.bg_ty_yellow);
            }

        }

    }

    @Override
    public void onEvent(int subId, int subFlag, Object subArg) {
        switch (subId) {
            case 2403:
                // Every locked regular-tab record with the event's missionId becomes unlocked, so
                // its PK button starts a PK instead of showing the unlock dialog.
                MissionBean mission = (MissionBean) subArg;
                // If the regular tab has not loaded yet, there are no rows to update.
                if (listAdapters[0].records == null) {
                    break;
                }
                for (int i = 0; i < listAdapters[0].records.size(); i++) {
                    RecordBean record = listAdapters[0].records.get(i);
                    if (record.unlock == 0 && record.missionId.equals(mission.missionId)) {
                        listAdapters[0].records.get(i).unlock = 1;
                        listAdapters[0].notifyDataSetChanged();
                    }
                }
                break;
            default:
                break;
        }

    }

}
