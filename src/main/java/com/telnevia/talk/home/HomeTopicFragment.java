/*
 * Builds the home topic page, a pull-to-refresh list whose rows come from several section adapters
 * joined by one ListCoordinator. When the view is first created it restores albums, focus items
 * and sections from the "RecommendPage" PropertyCache and draws them at once. It then asks the
 * server for the lesson list, the recommend index and goods info. Replies and error callbacks
 * update the shared lists and call rebuildAdapter, which rewrites the coordinator's row id list
 * from scratch. A recommend reply or failure chains into loadMoreSection, whose non-empty reply
 * appends a locally built section marked category -1 and saves the cache again.
 */
package com.telnevia.talk.home;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dashe.tallkk.R;
import com.telnevia.talk.activity.SentenceAct;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.lesson.LessonBean;
import com.telnevia.talk.bean.lesson.RecommendBean;
import com.telnevia.talk.bean.lesson.TitleBean;
import com.telnevia.talk.bean.openclass.ClassInfoBean;
import com.telnevia.talk.bean.openclass.FocusBean;
import com.telnevia.talk.bean.openclass.GoodsListBean;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.view.pulltorefresh.ILoadingLayout;
import com.talk51.afast.view.pulltorefresh.PullToRefreshBase;
import com.talk51.afast.view.pulltorefresh.PullToRefreshListView;
import app.adapter.DividerAdapter;
import app.adapter.ListCoordinator;
import app.drawable.BarDrawable;
import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.NetLis;
import app.util.PropertyCache;

import java.util.ArrayList;

/**
 * 主题课程
 */
