/*
 * Shows one class category as a pull-to-refresh list built from three lists: focus banners,
 * recommended goods and live courses. The lists are first restored from a cache named after the
 * category, so something can be drawn before the network answers. A paged request for the category
 * then replaces or extends them. onResponse writes them back to the cache, and rebuildItems turns
 * them into the item ids the ListCoordinator draws. setClassType must run before onCreateView,
 * because the cache name, the binders and the request all read classType. A timer message
 * re-checks every minute for ended courses, and events received in onEvent update bought or
 * appointed states in place.
 */
package com.telnevia.talk.openclass;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.activity.SentenceAct;
import com.telnevia.talk.bean.lesson.TitleBean;
import com.telnevia.talk.bean.openclass.ClassInfoBean;
import com.telnevia.talk.bean.openclass.ClassTypeBean;
import com.telnevia.talk.bean.openclass.FocusBean;
import com.telnevia.talk.bean.openclass.GoodsListBean;
import com.telnevia.talk.bean.openclass.LiveListResp;
import com.telnevia.talk.bean.openclass.TimeTableBean;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.home.FocusPager;
import com.telnevia.talk.home.SingleViewAdapter;
import com.telnevia.talk.home.TitleSectionAdapter;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.net.TimeUtil;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.utils.ToastUtils;
import com.talk51.afast.view.pulltorefresh.ILoadingLayout;
import com.talk51.afast.view.pulltorefresh.PullToRefreshBase;
import com.talk51.afast.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

import app.adapter.DividerAdapter;
import app.adapter.ListCoordinator;
import app.util.PropertyCache;
import app.drawable.BarDrawable;
import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.Closeables;
import app.frame.PagingListener;
import app.frame.list.LoadMoreHelper;
import app.database.RemoteDb.RemoteValues;

/**
 * 公开课界面、与首页最后三个tab界面一致
 */
