/*
 * Shows the user's lesson list in one of two modes, in-progress or completed, chosen by the
 * KEY_IS_END argument. onCreateView builds the page once, restores the stored request and success
 * times, and calls loadLessons, which sends a request only when shouldRequest's throttle allows
 * it. A successful response goes to onLessonsLoaded, which writes the lessons into MyLessonCache
 * inside a database transaction, bumps MyLessonCache.updateTime and rebuilds the visible list from
 * the cache. onResume rebuilds the list again whenever that stamp has moved. setViewState switches
 * between the list, an empty view and a network-error view, and the last two are inflated the
 * first time they are needed.
 */
package com.telnevia.talk.home;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import app.frame.Closeables.ViewHelper;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.database.DbManager;
import app.database.RemoteDb;
import app.frame.ActivityHost.ActivityLauncher;
import app.frame.Analytics;
import app.frame.ClickGuard;

import com.dashe.tallkk.R;
import com.telnevia.talk.activity.SentenceAct;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.lesson.LessonBean;
import com.telnevia.talk.cache.store.MyLessonCache;
import com.telnevia.talk.core.LessonManager;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.net.TimeUtil;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.telnevia.talk.view.AnimTextView;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.view.RecycleImageView;

import java.util.ArrayList;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 我的课程列表
 */