public class HomeTopicFragment extends ActivityHost implements ParamKeys, RequestBuilder.RequestListener2, ApiCallback,
        PullToRefreshBase.OnRefreshListener2<ListView> {

    /**
     * Public so RefreshCompleteTask can end its refresh animation.
     */
    public PullToRefreshListView listView;
    /*-----------
         page sections
    ------------*/
    private ListCoordinator mergeAdapter;
    /**
     * Supplies two adapters, targetHolder for the first row and footHolder for the last row, both
     * placed by rebuildAdapter.
     */
    private TargetFootHolder courseSection;
    /**
     * Holds one divider drawable at index 0, reused as the spacer row between blocks.
     */
    private DividerAdapter headerAdapter;
    private ActivityRouter sectionAdapter;
    private FocusPager focusSection;
    private TitleSectionAdapter titleSection;
    private HomeLessonHolder lessonBlock;
    private RecommendAlbums albumSection;
    private LimitedTimeClassHolder openClassSection;
    /*-----------
         global data
    ------------*/
    private ArrayList<FocusBean> focusList;
    private ArrayList<LessonBean.Album> albums;
    /**
     * Server sections, plus at most one trailing local section with category -1 while localSection
     * tracks it.
     */
    private ArrayList<RecommendBean.Section> sections;
    /**
     * Points at the locally built section so the next REQ_MORE_SECTION reply can replace it
     * instead of adding a second one.
     */
    private RecommendBean.Section localSection;
    private int itemWidth;
    private int itemHeight = 0;
    /**
     * Millis of the last cache save, not of the last request sent; requestRecommend compares it
     * with CACHE_EXPIRE_MS, and 0 (nothing saved yet) makes the cache count as expired.
     */
    private long lastRequestTime;
    /**
     * Incremented before each more-section request and sent as "times"; REQ_CLEAR_PAGE resets it,
     * so the first request after a reset sends 1.
     */
    private int moreRequestCount = 0;
    /**
     * Consumed by refreshIfPending when the fragment resumes.
     */
    private boolean pendingRefresh;
    private int pendingCount = 0;


    /**
     * Request ids; onResponse and onRequestError switch on data.requestId and what to route each
     * reply.
     */
    public static final int REQ_LESSON_LIST = 1011;
    public static final int REQ_RECOMMEND = 1014;
    public static final int REQ_MORE_SECTION = 1015;
    public static final int REQ_GOODS_INFO = 1016;

    public static final String SECTION_LIST_KEY = "sectionList4.3.0";
    public static final String ALBUM_LIST_KEY = "albumList";
    public static final String FOCUS_LIST_KEY = "focsList";

    /**
     * Event ids handled in onEvent; REQ_CLEAR_PAGE and REQ_LOAD_MORE_SECTION are registered in
     * loadCachedData.
     */
    public static final int REQ_CLEAR_PAGE = 8201;
    public static final int REQ_REFRESH_SECTION = 8202;
    public static final int REQ_LOAD_MORE_SECTION = 8203;

    public static final int CLICK_HISTORY = 100;
    public static final int CLICK_RECOMMEND = 101;
    public static final int CLICK_SECTION_MORE = 102;
    public static final int CLICK_CHANGE_BATCH = 103;
    /**
     * 1000 * 60 * 60 = 3,600,000 ms; requestRecommend(false) skips the network while the cache is
     * younger than this and has sections.
     */
    public static final int CACHE_EXPIRE_MS = 1000 * 60 * 60;// 1 hour
    private static final String PAGE_NAME = "tj_home";

    public static final int REQ_RECOMMEND_LOADED = 8200;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup runs only while rootView is null, so views, adapters, cache reads and event
        // registration happen once, not on every view recreation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.page_home_topic, null);
            initViews();
            // Must follow initViews, since it calls rebuildAdapter and the requests whose replies
            // use the adapters created there.
            loadCachedData();
        }
        return rootView;
    }

    private void initViews() {
        listView = (PullToRefreshListView) findView(R.id.mLv);

        // rebuildAdapter later fills the coordinator's id list, naming each row by an adapter's
        // adapterId and an index, in an order different from this registration.
        mergeAdapter = new ListCoordinator();
        courseSection = new TargetFootHolder(this);
        headerAdapter = new DividerAdapter();
        sectionAdapter = new ActivityRouter(this);
        titleSection = new TitleSectionAdapter(this);
        focusSection = new FocusPager(this, "tj_recommend_foc", PAGE_NAME);
        lessonBlock = new HomeLessonHolder(this);
        albumSection = new RecommendAlbums(this);
        openClassSection = new LimitedTimeClassHolder(this, PAGE_NAME);

        mergeAdapter.addAdapter(headerAdapter);
        mergeAdapter.addAdapter(titleSection);
        mergeAdapter.addAdapter(albumSection);
        mergeAdapter.addAdapter(sectionAdapter);
        mergeAdapter.addAdapter(focusSection.pageHolder);
        mergeAdapter.addAdapter(courseSection.targetHolder);
        mergeAdapter.addAdapter(lessonBlock.adapter);
        mergeAdapter.addAdapter(courseSection.footHolder);
        mergeAdapter.addAdapter(openClassSection.itemHolder);

        // Item 0 of headerAdapter is the divider bar that rebuildAdapter inserts between blocks
        // through makeId(headerAdapter.adapterId, 0).
        headerAdapter.addItem(
                new BarDrawable.EdgeBarDrawable().setBands(0xffebebeb, 1, 1).configure(0xffd7d7d7, 22));
        setupListView();
        listView.setAdapter(mergeAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshIfPending();
    }

    private void refreshIfPending() {
        if (pendingRefresh) {
            // Cleared before requesting, so a later resume does not refresh again until the flag
            // is set anew.
            pendingRefresh = false;
            listView.setRefreshing(true);
            requestRecommend(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        courseSection.attach();
        courseSection.refresh();
        // the target block's hint, when the target's status calls for one
        courseSection.onHintClick();
        // The row list is rewritten only when refreshLessons returns true, avoiding a full rebuild
        // on every start.
        if (lessonBlock.refreshLessons()) {
            rebuildAdapter();
        }
        lessonBlock.showGuide();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        focusSection.release();
        openClassSection.cancelRefresh();
    }

    private void loadCachedData() {
        itemWidth = AppHolder.screenWidth;
        // Three grid cells share the screen width minus 40dp; e.g. 1080 px wide at a 3x density
        // gives (1080 - 120) / 3 = 320.
        itemWidth = (itemWidth - AppHolder.dpToPx(40.0F)) / 3;
        // Keeps a 110:80 cell ratio with integer division: 320 * 80 / 110 = 232.
        itemHeight = itemWidth * 80 / 110;

        // Same store saveCache writes; each list may come back null or empty, and rebuildAdapter
        // skips such blocks.
        PropertyCache cache = new PropertyCache(AppCore.getContext(), "RecommendPage", true);
        cache.load();
        albums = cache.getList(ALBUM_LIST_KEY, LessonBean.Album.class);
        // The literal equals SECTION_LIST_KEY.
        sections = cache.getList("sectionList4.3.0", RecommendBean.Section.class);
        focusList = cache.getList(FOCUS_LIST_KEY, FocusBean.class);
        // A last section with category -1 is the local section saved after an earlier
        // REQ_MORE_SECTION reply.
        if (sections != null && sections.size() > 0) {
            int index = sections.size() - 1;
            RecommendBean.Section section = sections.get(index);
            if (section.category == -1) {
                localSection = section;
            }
        }
        lastRequestTime = cache.getLong("last_request_time", 0);

        requestLessonList();

        // Draws the cached page before any reply arrives; requestRecommend(false) then fetches
        // only if that cache is stale or has no sections.
        rebuildAdapter();
        requestRecommend(false);
        requestGoodsInfo();
        registerEvent(5601);
        registerEvent(8001);
        registerEvent(REQ_CLEAR_PAGE);
        registerEvent(REQ_LOAD_MORE_SECTION);
        registerEvent(7508);
        registerEvent(8270);
        registerEvent(2402);
        // Handled in onEvent by lessonBlock.refreshLessons() alone, with no rebuild there.
        sendMessage(REQ_REFRESH_SECTION, 0, null, 20);//刷新当前
    }

    private void requestLessonList() {
        // REQ_LOAD_MORE_SECTION sends this same request without the shouldRequest gate.
        if (lessonBlock.shouldRequest(true)) {
            new RequestBuilder()
                    .setRequestId(REQ_LESSON_LIST)
                    .setListener(this)
                    .setUrl(ApiUrls.getUserLessonUrl)
                    .send(this);
        }
    }

    private void requestGoodsInfo() {
        new RequestBuilder()
                .setRequestId(REQ_GOODS_INFO)
                .setUrl(ApiUrls.getFlashSaleUrl)
                .addParam("isWechat", Analytics.isWechatInstalled(AppHolder.context) ? 1 : 0)
                .setListener(this)
                .send(this);
    }

    @Override
    public void onEvent(int what, int arg1, Object obj) {
        switch (what) {
            case 5601:
                // arg1 0 scrolls to the top and forces a refresh with the spinner; 1 reloads only
                // the course section; other values do nothing.
                if (arg1 == 0) {
                    listView.getRefreshableView().setSelection(0);
                    listView.setRefreshing(true);
                    requestRecommend(true);
                    break;
                }
                if (arg1 == 1) {
                    courseSection.refresh();
                }
                break;
            case REQ_CLEAR_PAGE:
                moreRequestCount = 0;
                break;

            case REQ_REFRESH_SECTION:
                if (lessonBlock != null)
                    lessonBlock.refreshLessons();
                break;
            case REQ_LOAD_MORE_SECTION:
                // Unlike requestLessonList this skips lessonBlock.shouldRequest, so the lesson
                // list is always fetched.
                new RequestBuilder()
                        .setRequestId(REQ_LESSON_LIST)
                        .setListener(this)
                        .setUrl(ApiUrls.getUserLessonUrl)
                        .send(this);
                requestRecommend(true);
                break;
            case 7508:
            case 8001:
                // Both 7508 and 8001 carry a course id string; an empty or null id changes
                // nothing.
                String courseId = (String) obj;
                if (!TextUtils.isEmpty(courseId)) {
                    // When the course is in the focus pager, the current lists are written back
                    // with the same rules as saveCache and the timestamp renewed, so the one-hour
                    // expiry restarts.
                    if (focusSection != null && focusSection.containsItem(courseId)) {
                        PropertyCache cache = new PropertyCache(AppCore.getContext(), "RecommendPage", true);
                        if (albums != null && albums.size() > 0)
                            cache.put(ALBUM_LIST_KEY, albums);
                        if (focusList != null && focusList.size() > 0)
                            cache.put(FOCUS_LIST_KEY, focusList);
                        if (sections != null && sections.size() > 0)
                            cache.put(SECTION_LIST_KEY, sections);
                        lastRequestTime = System.currentTimeMillis();
                        cache.put("last_request_time", lastRequestTime);
                        cache.save();
                    }
                    // For arg1 2 or 3 on the sale block's own course, appointId and buyStatus are
                    // set to 1 in place, with no request and no rebuild.
                    if (openClassSection != null && openClassSection.bean != null && (arg1 == 2 || arg1 == 3)
                            && courseId.equals(openClassSection.bean.courseId)) {
                        openClassSection.bean.appointId = 1;
                        openClassSection.bean.buyStatus = 1;
                    }
                }

                break;
            case 2402:
                // Only a String payload triggers the reload and rebuild.
                if (obj != null && obj instanceof String) {
                    sectionAdapter.reloadDoneStore();
                    rebuildAdapter();
                }
                break;

            case 8270:
                rebuildAdapter();
                break;
            case 12000:
                if (courseSection != null)
                    courseSection.refresh();
                break;
            default:
                break;
        }
    }

    private void setupListView() {
        listView.getRefreshableView().setDivider(null);
        listView.setOnRefreshListener(this);
        // Only pull-down is enabled, which onPullDownToRefresh handles.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        // The (false, true) proxy is the end (bottom) loading layout, so these labels apply to it
        // only.
        ILoadingLayout loadingLayoutProxy = listView.getLoadingLayoutProxy(false, true);
        loadingLayoutProxy.setPullLabel("上拉加载...");
        loadingLayoutProxy.setRefreshingLabel("正在加载...");
        loadingLayoutProxy.setReleaseLabel("松开加载更多...");
        listView.setScrollingWhileRefreshingEnabled(true);
    }

    public void requestRecommend(boolean showProgress) {
        if (!NetUtil.checkNet(rootView.getContext())) {
            showToast("无网络,请检查网络设置");
            // No reply will come to end the refresh indicator, so RefreshCompleteTask ends it
            // after 700 ms.
            listView.postDelayed(new RefreshCompleteTask(this), 700);
        } else {
            // E.g. showProgress false, saved 30 minutes ago, 5 sections: 1,800,000 < 3,600,000 and
            // the list is non-empty, so nothing is sent and the cached page stays.
            if (showProgress || (System.currentTimeMillis() - lastRequestTime) > CACHE_EXPIRE_MS
                    || sections == null || sections.size() <= 0) {
                RequestBuilder builder = new RequestBuilder();
                builder.addParam("isWechat", Analytics.isWechatInstalled(AppHolder.context) ? 1 : 0);
                builder.setUrl(ApiUrls.getRecIndexUrl).setListener(this).setRequestId(REQ_RECOMMEND).send(this);
            }
        }
    }

    @Override
    public void onRequestError(int what, int arg1, String arg2, Throwable arg3) {
        hideLoading();
        switch (what) {
            case REQ_MORE_SECTION:
                rebuildAdapter();
                break;
            case REQ_RECOMMEND:
                // A failed recommend still stops the spinner and asks for the more section, whose
                // reply or error then rebuilds the page from the lists on hand.
                listView.onRefreshComplete();
                loadMoreSection();
                break;
            case REQ_LESSON_LIST:
                rebuildAdapter();
                break;
            default:
                break;
        }
    }

    public void loadMoreSection() {
        // Type 0 counts as no network here, while requestRecommend uses NetUtil.checkNet instead.
        if (NetLis.getNetworkType(rootView.getContext()) == 0) {
            showToast("无网络,请检查网络设置");
        } else {
            // Increments before sending: after a reset the first call sends times=1, the next 2.
            moreRequestCount++;
            new RequestBuilder().setUrl(ApiUrls.recByTagUrl).addParam("times", moreRequestCount).setListener(this).setRequestId(REQ_MORE_SECTION).send(this);
        }
    }

    /**
     * 列表适配
     */
    protected void rebuildAdapter() {
        // Every row id is re-added in display order on each call; ids come from makeId(adapterId,
        // index).
        mergeAdapter.clear();
        ArrayList<Long> list = mergeAdapter.getItems();
        // header
        list.add(ListCoordinator.makeId(courseSection.targetHolder.adapterId, 0));
        list.add(ListCoordinator.makeId(headerAdapter.adapterId, 0));

        // 课程表
        titleSection.addTitle(list, "我的课程", "全部").ext(CLICK_HISTORY, null, 1, R.drawable.icon_enter);
        // Lesson rows follow the "我的课程" title, which opens the history screen through
        // CLICK_HISTORY.
        lessonBlock.addLessonIds(list);

        // 限时购买课程
        if (openClassSection.isOnSale()) {
            // The sale block shows only while isOnSale is true, preceded by a divider.
            list.add(headerAdapter.itemId(0));
            openClassSection.collectTimeIds(list);
        }

        // focus pager
        if (focusList != null && focusList.size() > 0) {
            list.add(ListCoordinator.makeId(headerAdapter.adapterId, 0));
            titleSection.addTitle(list, "为你推荐", "还不够？猛戳这").ext(CLICK_RECOMMEND, null, 1, R.drawable.icon_enter);
            // Focus block: divider, "为你推荐" title wired to CLICK_RECOMMEND, then the pager rows.
            focusSection.load(list, focusList, true, null);
        }
        // albums
        if (albums != null && albums.size() > 0) {
            // The whole album grid is one row; fillAlbums adds its id and copies the albums.
            albumSection.fillAlbums(list, albums);
        }
        // sections append
        if (sections != null && sections.size() > 0) {
            list.add(ListCoordinator.makeId(headerAdapter.adapterId, 0));
            // sectionAdapter adds each section's own title and divider rows through titleSection
            // and headerAdapter.
            sectionAdapter.buildSections(list, sections, titleSection, headerAdapter);
        }
        // footer
        list.add(ListCoordinator.makeId(courseSection.footHolder.adapterId, 0));

        // Notified only after the full id list is built.
        mergeAdapter.notifyDataSetChanged();
    }

    private void saveCache() {
        PropertyCache cache = new PropertyCache(AppCore.getContext(), "RecommendPage", true);
        // Empty or null lists are not written, so such a reply leaves that key unwritten; the
        // timestamp is renewed regardless.
        if (albums != null && albums.size() > 0)
            cache.put(ALBUM_LIST_KEY, albums);
        if (focusList != null && focusList.size() > 0)
            cache.put(FOCUS_LIST_KEY, focusList);
        if (sections != null && sections.size() > 0)
            cache.put(SECTION_LIST_KEY, sections);
        lastRequestTime = System.currentTimeMillis();
        cache.put("last_request_time", lastRequestTime);
        cache.save();
    }

    @Override
    public boolean onResponse(String tag, ResponseData data) {
        hideLoading();
        switch (data.requestId) {
            case REQ_LESSON_LIST: {
                // The lesson rows are saved into lessonBlock and then rebuilt into the id list.
                lessonBlock.saveLessons(data.getList(LessonBean.class, "res", "lessonList"));
                rebuildAdapter();
                break;
            }
            case REQ_RECOMMEND: {
                RecommendBean bean = data.getObject(RecommendBean.class, "res");
                // All three lists are replaced with the reply; no rebuild happens here, only in
                // the reply or error handler of the request loadMoreSection starts.
                albums = bean.albums;
                focusList = bean.focus;
                sections = bean.sections;
                listView.setVisibility(View.VISIBLE);
                listView.onRefreshComplete();
                loadMoreSection();
                // Runs before the more-section reply, so the saved sections are the server's
                // alone, without the local section.
                saveCache();
                break;
            }
            case REQ_MORE_SECTION: {
                ArrayList<LessonBean> lessons = data.getList(LessonBean.class, "res", "list");
                // An empty or null reply keeps the current local section.
                if (lessons != null && lessons.size() > 0) {
                    if (sections == null) {
                        sections = new ArrayList<RecommendBean.Section>(1);
                    }
                    if (localSection != null) {
                        // Removal by equality is a no-op when sections no longer holds it, e.g.
                        // after a REQ_RECOMMEND reply replaced the list.
                        sections.remove(localSection);
                    }
                    RecommendBean.Section section = new RecommendBean.Section();
                    section.lessons = lessons;
                    // Category -1 lets loadCachedData recognise this section as the last cached
                    // one.
                    section.category = -1;
                    localSection = section;
                    sections.add(section);
                }
                rebuildAdapter();
                saveCache();
                break;
            }
            case REQ_GOODS_INFO: {
                ArrayList<GoodsListBean> goodses = data.getList(GoodsListBean.class, "res", "goodsList");
                ArrayList<ClassInfoBean> classes = data.getList(ClassInfoBean.class, "res", "openCourseList");
                // The first goods entry wins; otherwise the first open course; with neither the
                // bean is unchanged but the page is still rebuilt.
                if (goodses != null && goodses.size() != 0) {
                    openClassSection.setBean(goodses.get(0));
                } else {
                    if (classes != null && classes.size() != 0) {
                        openClassSection.setBean(classes.get(0));
                    }
                }

                rebuildAdapter();
                break;
            }
            default:
                break;
        }
        // Returns true for every request id, handled or not.
        return true;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> arg0) {
        // Forces the recommend fetch past the expiry check and reloads goods; the lesson list is
        // not requested here.
        requestRecommend(true);
        requestGoodsInfo();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> arg0) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mTvMore:
                TitleBean tb = (TitleBean) v.getTag();
                // A negative clickId marks a title with no click action.
                if (tb.clickId < 0) {
                    return;
                }
                switch (tb.clickId) {
                    case CLICK_HISTORY:
                        Analytics.onEvent(PAGE_NAME, "往期记录");
                        new ActivityLauncher(v.getContext(), SentenceAct.class, 8100).start();
                        break;
                    case CLICK_RECOMMEND:
                        Analytics.onEvent(PAGE_NAME, "还不够，猛戳这儿");
                        new ActivityLauncher(v.getContext(), SentenceAct.class, 2800).
                                put("type", 0).start();
                        break;
                    case CLICK_SECTION_MORE:
                        // For this case tb.obj holds the section, whose category and name become
                        // the "id" and "title" extras.
                        RecommendBean.Section section = (RecommendBean.Section) tb.obj;
                        new ActivityLauncher(v.getContext(), SentenceAct.class, 2800).
                                put("type", 1).
                                put("id", section.category).put("title", section.name).start();
                        Analytics.onEvent("tj_recommend_section", "更多");
                        break;
                    case CLICK_CHANGE_BATCH:
                        Analytics.onEvent(PAGE_NAME, "换一批");
                        // Each change-batch click raises moreRequestCount, so the "times" sent
                        // keeps growing until REQ_CLEAR_PAGE resets it.
                        loadMoreSection();
                        break;
                }
        }
    }
}