public class OpenClassFragment2 extends ActivityHost implements ParamKeys,
        RequestBuilder.RequestListener2, ApiCallback, PagingListener {
    
    private static final int REQUEST_OPEN_CLASS_ENTER = 9801,
            REQUEST_OPEN_CLASS_EXIT = 9802;
    public static final int ONE_HOUR_MILLIS = 60 * 60 * 1000; // 一小时的时间毫秒
    /**
     * Also registered as an event id; receiving it clears the stored hint day, so the today-lesson
     * hint is shown again after page 1 reloads.
     */
    public static final int REQUEST_TODAY_LESSON = 1223; // 今天有几节课
    /**
     * REQUEST_LIVE_LIST is the request id matched in onResponse and onRequestError;
     * REQUEST_REFRESH_TIMER is a message id that comes back through onEvent to run
     * checkExpiredCourses.
     */
    private static final int // 请求与定时消息码:
            REQUEST_LIVE_LIST = 1021, REQUEST_REFRESH_TIMER = 1200;
    private static final String STAT_PAGE_KEY = "tj_openclass"; // 监测页面键
    
    /**
     * The first three keys hold the lists inside a PropertyCache named by logTag, so each category
     * keeps its own stored lists; CACHE_KEY_DATE is the second key passed to RemoteValues for the
     * day the hint was last tapped.
     */
    private static final String // 缓存键:
            CACHE_KEY_FOCUS = "FocusList",
            CACHE_KEY_RECOMMEND = "RecommendClassList",
            CACHE_KEY_OPEN_COURSE = "OpenCourseList",
            CACHE_KEY_DATE = "cache_key_date";
    
    /**
     * Passed through ext() on the goods section title and read back in onClick from the TitleBean
     * tag of the "more" view.
     */
    private static final int CLICK_ID_SECTION_MORE = 9800; // 区块标题点击id
    
    // 头
    private FocusPager focusBinder; // 轮播图头
    private TitleSectionAdapter sectionTitleBinder; // 区域标题
    private RecommendAdapter goodsBinder; // 推荐商品列表
    private HomeClassAdapter courseBinder; // 直播课列表
    private DividerAdapter decorationAdapter; // 修饰项绑定器
    private View networkErrorView, emptyView;
    private RelativeLayout container;

    public boolean resumeRefreshed = false; // 恢复后已刷新

    private Context context;
    private ListCoordinator adapter; // 项目分发绑定器
    private LoadMoreHelper pagingHelper;

    private String logTag; // 日志标记
    private ClassTypeBean classType; // 列表类型
    private ArrayList<FocusBean> focusList; // 轮播
    private ArrayList<GoodsListBean> goodsList; // 推荐商品
    private ArrayList<ClassInfoBean> courseList; // 直播课
    PullToRefreshListView listView;
    private SingleViewAdapter hintBinder; // 提示绑定器
    /**
     * True when the stored tap day differs from today or after the REQUEST_TODAY_LESSON event; set
     * back to false when the hint is tapped.
     */
    private boolean todayHintPending; // 今天提示待定
    private TextView hintView;
    /**
     * Taken from each response; rebuildItems shows the hint only when it is above zero.
     */
    private int lessonNum; // 今天的课程数

    /**
     * Page of the last successful response, read back from the request's own params; an append
     * request asks for currentPage + 1.
     */
    private int currentPage = 1; // 当前页码
    /**
     * The server's totalNum for courses; onLoadMore stops requesting pages once courseList reaches
     * it.
     */
    private int totalCourseCount = 0;
    /**
     * True means the pending request appends the next page, false means it reloads page 1 and
     * replaces the lists; onResponse and RefreshCompleteTask both read it.
     */
    boolean refreshing = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept, so the binders, the hint row and the list are set up only the
        // first time the view is created.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_home_class, container, false);
            initAdapters();
            this.container = (RelativeLayout) findView(R.id.rl_container);
            // 提示
            if ("推荐".equals(classType.name)) {
                // Tapping the hint stores TimeUtil.currentDay(), so the hint is pending unless it
                // was already tapped on the same day; for example, a tap stored yesterday no
                // longer matches today.
                todayHintPending = TimeUtil.currentDay() != RemoteValues.getInteger("today_lesson_num", CACHE_KEY_DATE).intValue();
                View headerView = inflater.inflate(R.layout.layout_class_hint, null);
                hintView = (TextView) headerView.findViewById(R.id.tv_hint);
                hintView.setOnClickListener(this);
                hintBinder = new SingleViewAdapter(headerView);
                // The hint binder is registered after the five binders added in initAdapters.
                if (this.adapter != null) {
                    this.adapter.addAdapter(hintBinder);
                }
            }
            // initListView draws and starts the first load, so the hint binder and hintView have
            // to exist before this call.
            initListView();
        }
        return rootView;
    }

    /**
     * 设置列表分类类型.
     * @param classType
     */
    public void setClassType(ClassTypeBean classType) {
        // Must run before onCreateView: initAdapters, the cache name and every request read
        // classType.name or classType.cateId.
        this.classType = classType;
        this.logTag = "ClassFrag " + this.classType.name;
    }

    /**
     * Builds the binders and registers them with the coordinator, subscribes to events, then
     * restores the cached lists so the first rebuildItems has data.
     */
    private void initAdapters() {
        context = getContext();
        adapter = new ListCoordinator();

        // 修饰项
        focusBinder = new FocusPager(this, "tj_open_class_focus", ""); // 轮播图封装器
        sectionTitleBinder = new TitleSectionAdapter(this); // 区块标题绑定器
        goodsBinder = new RecommendAdapter(this, STAT_PAGE_KEY, "推荐".equals(classType.name), false, false);
        courseBinder = new HomeClassAdapter(this, STAT_PAGE_KEY, true, false);
        decorationAdapter = new DividerAdapter(); // 分割条
        // Decoration item 0 is a banded edge bar, used as the separator between goods and courses;
        // item 1 is a thin bar that rebuildItems appends at the end of a non-empty list.
        decorationAdapter.addItem(new BarDrawable.EdgeBarDrawable().setBands(0xFFF2F2F2, AppHolder.dpToPx(0.5f), AppHolder.dpToPx(0.5f))
                .configure(0xFFCCCDCF, AppHolder.dpToPx(10)));
        decorationAdapter.addItem(new BarDrawable().configure(0xFFCCCDCF, AppHolder.dpToPx(0.5f)));


        adapter.addAdapter(decorationAdapter); // 分割条绑定器
        adapter.addAdapter(focusBinder.pageHolder); // 焦点图绑定器封装
        adapter.addAdapter(sectionTitleBinder);
        adapter.addAdapter(goodsBinder); // 推荐商品列表绑定器
        adapter.addAdapter(courseBinder); // 直播课列表绑定器

        // These ids are handled in onEvent: 5601 scrolls to the top and reloads, while 7508 and
        // 8001 carry an id whose bought or appointed state changed.
        registerEvent(5601);
        registerEvent(8001);
        registerEvent(7508);
        
        registerEvent(REQUEST_TODAY_LESSON); // 今天有几节课

        // 加载缓存
        PropertyCache cache = new PropertyCache(AppCore.getContext(), logTag, true);
        cache.load();

        // 轮播
        ArrayList<FocusBean> focus = cache.getList(CACHE_KEY_FOCUS, FocusBean.class);
        focusList = focus == null ? new ArrayList<FocusBean>() : focus;

        // 推荐商品
        ArrayList<GoodsListBean> goods = cache.getList(CACHE_KEY_RECOMMEND, GoodsListBean.class);
        goodsList = goods == null ? new ArrayList<GoodsListBean>() : goods;

        // 公开课
        ArrayList<ClassInfoBean> courses = cache.getList(CACHE_KEY_OPEN_COURSE, ClassInfoBean.class);
        courseList = courses == null ? new ArrayList<ClassInfoBean>() : courses;

    }

    /**
     * Wires the pull-to-refresh list and attaches the load-more footer, then draws the cached data
     * and sends the first page-1 request.
     */
    private void initListView() {

        listView = (PullToRefreshListView) findView(R.id.mLv);
        listView.getRefreshableView().setDivider(null); // 清除分割线
        setupRefreshList(listView);

        // 加载页脚、使用自定义布局
        pagingHelper = new LoadMoreHelper();
        pagingHelper.attach(listView.getRefreshableView(), R.layout.item_next_page_loading);

        // 下拉刷新
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        ILoadingLayout startLabel = listView.getLoadingLayoutProxy(false, true);
        startLabel.setPullLabel("上拉加载...");
        startLabel.setRefreshingLabel("正在加载...");
        startLabel.setReleaseLabel("松开加载更多...");

        // 刷新设置
        listView.setScrollingWhileRefreshingEnabled(true);

        // 数据绑定
        listView.setAdapter(adapter);

        // 首次异步加载
        rebuildItems(true); // 尝试绘制一次
        loadData(false);
    }

    /**
     * 若无数据则刷新
     */
    public void reloadIfEmpty() {
        // An empty item-id list means nothing is drawn, neither cached nor loaded, so page 1 is
        // requested.
        if (adapter == null || adapter.getItems().isEmpty()) {
            loadData(false);
        }
    }

    /**
     * 加载数据.
     * @param refreshing 是否加载下一页并追加, 否则重新加载第一页
     */
    public void loadData(boolean refreshing) {
        // Stored before the request, so onResponse can tell an append from a reload.
        this.refreshing = refreshing;

        // 数据加载状态
        if (adapter.getItems().isEmpty()) {
            // The spinner appears only when nothing is drawn; otherwise the current rows stay
            // visible while the request runs.
            showLoading(true); // 显示加载菊花
        }

        requestPage();
    }

    /**
     * 请求指定页码网络数据
     */
    private void requestPage() {
        if (isPageClosed()) {
            return;
        }
        // 检查网络
        if (!NetUtil.checkNet(context)) {
            ToastUtils.showShortToast(R.string.net_exception2);
            if (adapter.getItems().isEmpty()) {
                showNetworkError(true);
            }
            // 取消刷新
            listView.postDelayed(new RefreshCompleteTask(this), 700);
            return;
        }

        // 隐藏网络错误提示
        if (networkErrorView != null) {
            networkErrorView.setVisibility(View.GONE);
        }

        setRefreshState(true, null);


        // 课程列表, 推荐位
        new RequestBuilder() //
                .setRequestId(REQUEST_LIVE_LIST)
                .setUrl(ApiUrls.getCourseByCateUrl)
                .addParam("isWechat", Analytics.isWechatInstalled(AppHolder.context) ? 1 : 0)//是否微信：1是，0否
                .addParam("cateId", classType.cateId) // 类型id
                .addParam("page", refreshing ? (currentPage + 1) : 1)
                .setListener(this)
                .send(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        resumeRefreshed = false;
        // A zero delay runs the expiry check right away; checkExpiredCourses then reschedules
        // itself every minute.
        sendMessage(REQUEST_REFRESH_TIMER, 0, null, 0); // 入场刷新定时检查
        hideLoading();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        focusBinder.release();
    }

    @Override
    public void onEvent(int event, int arg1, Object param) {
        switch (event) {
            // 定时刷新
            case REQUEST_REFRESH_TIMER:
                checkExpiredCourses();
                break;
            case REQUEST_TODAY_LESSON: // 今天有几节课
                if (hintBinder != null) {
                    // Writes -1 over the stored tap day so it no longer matches today, then
                    // reloads page 1 to get a fresh lessonNum for the hint.
                    RemoteValues.putInt("today_lesson_num", CACHE_KEY_DATE, -1);
                    todayHintPending = true;
                    loadData(false); // 刷新今日提示
                }
                break;

            case 5601:
                // 滚动到首位并显示刷新
                if (arg1 == 0) {
                    listView.getRefreshableView().setSelection(0); // 定位到首位
                    listView.setRefreshing(true); // 显示刷新
                    loadData(false); // 强制刷新
                }
                break;

            case 7508:
            case 8001:
                // 无id，忽略
                if (TextUtils.isEmpty((String) param)) {
                    break;
                }
                // A banner that contains the id also counts as a change, which leads to a save and
                // a redraw.
                boolean dataChanged = focusBinder.containsItem((String) param); // 是否修改数据
                // arg1 1 marks the id bought among goods, while 2 or 3 marks it appointed among
                // courses; the binder call comes before ||, so it runs even when dataChanged is
                // already true.
                if (arg1 == 1) {
                    // 推荐改变已购状态
                    dataChanged = goodsBinder.markBought((String) param) ||
                           dataChanged;
                }
                else if (arg1 == 2
                        || arg1 == 3) {
                    // 公开课改变状态
                    dataChanged = courseBinder.markAppointed((String) param) ||
                            dataChanged;
                }
                // 保存数据
                if (dataChanged) {
                    // Rewrites all three lists to the category cache and refreshes the rows
                    // without rebuilding item ids.
                    PropertyCache cache = new PropertyCache(AppCore.getContext(), logTag, true);
                    cache.put(CACHE_KEY_FOCUS, focusList);
                    cache.put(CACHE_KEY_RECOMMEND, goodsList);
                    cache.put(CACHE_KEY_OPEN_COURSE, courseList);
                    cache.save();
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Drops courses whose endTimeL is earlier than now and requests page 1 when any was dropped,
     * then redraws. Removing the pending message before sending a new one keeps a single
     * one-minute timer.
     */
    public void checkExpiredCourses() {
        // 判断直属列表课程是否过期
        if (courseList != null) {
            long now = System.currentTimeMillis();
            // 删除已过期的课程
            for (int i = 0; i < courseList.size(); i++) {
                ClassInfoBean course = courseList.get(i);
                if (course.endTimeL < now) {
                    courseList.remove(i);
                    // Steps back because remove shifts later courses down; for example, after
                    // index 2 of 5 is removed, the old index 3 is now at 2 and still gets checked.
                    i--;

                    // Each expired course also triggers a page-1 request.
                    loadData(false);
                }
            }
            // 遍历后刷新
            rebuildItems(false);
        }
        removeMessage(REQUEST_REFRESH_TIMER);
        // 一分钟后再次检查
        sendMessage(REQUEST_REFRESH_TIMER, 0, null, 60000);
    }

    @Override
    public void onLoadMore(int pageState) {
        // 尚有未加载的课程则加载下一页
        if ((pageState == 1 ||
                pageState == 2)) {
            if (courseList.size() < totalCourseCount) {
                loadData(true);
                // The footer goes back to state 1 while the next page loads.
                pagingHelper.setState(1);
            }
        }
        // 重新加载第一页
        else if (pageState == 0) {
            loadData(false);
        }
    }

    @Override
    public void onRequestError(int id, int errorStatus, String errorMessage, Throwable error) {
        // A failed list request shows the error view only when nothing is drawn; otherwise the
        // current rows stay and any error view is hidden.
        hideLoading();
        switch (id) {
        
        case REQUEST_LIVE_LIST: // 直播列表
            setRefreshState(false, listView);
            if (adapter.getItems().isEmpty()) {
                // false picks the "weak network" text, which applies only if this call first
                // creates the error view.
                showNetworkError(false);
            } else {
                if (networkErrorView != null) {
                    networkErrorView.setVisibility(View.GONE);
                }
            }

            log("ClassPage HttpLiveList ===>  errCode: " + errorStatus + "     errMsg: "
                    + errorMessage);
            break;
        
        default:
            break;
        }
    }

    @Override
    public boolean onResponse(String id, ResponseData resData) {
        hideLoading();
        setRefreshState(false, listView);
        switch (resData.requestId) {
        case REQUEST_LIVE_LIST: // 直播列表
            // 获取响应对象
            final LiveListResp resp = resData.getObject(LiveListResp.class, "res");
            // 非追加时重置数据
            if (!refreshing) {
                // A page-1 response replaces banners and goods and clears courses; an appended
                // page keeps them and only adds courses.
                focusList = resData.getList(FocusBean.class, "res", "focus");
                goodsList.clear();
                // When the response has no goods, goodsList stays as the cleared list rather than
                // null.
                if (resp.goodsList != null && !resp.goodsList.isEmpty()) {
                    goodsList = resp.goodsList;
                }
                courseList.clear();
            }
            // 记录直播课页码
            currentPage = resData.params.getInt("page", 1);

            // 记录今天的课程数
            lessonNum = resp.lessonNum;
            // 直播课程
            if (resp.courseList != null && resp.courseList.list != null) {
                // totalNum is updated only when the response carries a course list; otherwise the
                // previous total is kept.
                totalCourseCount = resp.courseList.totalNum;
                courseList.addAll(resp.courseList.list);
            }

            // 页脚状态
            if (focusList.size() == 0 && courseList.size() == 0 && goodsList.size() == 0) {
                // State 0 is used when all three lists are empty.
                pagingHelper.setState(0);
            } else if (totalCourseCount == courseList.size()) {
                // For example, totalNum 45 with 45 courses held gives state 2, and 40 held gives
                // state 1.
                pagingHelper.setState(2);
            } else {
                pagingHelper.setState(1);
            }

            // 隐藏状态并刷新
            setRefreshState(false, listView);
            // true reloads the banner pager from the new focusList.
            rebuildItems(true);

            // 保存缓存
            PropertyCache cache = new PropertyCache(AppCore.getContext(), logTag, true);
            // Saved so the next start draws this data before its own request returns.
            cache.put(CACHE_KEY_FOCUS, focusList);
            cache.put(CACHE_KEY_RECOMMEND, goodsList);
            cache.put(CACHE_KEY_OPEN_COURSE, courseList);
            cache.save();
            break;
        }
        return false;
    }

    /**
     * 重建视图集、清空现有数据并重新创建绑定项
     * @param preview 是否重新加载轮播图数据
     */
    private void rebuildItems(boolean preview) {
        // 启用视图数据
        ArrayList<Long> items = adapter.getItems();
        // The list taken before clear() is the one filled below, in display order: banners, hint,
        // goods title and goods, separator, courses, end bar.
        adapter.clear();

        // 轮播区
        if (focusList != null && !focusList.isEmpty()) {
            if (preview) {
                // The third argument is false only when there is exactly one banner.
                focusBinder.load(items, focusList, focusList.size() != 1, null);
            } else {
                // Without a reload, only the existing pager's first item id is put back.
                items.add(focusBinder.pageHolder.itemId(0));
            }
        }

        // 今天提示
        if (hintBinder != null && todayHintPending) {
            int lessons = todayHintPending ? lessonNum : 0;
            // For example, a lessonNum of 3 shows the row as "今天有3节课"; a count of 0 shows no row.
            if (lessons > 0) {
                items.add(hintBinder.itemId(0));
                hintView.setText("今天有" + lessons + "节课");
            }
        }

        // 推荐课程列表
        if (goodsList != null && goodsList.size() != 0) {
            // 标题栏
            if (classType.name.equals("推荐")) {
                // The goods section title with its "more" click id appears only for the "推荐"
                // category.
                sectionTitleBinder.addTitle(items, "系统班", "更多", R.drawable.icon_class_frag_section_title,
                        AppHolder.dpToPx(5)).ext(CLICK_ID_SECTION_MORE, null,
                        1, R.drawable.icon_enter, true);
            }

            // 推荐商品
            goodsBinder.addItems(items, goodsList, decorationAdapter.itemId(0), true);
        }

        // 新公开课列表
        if (courseList != null && courseList.size() != 0) {
            if (goodsList != null && goodsList.size() != 0) {
                // The same decoration item 0 separates goods from courses when both are present.
                items.add(decorationAdapter.itemId(0)); // 商品列表和直播列表间距
            }

            // 公开课列表
            courseBinder.addItems(items, courseList, decorationAdapter.itemId(0), true);
        }

        // 项目缺省填充
        if (items.isEmpty()) {
            // With no rows at all, the empty view replaces the list; otherwise the end bar is
            // appended and the list is shown again.
            showEmptyView();
        } else {
            items.add(decorationAdapter.itemId(1));
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            listView.setVisibility(View.VISIBLE);
        }

        // 刷新数据
        adapter.notifyDataSetChanged();

    }

    /**
     * 显示空视图提示.
     */
    private void showEmptyView() {
        // Inflated and added to the container once, and only made visible on later calls; its
        // click listener is null, so tapping it does not reload.
        if (emptyView == null) {
            emptyView = LayoutInflater.from(container.getContext()).inflate(
                    R.layout.common_network_error, container, false);
            TextView tvNet = (TextView) emptyView.findViewById(R.id.mTvNetError);
            tvNet.setText("此分类下暂无课程哦~");
            tvNet.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bg_lesson_null, 0, 0);
            tvNet.setCompoundDrawablePadding(AppHolder.dpToPx(30));
            Closeables.ViewHelper.setClickListener(emptyView, R.id.mRlNetError, null);
            container.addView(emptyView, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        if (networkErrorView != null) {
            networkErrorView.setVisibility(View.GONE);
        }
        listView.setVisibility(View.GONE);
    }

    /**
     * 显示网络错误视图, 点击可重新加载
     * @param isNetError 是否为无网络, 决定首次创建时的提示文字
     */
    private void showNetworkError(boolean isNetError) {
        hideLoading(); // 关闭菊花
        // The text is chosen only when the view is first created, and later calls keep it; tapping
        // reaches onClick, which retries.
        if (networkErrorView == null) { // 创建失败视图
            networkErrorView = LayoutInflater.from(container.getContext()).inflate(
                    R.layout.common_network_error, container, false);
            Closeables.ViewHelper.setText(networkErrorView, R.id.mTvNetError, isNetError ?
                    "无网络，请检查网络后重试" : "网络不给力啊，请点击页面稍后重试"); // 错误文字设定
            Closeables.ViewHelper.setClickListener(networkErrorView, R.id.mRlNetError, this); // 创建错误刷新点击事件
            container.addView(networkErrorView, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
        } else { // 显示失败视图
            networkErrorView.setVisibility(View.VISIBLE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        listView.setVisibility(View.GONE);
    }

    // 点击
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mRlNetError: // 网络错误刷新
                // Retries page 1 by calling requestPage directly, with refreshing reset so the
                // response replaces the lists.
                networkErrorView.setVisibility(View.GONE);
                refreshing = false;
                showLoading(true);
                requestPage();
                break;

            case R.id.tv_hint: // 今天提示
                new ActivityLauncher(v.getContext(), SentenceAct.class, 8400)
                        .start();
                // Storing today's day keeps the hint hidden until the day changes or
                // REQUEST_TODAY_LESSON arrives.
                todayHintPending = false;
                RemoteValues.putInt("today_lesson_num", CACHE_KEY_DATE,
                        TimeUtil.currentDay());
                break;
            case R.id.mTvMore:
                // 事件id
                int clickId = ((TitleBean) v.getTag()).clickId;
                switch (clickId) {
                    case CLICK_ID_SECTION_MORE:
                        Analytics.onEvent(STAT_PAGE_KEY, "系列课程更多");
                        new ActivityLauncher(v.getContext(), SentenceAct.class, 7700)
                                .start();
                        break;
                }
                break;
            // 整条点击进入教室
            case R.id.rl_root:
            case R.id.rl_time_table_root:
                // 无绑定数据则忽略
                Object item = v.getTag(R.id.key_bean);
                if (item == null) {
                    break;
                }
                // 公开课入课消息
                Bundle msg = null;
                // 我的课程整条
                if (item instanceof TimeTableBean) {
                    Analytics.onEvent(STAT_PAGE_KEY, "我的课程整条&进入教室");
                    msg = ((TimeTableBean) item).payClass2Msg(null);
                }
                // 直播课整条
                else {
                    Analytics.onEvent(STAT_PAGE_KEY, "直播课整条&进入教室");
                    msg = ((ClassInfoBean) item).openClass2Msg(null);
                }
				// The click event is logged before the network check, so an offline tap is still
				// counted.
				if (!NetUtil.checkNet(rootView.getContext())) {
					showToast("无网络连接");
					break;
				}
                // 开课参数不足则不加入教室
                if(msg != null){
                	// A null message from the bean's conversion means the class cannot be entered,
                	// so nothing is launched.
                	new ActivityLauncher(this, new SetEnglishNameFragment()).put("data", msg).start();
                }
                break;
        }
    }
}