public class LessonListFragment extends BaseTitleFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener, ParamKeys,
        RequestBuilder.RequestListener2, ApiCallback {

    /** 已完成课程列表 */
    public static final int REQ_COMPLETED_LESSONS = 8100;
    /**
     * Request id for the lesson list; onResponse and onRequestError switch on it to route the
     * result.
     */
    private static final int REQ_LESSON_LIST = 0x2008;
    /**
     * Analytics page tags; onCreateView copies one of them into trackPage according to the mode.
     */
    private static final String TAG_MY_LESSON_LIST = "tj_mylessonlist";
    private static final String TAG_MY_END_LESSON_LIST = "tj_myendlessonlist";

    /** 保存请求时间的存储名 */
    private static final String TAG_HOME_LESSON = "home_lesson";
    /**
     * Argument key that selects completed mode; the right title button also puts true under this
     * key when it opens the completed page.
     */
    private static final String KEY_IS_END = "k_is_end";
    private Context context;
    private ListView lessonListView;
    /**
     * Screen density, used to turn dp sizes into pixels.
     */
    private float density;
    /** 我的课程列表 */
    private ArrayList<LessonBean> lessons = new ArrayList<LessonBean>();
    private View networkErrorView;
    private LinearLayout emptyView;
    private View addButton;
    /**
     * The adapter reads the lessons field directly, so replacing that field and then calling
     * notifyDataSetChanged is enough to refresh the rows.
     */
    private LessonAdapter adapter;
    private DisplayImageOptions coverOptions;
    /** 上次请求成功时间 */
    private int lastOkTime = 0;
    /** 上次请求的时间 */
    private int lastReqTime = 0;
    /** 最近一次加载课程列表的时间戳 */
    private long lastLoadedStamp = -1;
    /** 控制按钮快速点击 */
    private ClickGuard clickGuard;
    /**
     * True when the page lists finished lessons (rate >= 1) and false when it lists unfinished
     * ones.
     */
    private boolean completedMode;
    private String trackPage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView is kept across calls, so all setup and the first load run only the first time;
        // later calls return the existing view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.page_home_lesson, container,
                    false);
            Bundle args = getArguments();
            // Without arguments completedMode stays false, which gives the in-progress list.
            if (args != null) {
                completedMode = args.getBoolean(KEY_IS_END, false);
            }
            // Completed mode passes null as the right title, so it has no "已完成" button.
            if (completedMode) {
                setTitles("返回", "已完成", null);
                setPageName("已完成课程页");
                trackPage = TAG_MY_END_LESSON_LIST;
            } else {
                setTitles("返回", "我的课程",
                        "已完成");
                setPageName("我的课程页");
                trackPage = TAG_MY_LESSON_LIST;
            }
            Analytics.onEvent(trackPage, "进入");

            context = getContext();
            clickGuard = new ClickGuard();
            density = context.getResources().getDisplayMetrics().density;

            // The radius is 5 dp in pixels, for example 10 px at density 2.0. It goes into the
            // first two corner slots, and the last two get 0.
            int radius = (int) (5 * density);
            coverOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_lesson_normal_round,
                    R.drawable.bg_lesson_normal_round, R.drawable.bg_lesson_normal_round, radius, radius, 0, 0);

            // Stored times come back from this store, so the request throttle still applies after
            // the page is recreated.
            RemoteDb.RemoteMapStore map = new RemoteDb.RemoteMapStore(TAG_HOME_LESSON);
            lastReqTime = map.getInt("lastreq");
            lastOkTime = map.getInt("lastok");

            lessonListView = (ListView) findView(R.id.mLvLesson);
            addButton = findView(R.id.mIvAdd);
            // The adapter must exist before loadLessons, because shouldRequest reads
            // adapter.getCount().
            adapter = new LessonAdapter();
            lessonListView.setAdapter(adapter);
            lessonListView.setOnItemClickListener(this);

            // Silent mode skips the one-day limit but still obeys the short 30 s or 3 s window.
            loadLessons(true);
        }
        return rootView;
    }

    /**
     * Sends the lesson-list request only if shouldRequest approves it; the result comes back
     * through onResponse or onRequestError.
     */
    private void loadLessons(boolean silent) {
        if (shouldRequest(silent)) {
            new RequestBuilder().setRequestId(REQ_LESSON_LIST).setListener(this).setUrl(ApiUrls.getUserLessonUrl).send(this);
        }
    }

    /**
     * 是否需要发送请求
     *
     * @param silent
     *            为 true 时不受一天请求间隔的限制
     */
    private boolean shouldRequest(boolean silent) {
        // Two windows apply in turn. Example: with lastReqTime 1000 and now 1020, a non-empty list
        // uses win 30 and is blocked (1020 < 1030). An empty list uses win 3 and passes. Then,
        // when silent is false and lastOkTime is 900, the request is still blocked, because 1020 <
        // 900 + 86400.
        boolean result = false;
        int reqTime = lastReqTime;
        int now = TimeUtil.currentTime();
        int win = 30; // 三十秒内有请求后不再请求
        int win2 = 24 * 3600; // 一天内有请求后不再请求
        if (adapter.getCount() == 0) { // 空数据时缩短间隔
            win = 3;
        }
        if (now >= reqTime + win) {
            int okTime = lastOkTime;
            if (silent || now >= okTime + win2) {
                // The request time is stored before the request is sent. onClick's retry compares
                // it before and after the call to learn whether a request actually went out.
                lastReqTime = now;
                RemoteDb.RemoteValues.putInt(TAG_HOME_LESSON, "lastreq", lastReqTime);
                // The loading indicator shows only if no load has ever succeeded; otherwise the
                // refresh runs quietly behind the existing list.
                if (lastOkTime == 0) {
                    showLoading(true);
                }
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean onResponse(String tag, ResponseData response) {
        // The loading indicator is hidden on the success path and on the error path alike.
        hideLoading();
        switch (response.requestId) {
            case REQ_LESSON_LIST:
                // Reads the list found under res, then lessonList, in the response.
                onLessonsLoaded(response.getList(LessonBean.class, "res", "lessonList"));
                break;
        }
        return false;
    }

    @Override
    public void onRequestError(int tagId, int errorCode, String message, Throwable error) {
        hideLoading();
        switch (tagId) {
            case REQ_LESSON_LIST:
                // A failure shows a message only when nothing is on screen; if lessons are already
                // listed, the error passes silently.
                if (lessons.isEmpty()) {
                    // With no successful load yet, this shows the network-error view; otherwise it
                    // shows the empty view.
                    updateEmptyState();

                    showToast(ResponseData.errorMessage(errorCode, message, "请检查网络，同步课程失败"));
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from the cache only when MyLessonCache.updateTime has changed since this page last
        // read it, e.g. after onLessonsLoaded on any instance.
        if (lastLoadedStamp != MyLessonCache.updateTime) {
            refreshLessonsFromCache();
            updateEmptyState();
        }
    }

    /**
     * A non-null list replaces the field. Null clears the current list in place.
     */
    private void showLessons(ArrayList<LessonBean> lessons) {
        if (lessons != null) {
            this.lessons = lessons;
        } else {
            this.lessons.clear();
        }
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    /**
     * 成功获取数据
     */
    public void onLessonsLoaded(ArrayList<LessonBean> lessons) {
        // The success time is saved even for an empty result, so later empty states show the empty
        // view instead of the network-error view.
        lastOkTime = TimeUtil.currentTime();
        RemoteDb.RemoteValues.putInt(TAG_HOME_LESSON, "lastok", lastOkTime);
        if (lessons != null && lessons.size() > 0) {
            // A non-empty result shows the list right away; the rows are rebuilt from the cache
            // below.
            setViewState(0);

            // Both cache writes and the completion marks run inside one transaction.
            DbManager.beginTransaction();

            MyLessonCache.updateFromLocal(lessons);
            MyLessonCache.insertOrUpdateAll(lessons);

            // 更新完成状态
            for (LessonBean bean : lessons) {
                // rate is a fraction of progress, and a lesson counts as done at 1 or above.
                if (bean.rate >= 1) {
                    LessonManager.markLessonDone(bean.courseId, 2);
                }
            }
            DbManager.endTransaction();
            // The new stamp makes other pages' onResume reload from the cache.
            // refreshLessonsFromCache then saves the same stamp here, so this page does not reload
            // a second time.
            MyLessonCache.updateTime = System.currentTimeMillis();
            refreshLessonsFromCache(); // 更新课程列表
        } else {
            // An empty or null result tells the cache with null and shows the empty view, because
            // lastOkTime is now non-zero.
            MyLessonCache.updateFromLocal((ArrayList<LessonBean>) null);
            setViewState(1);
        }
    }

    /**
     * Every cached lesson lands in exactly one mode: rate < 1 goes to the in-progress list and
     * rate >= 1 to the completed list. For example, rate 0.99 stays in progress.
     */
    private void refreshLessonsFromCache() {
        ArrayList<LessonBean> lessons = MyLessonCache.getAllLessons();
        ArrayList<LessonBean> filteredLessons = new ArrayList<LessonBean>();
        for (LessonBean bean : lessons) {
            if (!completedMode && bean.rate < 1) {
                filteredLessons.add(bean);
            } else if (completedMode && bean.rate >= 1) {
                filteredLessons.add(bean);
            }
        }
        showLessons(filteredLessons);
        // 记录本次状态
        lastLoadedStamp = MyLessonCache.updateTime;
    }

    /**
     * 更新数据为空状态提示
     */
    private boolean updateEmptyState() {
        // Returns true when the list has rows. For an empty list it picks the view from
        // lastOkTime: 0 gives the network error (2), anything else gives the empty view (1).
        boolean result = false;
        if (adapter.getCount() == 0) {
            if (lastOkTime == 0) {
                setViewState(2);
            } else {
                setViewState(1);
            }
        } else {
            setViewState(0);
            result = true;
        }
        return result;
    }

    /**
     * 更新3种视图显示
     *
     * @param type
     *            0-正常 1-空数据 2-网络错误
     */
    public void setViewState(int type) {
        // The list shows only in state 0. The add button is always hidden in completed mode, and
        // in in-progress mode it is hidden only in the network-error state.
        lessonListView.setVisibility(type == 0 ? View.VISIBLE : View.GONE);
        if (!completedMode) {
            addButton.setVisibility(type == 2 ? View.GONE : View.VISIBLE);
        } else {
            addButton.setVisibility(View.GONE);
        }
        toggleEmptyView(type);
        toggleNetworkError(type);
    }

    /**
     * The empty view is inflated once and added at child index 0 of the root, so it is drawn
     * beneath the other children; later calls only change its visibility.
     */
    private void toggleEmptyView(int type) {
        if (type == 1) { // 空数据
            // The lessonListView check keeps this from running before onCreateView has built the
            // page.
            if (lessonListView != null) {
                if (emptyView == null) {
                    emptyView = (LinearLayout) LayoutInflater.from(context).inflate(
                            R.layout.frag_null, (ViewGroup) rootView, false);

                    ((ViewGroup) rootView).addView(emptyView, 0);
                    TextView nullView = (TextView) emptyView.findViewById(R.id.mTvNull);
                    RecycleImageView imgView = (RecycleImageView) emptyView.findViewById(R.id.mIvNull);

                    nullView.setText(completedMode ? "暂无已完成课程" : "暂无课程，点击“+”发现更多");
                    imgView.init(R.drawable.icon_main_lesson, null);
                }
                emptyView.setVisibility(View.VISIBLE);
            }
        } else if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * The error view is inflated once and appended as the root's last child, so it is drawn on
     * top; its mRlNetError area sends clicks to onClick for a retry.
     */
    public void toggleNetworkError(int type) {
        if (type == 2) { // 网络错误
            if (lessonListView != null) {
                if (networkErrorView == null) {
                    networkErrorView = View.inflate(rootView.getContext(),
                            R.layout.common_network_error, null);
                    ((ViewGroup) rootView).addView(networkErrorView);
                    ViewHelper.setClickListener(networkErrorView, R.id.mRlNetError, this);
                }
                networkErrorView.setVisibility(View.VISIBLE);
            }
        } else if (networkErrorView != null) {
            networkErrorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Analytics.onEvent(trackPage, "课程卡片");
        // The adapter's getItem returns null for an out-of-range position, and the instanceof
        // check then skips the launch.
        Object obj = parent.getItemAtPosition(position);
        if (obj != null && obj instanceof LessonBean) {
            new ActivityLauncher(context, SentenceAct.class, 2000).put(
                    "lessonId", ((LessonBean) obj).id()).start();
        }
    }

    @Override
    public void onClick(View v) {
        // clickGuard drops rapid repeat clicks for every case below, including back.
        if (!clickGuard.isFastClick()) {
            switch (v.getId()) {
                case R.id.left:
                    Analytics.onEvent(trackPage, "返回");
                    close(true);
                    break;
                case R.id.mIvAdd:
                    Analytics.onEvent(trackPage, "课程添加");
                    new ActivityLauncher(context, SentenceAct.class, 2800).put("type", 0).start();
                    break;
                case R.id.mTvStart:
                    // mTvStart shows only on row 0 in in-progress mode, so index 0 is the top
                    // lesson that the button belongs to.
                    LessonBean bean = lessons.get(0);
                    if (bean != null) {
                        new ActivityLauncher(context, SentenceAct.class, 2000).put(
                                "lessonId", bean.id()).start();
                    }
                    Analytics.onEvent(trackPage, "置顶课程开始");
                    break;
                case R.id.right:
                    Analytics.onEvent(TAG_MY_LESSON_LIST, "已完成");
                    // In completed mode this logs the event but opens nothing.
                    if (!completedMode) {
                        Analytics.onEvent(trackPage, "已完成按钮");
                        new ActivityLauncher(context, SentenceAct.class, REQ_COMPLETED_LESSONS)
                                .put(KEY_IS_END, true).start();
                    }
                    break;
                case R.id.mRlNetError:
                    if (!NetUtil.checkNet(context)) {
                        showToast("请检查你的网络");
                    } else {
                        if (networkErrorView != null) {
                            // shouldRequest changes lastReqTime only when it sends a request. An
                            // unchanged value means the throttle blocked the retry, for example
                            // within 30 s of the last request, so the loading indicator just shown
                            // is removed and the error view stays.
                            int prevReqTime = lastReqTime;
                            showLoading(false);
                            loadLessons(false);
                            if (lastReqTime != prevReqTime) {
                                networkErrorView.setVisibility(View.GONE);
                            } else {
                                hideLoading();
                            }
                        }
                    }
                    break;
                default:
                    super.onClick(v);
                    break;
            }
        }
    }

    /** 我的课程列表适配器 */
    private class LessonAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return lessons.size();
        }

        @Override
        public long getItemId(int position) {
            // Ids are the position plus 1000, so they follow the row and not the lesson.
            return position + 1000;
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions return null instead of throwing.
            return position >= 0 && position < lessons.size() ? lessons.get(position) : null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LessonItemHolder holder;
            // Recycled rows reuse the holder stored in the view's tag; only new views are inflated
            // and bound to a fresh holder.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.item_lesson_listview, null);
                holder = new LessonItemHolder();
                holder.bindViews(convertView);
                convertView.setTag(holder);
            } else {
                holder = (LessonItemHolder) convertView.getTag();
            }

            // The bounds check skips binding when the position is outside the current list.
            if (position >= 0 && position < lessons.size()) {
                holder.bind(position);
            }
            return convertView;
        }
    }

    /** 课程视图持有者 */
    private class LessonItemHolder {
        RecycleImageView coverImage;
        ImageView bgImage;
        TextView titleText; // 中文标题
        TextView titleEnText; // 英文标题
        AnimTextView goButton; // 去上课
        TextView startButton; // 开始按钮
        TextView percentText; // 进度
        LessonBean bean;
        /**
         * -1 means not read yet; bind reads the dimension values once per holder.
         */
        float goTextSize = -1;
        float finishTextSize = -1;
        float specialTextSize = -1;
        /**
         * Remember the course and percent last shown by this holder on row 0, so a change to the
         * same course can be animated.
         */
        int lastRate = 0;
        String lastCourseId = null;

        private void bindViews(View convertView) {
            coverImage = (RecycleImageView) convertView.findViewById(R.id.iv_lesson_bg);
            bgImage = (ImageView) convertView.findViewById(R.id.mIvBg);
            titleText = (TextView) convertView.findViewById(R.id.tv_lesson_title);
            titleEnText = (TextView) convertView.findViewById(R.id.tv_lesson_en);
            goButton = (AnimTextView) convertView.findViewById(R.id.mTvGo);
            startButton = (TextView) convertView.findViewById(R.id.mTvStart);
            percentText = (TextView) convertView.findViewById(R.id.mTvPercent);
        }

        private void bind(int position) {
            bean = lessons.get(position);
            String titleTxt = bean.courseName;
            String titleEn = bean.courseNameEn;
            String coverPic = bean.coursePic;
            // Progress in whole percent, truncated: rate 0.456 gives 45.
            int rate = (int) (100 * bean.rate);

            if (goTextSize < 0) {
                goTextSize = goButton.getResources().getDimension(R.dimen.ws_mylesson_go);
                finishTextSize = goButton.getResources().getDimension(
                        R.dimen.ws_mylesson_finish);
                specialTextSize = goButton.getResources().getDimension(
                        R.dimen.ws_mylesson_special);
            }

            // Recycled rows can come from either position, so both the shown and hidden states are
            // set explicitly here, including clearing the click listener.
            if (!completedMode) {
                if (position == 0) {
                    startButton.setVisibility(View.VISIBLE);
                    bgImage.setVisibility(View.VISIBLE);
                    startButton.setOnClickListener(LessonListFragment.this);
                } else {
                    startButton.setVisibility(View.GONE);
                    bgImage.setVisibility(View.GONE);
                    startButton.setOnClickListener(null);
                }
            } else {
                startButton.setVisibility(View.GONE);
            }

            // Unfinished lessons show their percent in the go text size; a percent of 100 or more
            // shows "完成" in the finish size and hides the percent label.
            if (rate < 100) { // 未完成
                if (position == 0) { // 置顶课程
                    // The text animates only when the same course is still on top with a new
                    // percent, for example from "40" to "55". A first bind or a different course
                    // shows the value directly.
                    if (lastCourseId != null && lastCourseId.equals(bean.courseId)
                            && lastRate != rate) {
                        goButton.animateText(lastRate + "", rate + "");
                    } else {
                        goButton.showText(rate + "", false);
                    }
                    lastCourseId = bean.courseId;
                    lastRate = rate;
                } else {
                    goButton.showText(rate + "", false);
                }
                percentText.setVisibility(View.VISIBLE);
                goButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, goTextSize);
            } else { // 已完成
                percentText.setVisibility(View.GONE);
                goButton.showText("完成", false);
                goButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, finishTextSize);
            }
            // 绑定数据
            titleText.setText(titleTxt);
            titleEnText.setText(titleEn);
            coverImage.init(coverPic, coverOptions);
        }
    }
}
