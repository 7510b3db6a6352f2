/*
 * Runs the half-screen live classroom: a 16:9 PDF area on top, whose overlay and download progress
 * follow the ClassMsg download state, and a four-page ViewPager below for class intro, teacher,
 * recommendations or timetable, and chat. refreshUi reads the hosting OpenClassAct's ClassMsg,
 * resets cached tab data, rebuilds the list adapters and picks the opening page. onPageSelected
 * requests each tab's data only while its cached field is empty, and onResponse or onRequestError
 * bind the results into the page views. Course-core signals arrive through handleMessage to update
 * mic, voice, online count and chat permissions. onEvent handles the delayed panel hide, chat
 * sends and purchase-status broadcasts.
 */
package com.telnevia.talk.openclass;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.activity.OpenClassAct;
import com.telnevia.talk.activity.SentenceAct;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.openclass.ClassDescBean;
import com.telnevia.talk.bean.openclass.ClassInfoBean;
import com.telnevia.talk.bean.openclass.ClassMsg;
import com.telnevia.talk.bean.openclass.GoodsListBean;
import com.telnevia.talk.bean.openclass.OpenClassTeaInfo;
import com.telnevia.talk.bean.openclass.TimeTableBean;
import com.telnevia.talk.cache.store.UserKeys;
import com.telnevia.talk.chat.adapter.PublicMsgAdapter;
import com.telnevia.talk.home.SingleViewAdapter;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.net.TimeUtil;
import com.telnevia.talk.util.AnimationHelper;
import com.telnevia.talk.util.DialogHelper;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.telnevia.talk.view.CheckOverSizeTextView;
import com.telnevia.talk.view.CommentInputView;
import com.telnevia.talkcore.core.CourseCore;
import com.telnevia.talkcore.core.PdfPagerAdapter;
import com.telnevia.talkcore.draw.ProtocolConstants;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.view.RecycleImageView;
import app.adapter.DividerAdapter;
import app.adapter.ListCoordinator;
import app.drawable.BarDrawable;
import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.ClickGuard;
import app.frame.Closeables.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * <p>
 * 直播教室：PDF 教材区域，以及简介、老师、推荐/课表、讨论四个标签页
 */
public class OpenClassFragment extends ActivityHost implements ViewPager.OnPageChangeListener, View.OnClickListener,
        View.OnTouchListener, AbsListView.OnScrollListener, ParamKeys, RequestBuilder.RequestListener2, ApiCallback,
        CheckOverSizeTextView.OnOverSizeListener, ProtocolConstants, Observer {

    /**
     * Page key passed to every Analytics.onEvent call here and to the list adapters, so all
     * tracking from this screen is grouped under one name.
     */
    private static final String TRACK_PAGE_NAME = "tj_openclass_half";

    /**
     * Taken from the CourseCore singleton in refreshUi; its state object is the source for mic,
     * speaking rights, online count and chat history.
     */
    private CourseCore courseCore;
    /**
     * Core-owned PDF pager; it is attached to rlPdf only when the download reaches 100, in
     * updateDownload.
     */
    private PdfPagerAdapter pdfViewer;
    /**
     * Width is set to the screen width and height to 9/16 of it in initLayout.
     */
    private ViewGroup rlPdf;

    /**
     * PDF 上层浮层（在线人数、声音、举手等图标）是否显示
     */
    private boolean panelOpen = true;

    //课程老师信息：handsUp：举手，teacherPhoto：老师照片
    private ImageView ivHandsUp, ivTeaVoice, ivTeaPhoto, ivBack;
    private ImageView ivVideo;

    /**
     * Progress view inflated from downStub on the first progress value 0; it and the three views
     * below stay null until then, so later branches check for null.
     */
    private ViewGroup downHintView;
    private ViewStub downStub;
    private SeekBar downSeekBar;
    TextView downPercentText;
    View downLayout;
    /**
     * Per-percent horizontal step for downLayout's scroll: with progress 40 and a step of 3 the
     * layout scrolls to x = -120.
     */
    int downWidth;

    /**
     * Created only on the first setChatVisible(true), so every other use checks it for null.
     */
    private CommentInputView chatInputView;

    private ViewPager viewPager;
    /**
     * These three arrays are indexed by ViewPager position 0..3, and the pager's page count is
     * pageViews.length.
     */
    private View[] pageViews = new View[4];
    private TextView[] tabTexts = new TextView[4];
    private View[] tabLines = new View[4];

    /**
     * Starts at 0 to match the tab that initViews marks selected by hand.
     */
    private int currentPage;
    private ClassPagerAdapter pagerAdapter;

    /**
     * Checked at the top of onClick, so a second tap within its window is dropped before any
     * action runs.
     */
    private ClickGuard clickGuard = new ClickGuard();

    //聊天
    private PublicMsgAdapter chatAdapter;
    private ListView lvChat;
    private ImageView ivToTop;
    /**
     * Also used as lvChat's empty view, so it shows only while the chat list has no rows.
     */
    public TextView tvChatStop;

    //付款条
    public LinearLayout llPay;
    /**
     * rlPay is shown for unbought course entries by updateStatus; llPay is shown only through
     * showPayBar.
     */
    private RelativeLayout rlPay;

    /**
     * Request ids are offsets from this base so onResponse and onRequestError can switch on them.
     */
    public static final int REQ_BASE = 7500;

    private static final int REQ_COURSE_INFO = REQ_BASE + 1;                //获取课程详细
    private static final int REQ_TEACHER_INFO = REQ_BASE + 2;                //获取老师详细
    private static final int REQ_RECOMMEND_COURSES = REQ_BASE + 3;            //获取推荐课程
    private static final int REQ_TIME_TABLE = REQ_BASE + 4;                    //获取课表

    // 相关界面

    private ListView lvRecommend, lvDesc;
    /**
     * Divider rows shared by both list coordinators; the rows of each list refer to its bars
     * through itemId(0) and itemId(1).
     */
    private DividerAdapter headerAdapter;
    /**
     * Each coordinator merges several adapters into one list; descListAdapter backs lvDesc on page
     * 1 and recommListAdapter backs lvRecommend on page 2.
     */
    private ListCoordinator recommListAdapter, descListAdapter;

    /**
     * Wraps teaHeadView so the teacher header can be the first row of lvDesc.
     */
    private SingleViewAdapter teaHeadAdapter;
    private View teaHeadView;
    private ImageView ivShowMore;
    public TextView tvTeaName, tvClassRecomm;
    private View lineView;
    private RecycleImageView ivTeaAvatar;
    private CheckOverSizeTextView teaDescText;
    /**
     * Renders the teacher's other courses below the header on page 1.
     */
    private HomeClassAdapter descAdapter;

    /**
     * recommGoodsAdapter and recommAdapter are created only for course entries, and
     * timeTableAdapter only for lesson entries, in setupLists.
     */
    private RecommendAdapter recommGoodsAdapter;
    private HomeClassAdapter recommAdapter;
    private TimeTableAdapter2 timeTableAdapter;

    //课表
    private ArrayList<TimeTableBean> timeTableList;
    //推荐课程列表
    private ArrayList<ClassInfoBean> recommClassList;
    //推荐教材列表
    private ArrayList<GoodsListBean> goodsList;
    //老师简介
    private OpenClassTeaInfo teaInfo;
    //老师课程
    private ArrayList<ClassInfoBean> classList;

    //课程描述信息
    private ClassDescBean classDesc;

    //课程图片的圆角选项
    private DisplayImageOptions bgClassRound, bgLessonSmall;
    //老师头像选项
    private DisplayImageOptions teaOnlineIcon;

    public static final int ONE_HOUR_MILLIS = 60 * 60 * 1000;
    /**
     * Mic states compared in setMicState: 0 idle, 1 queued after raising a hand, 2 speaking on the
     * mic.
     */
    public static final int MIC_STATE_IDLE = 0;
    public static final int MIC_STATE_QUEUE = 1;
    public static final int MIC_STATE_ON_MIC = 2;
    /**
     * Delay for message 0 with arg1 2, which onEvent handles by hiding the PDF overlay; each
     * showing of the panel restarts it.
     */
    public static final int DELAY_HIDE_MILLIS = 5000;

    //退出提示
    public static final int REQ_EXIT_DIALOG = 7506;
    public static final int EVT_SHOW_MORE_DESC = 7508;
    //根据老师简介是否超出决定展开按钮的显示
    public static final int EVT_SHOW_MORE_TEACHER = 7509;
    //打开句子页
    public static final int EVT_OPEN_SENTENCE = 7510;


    /** 进入直播教室的来源：0 课程，1 课时 */
    public static final int ENTER_TYPE_COURSE = 0;
    public static final int ENTER_TYPE_LESSON = 1;
    /**
     * Overwritten from classMsg.mEnterType in refreshUi; requests send it plus one as courseType,
     * so a course sends 1 and a lesson 2.
     */
    private int enterType = ENTER_TYPE_COURSE;

    /**
     * 课程介绍区域
     */
    //课程名称
    public TextView tvClassName;
    //课程描述
    public TextView tvClassDesc;
    //人群分析
    public TextView tvClassPerson;
    //课程安排
    public TextView tvClassPlan;
    //课程容器
    private LinearLayout llClassDesc;

    //发送按钮
    public TextView tvSent;
    //购买课程
    private static final int REQ_BUY_COURSE = REQ_BASE + 6;

    /**
     * 界面根据课程状态(未开始，开始，结束)和学生是否已购买显示不同浮层；
     * 已购买的课程可以聊天，未购买的课程显示购买浮层
     */
    private ClassMsg classMsg;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only once; later calls return the same rootView, so views and adapters
        // are not rebuilt. initViews must run before initLayout because initLayout ends in
        // refreshUi, which uses the found views.
        if (rootView == null) {
            Analytics.onEvent(TRACK_PAGE_NAME, "进入");
            rootView = inflater.inflate(R.layout.frag_openclass, null);
            initViews();
            initLayout();
        }
        return rootView;
    }

    private void initViews() {
        // rootView is replaced by the mRoot view found in the inflated layout; later ViewHelper
        // lookups and the chat input's parent use this view.
        rootView = findView(R.id.mRoot);
        rlPdf = (ViewGroup) findView(R.id.mRlPdf);

        ivHandsUp = (ImageView) findView(R.id.mIvHandsUp);
        ivTeaVoice = (ImageView) findView(R.id.mIvTeaVoice);
        ivTeaPhoto = (ImageView) findView(R.id.mIvTeaPhoto);
        ivBack = (ImageView) findView(R.id.mIvBack);
        downStub = (ViewStub) findView(R.id.mVsbDown);
        viewPager = (ViewPager) findView(R.id.mVp);

        rlPay = (RelativeLayout) findView(R.id.mRlPay);
        llPay = (LinearLayout) findView(R.id.mLlPay);
        ivVideo = (ImageView) findView(R.id.mIvVideo);


        tabTexts[0] = (TextView) findView(R.id.mTvTab1);
        tabTexts[1] = (TextView) findView(R.id.mTvTab2);
        tabTexts[2] = (TextView) findView(R.id.mTvTab3);
        tabTexts[3] = (TextView) findView(R.id.mTvTab4);
        tabLines[0] = findView(R.id.mLine1);
        tabLines[1] = findView(R.id.mLine2);
        tabLines[2] = findView(R.id.mLine3);
        tabLines[3] = findView(R.id.mLine4);

        // The page views must exist before the adapter is set, since instantiateItem hands out
        // pageViews entries directly.
        findPageViews();
        // The first tab is marked by hand because setAdapter does not call onPageSelected for the
        // initial page.
        tabTexts[0].setSelected(true);
        tabLines[0].setSelected(true);
        pagerAdapter = new ClassPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
    }

    private void findPageViews() {
        // Pages 1 and 2 inflate the same layout, so each has its own mLv and mTvRecommNull, found
        // through its own page view.
        pageViews[0] = View.inflate(rootView.getContext(), R.layout.page_class_desc, null);
        pageViews[1] = View.inflate(rootView.getContext(), R.layout.page_class_common, null);
        pageViews[2] = View.inflate(rootView.getContext(), R.layout.page_class_common, null);
        pageViews[3] = View.inflate(rootView.getContext(), R.layout.page_class_chat, null);
        // The teacher header is a separate layout that becomes the first row of lvDesc rather than
        // part of a page.
        teaHeadView = View.inflate(rootView.getContext(), R.layout.head_class_tea, null);

        tvClassName = (TextView) pageViews[0].findViewById(R.id.mTvClassName);
        tvClassDesc = (TextView) pageViews[0].findViewById(R.id.mTvClassDesc);
        tvClassPerson = (TextView) pageViews[0].findViewById(R.id.mTvClassPerson);
        tvClassPlan = (TextView) pageViews[0].findViewById(R.id.mTvClassPlan);
        llClassDesc = (LinearLayout) pageViews[0].findViewById(R.id.mLlClassDesc);

        lvDesc = (ListView) pageViews[1].findViewById(R.id.mLv);

        ivShowMore = (ImageView) teaHeadView.findViewById(R.id.mIvShowMore);
        ivTeaAvatar = (RecycleImageView) teaHeadView.findViewById(R.id.mRIvTeaPhoto);
        tvTeaName = (TextView) teaHeadView.findViewById(R.id.mTvTeaName);
        teaDescText = (CheckOverSizeTextView) teaHeadView.findViewById(R.id.mTvTeaDesc);
        tvClassRecomm = (TextView) teaHeadView.findViewById(R.id.mTvClassRecomm);
        lineView = teaHeadView.findViewById(R.id.line);

        lvRecommend = (ListView) pageViews[2].findViewById(R.id.mLv);

        //聊天
        lvChat = (ListView) pageViews[3].findViewById(R.id.mLv);
        ivToTop = (ImageView) pageViews[3].findViewById(R.id.mIvToTop);
        tvSent = (TextView) pageViews[3].findViewById(R.id.mTvSent);
        tvChatStop = (TextView) pageViews[3].findViewById(R.id.mTvChatStop);

    }

    int screenWidth;

    private void initLayout() {
        RelativeLayout.LayoutParams pdfLp = (RelativeLayout.LayoutParams) rlPdf.getLayoutParams();
         /* pdf区域宽度为屏幕宽度，高度按16:9计算 */
        screenWidth = AppHolder.screenWidth;
        pdfLp.width = screenWidth;
        pdfLp.height = screenWidth * 9 / 16;
        rlPdf.setLayoutParams(pdfLp);

        int radius = AppHolder.dpToPx(3.0F);

        bgClassRound = ImageLoaderHelper.buildOptions(R.drawable.bg_class_normal_round, R.drawable.bg_class_normal_round, R.drawable.bg_class_normal_round,
                radius, radius,
                0, 0);

        bgLessonSmall = ImageLoaderHelper.buildOptions(R.drawable.bg_lesson_normal_small, radius, radius, radius, radius);

        teaOnlineIcon = ImageLoaderHelper.buildOptions(R.drawable.icon_tea_online, R.drawable.icon_tea_online, R.drawable.icon_tea_online, 300);

        // Runs the first bind, so all lists and the opening page are set before onCreateView
        // returns.
        refreshUi();
    }

    /**
     * Resets tab data and pay and hint views, then rebinds everything from the activity's
     * ClassMsg. It can be called again to load another class. classDesc is reset here too.
     */
    public void refreshUi() {
        // Both coordinators are null on the first call, since setupLists has not run yet; on later
        // calls clearing them drops the previous class's rows.
        if (descListAdapter != null) {
            descListAdapter.clear();
            descListAdapter.notifyDataSetChanged();
        }
        if (recommListAdapter != null) {
            recommListAdapter.clear();
            recommListAdapter.notifyDataSetChanged();
        }

        if (rlPay != null) {
            rlPay.setVisibility(View.GONE);
        }
        if (llPay != null) {
            llPay.setVisibility(View.GONE);
        }

        ViewHelper.setVisibility(rootView, R.id.mTvPdfNull, View.GONE);        //无教材提示
        ViewHelper.setVisibility(rootView, R.id.mLlDownHint, View.GONE);        //提示pdf下载

        // Nulling the cached tab data makes onPageSelected's checks request fresh data for the new
        // class.
        goodsList = null;
        recommClassList = null;
        teaInfo = null;
        timeTableList = null;
        classDesc = null;
        lvDesc.setVisibility(View.GONE);
        lvRecommend.setVisibility(View.GONE);

        // The fragment must be hosted by OpenClassAct; the cast throws ClassCastException under
        // any other activity.
        classMsg = ((OpenClassAct) getActivity()).mCm;
        enterType = classMsg.mEnterType;

        ViewHelper.setText(rootView, R.id.mTvOnlineNum, "在线 " + classMsg.onlineNum + "人");

        courseCore = CourseCore.getInstance();
        pdfViewer = courseCore.pdfAdapter;

        // The third tab is relabelled per entry type, because setupLists fills that page with
        // either a timetable or recommendations.
        tabTexts[2].setText(enterType == ENTER_TYPE_LESSON ? "课表" : "推荐");
        ViewHelper.setText(rootView, R.id.mTvPDFName, classMsg.courseName);

        // Must follow reading enterType, because setupLists picks adapters by entry type.
        setupLists();

        // Starts the five-second auto-hide of the PDF overlay.
        sendMessage(0, 2, null, DELAY_HIDE_MILLIS);

        // Course entries load the intro and open page 0. Lesson entries open page 2; if that page
        // is already current, setCurrentItem fires no onPageSelected, so the timetable is
        // requested here instead.
        if (enterType == ENTER_TYPE_COURSE) {
            requestCourseInfo();
            viewPager.setCurrentItem(0);
        } else {
            //课时进入时显示课表
            if (viewPager.getCurrentItem() == 2) {
                requestTimeTable();
            }
            viewPager.setCurrentItem(2);

        }
        // Replays the download state already held in classMsg, so the overlay matches progress
        // reached before this view existed.
        updateDownload(classMsg.mDownPro);
        // The video icon is hidden when isVideo is 0 or the class has ended.
        ivVideo.setVisibility(classMsg.isVideo == 0 || classMsg.mClassIsEnd ? View.GONE : View.VISIBLE);
        updateStatus();
        updateVoice();
        ivTeaPhoto.setSelected(classMsg.mTeacherInClass);
    }

    public void updateStatus() {

        //已购买且已开始的课程提示开始时长
        if (!classMsg.mClassIsEnd && classMsg.mIsBuy) {
            // Elapsed seconds since start: TimeUtil.currentTime() is compared with startTimeL in
            // seconds. At 150 s elapsed min is 2; at 30 s min is 0 and is shown as 1.
            int lastSeconds = TimeUtil.currentTime() - (int) (classMsg.startTimeL / 1000);

            if (lastSeconds > 0) {
                int min = lastSeconds / 60;
                min = min <= 0 ? 1 : min;
                showToast("课程已开始" + min + "分钟");
            }
        }

        // Lesson entries never get the pay strip, even when unbought.
        if (!classMsg.mIsBuy && enterType != ENTER_TYPE_LESSON) {
            rlPay.setVisibility(View.VISIBLE);
            bindPayView();
        } else {
            rlPay.setVisibility(View.GONE);
            llPay.setVisibility(View.GONE);
        }

        // Bought classes get the input row whether started or not; only unbought classes get the
        // stop text as the chat list's empty view and lose the input row.
        if (System.currentTimeMillis() > classMsg.startTimeL && classMsg.mIsBuy) {
            lvChat.setEmptyView(null);
            tvChatStop.setVisibility(View.GONE);
            ViewHelper.setVisibility(pageViews[3], R.id.mLlBtn, View.VISIBLE);
        } else if (!classMsg.mIsBuy) {
            tvChatStop.setVisibility(View.VISIBLE);
            lvChat.setEmptyView(tvChatStop);
            tvChatStop.setText("购买课程后,可进行文字聊天");
            ViewHelper.setVisibility(pageViews[3], R.id.mLlBtn, View.GONE);
        } else {
            lvChat.setEmptyView(null);
            tvChatStop.setVisibility(View.GONE);
            ViewHelper.setVisibility(pageViews[3], R.id.mLlBtn, View.VISIBLE);
        }
    }

    /**
     * 绑定付款条：购买人数、价格，以及课程开始前或开始后的时间提示
     */
    private void bindPayView() {
        TextView tvPayCount = (TextView) rlPay.findViewById(R.id.mTvPayCount);
        TextView tvNewPrice = (TextView) rlPay.findViewById(R.id.mTvNewPrice);
        TextView tvOldPrice = (TextView) rlPay.findViewById(R.id.mTvOldPrice);
        // The class time and buy button live in llPay, while count and prices live in rlPay.
        TextView tvClassTime = (TextView) llPay.findViewById(R.id.mTvClassTime);
        TextView tvClassP = (TextView) llPay.findViewById(R.id.mTvPayC);

        tvPayCount.setText(classMsg.appointNum + "人已购买");
        tvNewPrice.setText("" + classMsg.price);
        Paint paint = tvOldPrice.getPaint();
        // setFlags replaces every paint flag with strike-through, so anti-aliasing is turned back
        // on in the next call.
        paint.setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        paint.setAntiAlias(true);//抗锯齿
        tvOldPrice.setText(" ¥" + classMsg.originalPrice + "元 ");

        long currentTime = System.currentTimeMillis();

        // A start of -1 counts as started with no minute count. Otherwise, 125000 ms after the
        // start gives 2 minutes; after endTimeL neither branch runs and the previous text stays.
        if (classMsg.startTimeL == -1 || (currentTime >= classMsg.startTimeL && currentTime <= classMsg.endTimeL)) {
            long offTime = currentTime - classMsg.startTimeL;
            long time = offTime / 1000 / 60;
            tvClassTime.setText(classMsg.startTimeL == -1 ? "课程已开始" : "课程已开始" + time + "分钟");
        } else if (currentTime <= classMsg.startTimeL) {
            tvClassTime.setText("课程还未开始");
        }

        tvClassP.setText("立即购买(" + classMsg.price + "元)");
    }

    public void showPayBar() {
        if (llPay != null) {
            llPay.setVisibility(View.VISIBLE);
            // onTouch returns true for every event, so touches on the bar do not reach the views
            // beneath it.
            llPay.setOnTouchListener(this);
        }
    }

    private void setupLists() {

        // Rebuilt on every refreshUi, so the chat list starts empty until scrollChatToBottom
        // copies the core history in.
        chatAdapter = new PublicMsgAdapter();
        lvChat.setAdapter(chatAdapter);
        lvChat.setOnScrollListener(this);


        recommListAdapter = new ListCoordinator();
        descListAdapter = new ListCoordinator();
        teaHeadAdapter = new SingleViewAdapter(teaHeadView);
        descAdapter = new HomeClassAdapter(this, TRACK_PAGE_NAME, true, false);

        headerAdapter = new DividerAdapter();

        // Coordinator rows are ids taken from the registered child adapters, so each adapter must
        // be added before its ids are put in the row list. Order here: teacher header, course
        // rows, divider bars.
        descListAdapter.addAdapter(teaHeadAdapter);
        descListAdapter.addAdapter(descAdapter);

        descListAdapter.addAdapter(headerAdapter);

        BarDrawable d = new BarDrawable.EdgeBarDrawable()
                .setBands(0xFFF2F2F2, 1, 1)
                .configure(0xFFCCCDCF, 22);
        // Later code picks these bars by index: itemId(0) for course and goods rows, itemId(1) for
        // timetable rows. The add order must be kept.
        headerAdapter.addItem(d);

        d = new BarDrawable.SideBarDrawable()
                .setEdges(0xFFFFFF, AppHolder.dpToPx(35.0F), 0)
                .configure(0xFFCCCDCF, 1);
        headerAdapter.addItem(d);

        // Dividers come from headerAdapter rows, so the list's own divider is turned off.
        lvDesc.setDivider(null);
        lvDesc.setAdapter(descListAdapter);

        // Course entries list goods rows before course rows; lesson entries list only timetable
        // rows.
        if (enterType == ENTER_TYPE_COURSE) {
            recommAdapter = new HomeClassAdapter(this, TRACK_PAGE_NAME, true, false);
            recommGoodsAdapter = new RecommendAdapter(this, TRACK_PAGE_NAME, false, false, false);

            recommListAdapter.addAdapter(recommGoodsAdapter);
            recommListAdapter.addAdapter(recommAdapter);

        } else {
            timeTableAdapter = new TimeTableAdapter2(this, TRACK_PAGE_NAME);

            recommListAdapter.addAdapter(timeTableAdapter);
        }

        // The same headerAdapter instance is registered in both coordinators so both lists can use
        // its two bars.
        recommListAdapter.addAdapter(headerAdapter);

        lvRecommend.setDivider(null);
        lvRecommend.setAdapter(recommListAdapter);
    }

    private ImageView ivLoading;
    private View loadingView;

    /**
     * Showing or hiding the loading animation
     *
     * @param show     true to show the loading view inside pageView
     * @param pageView the container for the loading view
     */
    private void showLoading(boolean show, ViewGroup pageView) {
        // One loading view is reused; setParent moves it into the given page, so at most one page
        // shows it. Hiding passes a null parent to detach it. The one-argument showLoading and
        // hideLoading used by the purchase flow are separate from this method.
        if (show) {
            if (loadingView == null) {
                loadingView = View.inflate(rootView.getContext(), R.layout.common_loading, null);
                ivLoading = (ImageView) loadingView.findViewById(R.id.mIvLoading);
            }
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            ViewHelper.setParent(loadingView, pageView, lp);
            AnimationHelper.start(ivLoading);
        } else {
            AnimationHelper.stop(ivLoading);
            ViewHelper.setParent(loadingView, null, null);
        }
    }


    /**
     * 把下载逻辑嵌入到刷新逻辑中，值域范围为：
     * -5, -1: 下载失败
     * -4: 显示下载提示
     * -3: 需流量下载
     * -2: 无文件
     * 0: 下载开始
     * 1 - 99: 下载进度 1 - 99
     * 100: 下载完毕
     *
     * @param progress 下载状态或进度
     */
    public void updateDownload(int progress) {
        // Every branch that shows the panel passes false for the settings row; only a click after
        // the download finishes shows that row.
        switch (progress) {
            case -5:
            case -1: {        //下载失败
                // A failure changes the hint's text and hides the progress view, so the hint is
                // the only download view left.
                setPanelVisible(true, false);

                ViewHelper.setVisibility(rootView, R.id.mLlDownHint, View.VISIBLE);        //提示pdf下载
                ViewHelper.setText(rootView, R.id.mTvDownHint, "下载失败，点击尝试重新下载");
                ViewHelper.setText(rootView, R.id.mTvDownCon, "重新下载");
                if (downHintView != null) {
                    downHintView.setVisibility(View.GONE);
                }
            }
            break;
            case -4: {
                // This case shows the hint without setting its text, so it keeps whatever the last
                // case wrote.
                if (downHintView != null) {
                    downHintView.setVisibility(View.GONE);
                }
                ViewHelper.setVisibility(rootView, R.id.mLlDownHint, View.VISIBLE);        //提示pdf下载
            }
            break;

            // Metered network: the hint asks the user before downloading, and its button text
            // changes to continue.
            case -3: {        //告诉用户需要针对当前网络做处理
                setPanelVisible(true, false);

                if (downHintView != null) {
                    downHintView.setVisibility(View.GONE);
                }

                ViewHelper.setText(rootView, R.id.mTvDownHint, "您当前未使用wifi网络，下载教材将产生网络流量");
                ViewHelper.setText(rootView, R.id.mTvDownCon, "继续下载");
                ViewHelper.setVisibility(rootView, R.id.mLlDownHint, View.VISIBLE);        //提示pdf下载
            }
            break;

            case -2: {      //无文件
                if (downHintView != null) {
                    downHintView.setVisibility(View.GONE);
                }
                // With no material the hint is made invisible, the no-material text is shown and
                // the overlay is hidden.
                ViewHelper.setVisibility(rootView, R.id.mLlDownHint, View.INVISIBLE);
                ViewHelper.setVisibility(rootView, R.id.mTvPdfNull, View.VISIBLE);        //无教材提示
                setPanelVisible(false, false);
                break;
            }

            case 0: {       //下载开启
                setPanelVisible(true, false);

                // A ViewStub can be inflated only once, since it leaves the hierarchy, so the stub
                // is inflated and its children looked up on the first start only.
                if (downHintView == null) {
                    downHintView = (ViewGroup) downStub.inflate();
                    downSeekBar = (SeekBar) downHintView.findViewById(R.id.mSbar);
                    downSeekBar.setEnabled(false);

                    downPercentText = (TextView) downHintView.findViewById(R.id.mTvDown);
                    downLayout = downHintView.findViewById(R.id.mLlDown);
                }
                downHintView.setVisibility(View.VISIBLE);
                ViewHelper.setVisibility(rootView, R.id.mLlDownHint, View.INVISIBLE);
                // Posting with zero delay runs ScrollOffsetRunnable on a later turn of the
                // main-thread queue rather than inside this call.
                downPercentText.postDelayed(new ScrollOffsetRunnable(this), 0);
            }
            break;
            case 100: {    //下载完成
                // Skipped while classMsg.mIsFull is set. mPdfInUI is set to 1 so onResume does not
                // attach the PDF a second time; the progress view is detached before the pager
                // takes the area.
                if (!classMsg.mIsFull) {
                    classMsg.mPdfInUI = 1;
                    ViewHelper.setParent(downHintView, null, null);
                    pdfViewer.attachTo(rlPdf);
                    pdfViewer.setClickListener(this);

                    sendMessage(0, 2, null, DELAY_HIDE_MILLIS);
                }
            }
            break;

            default: {    //下载进行中
                // Only 1..99 updates the bar, and only when the progress view exists and is
                // visible. Progress 40 sets the seek bar to 40 and the text to "40%"; values
                // outside these ranges that no case names, such as -6 or 150, are ignored.
                if (progress > 0 && progress < 100) {
                    if (downLayout != null && downHintView.getVisibility() == View.VISIBLE) {
                        downLayout.scrollTo(-downWidth * progress, 0);
                        downPercentText.setText(progress + "%");
                        downSeekBar.setProgress(progress);
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Catches a download that finished while the PDF was not yet shown; the flag is set first,
        // so with mIsFull set the attach in updateDownload is skipped but the flag stays 1.
        if (classMsg.mDownPro == 100 && classMsg.mPdfInUI != 1) {
            classMsg.mPdfInUI = 1;
            updateDownload(100);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void updateVoice() {
        // Speaking shows the animated voice frames; otherwise the animation stops and the first
        // static frame is shown.
        if (classMsg.mTeaSpeaking) {
            AnimationHelper.setAnimDrawable(ivTeaVoice, R.drawable.animation_list_ac_voice);
        } else {
            AnimationHelper.stop(ivTeaVoice);
            ivTeaVoice.setImageResource(R.drawable.ac_voice1);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Each case only updates this view; every message is still passed to super afterwards.
        switch (msg.what) {
            case 1208:
                // Copies the core's server-side mic state into setMicState, which syncs the local
                // mic and the hands-up icon.
                setMicState(courseCore.state.serverMicState);

                break;
            case MSG_MEMBER_STATE:
                // arg2 of 1 marks the teacher photo as selected.
                ivTeaPhoto.setSelected(msg.arg2 == 1);

                break;
            case 1210:
            case 1211:
                // When group chat is off, the stop text is shown only if the list is empty, so
                // existing messages stay visible; its wording depends on whether the current time
                // is inside the class period.
                if (!courseCore.state.canAllSay) {
                    if (chatAdapter.isEmpty()) {
                        lvChat.setEmptyView(tvChatStop);
                        tvChatStop.setVisibility(View.VISIBLE);
                        tvChatStop.setText(isInClassTime() ? "管理员设置全员禁言，安心上课吧~" : "课程还没开始，暂时不能聊天哦~");
                    }
                } else {
                    tvChatStop.setVisibility(View.GONE);
                    lvChat.setEmptyView(null);
                }
                // The input exists only after the user has opened it once, so its permissions are
                // refreshed only then.
                if (chatInputView != null) {
                    chatInputView.setPermissions(courseCore.state.canSay, courseCore.state.canAllSay, isInClassTime());
                }
                break;
            case 1001:
                // Stops the on-mic animation if the mic was live and resets the core mic state to
                // idle without calling setMicOn.
                if (courseCore.state.micState == 2) {
                    AnimationHelper.stop(ivHandsUp);
                }
                courseCore.state.micState = 0;
                break;
            case 1300://在线人数
                ViewHelper.setText(rootView, R.id.mTvOnlineNum, "在线 " + courseCore.state.getOnlineCount() + "人");

                break;
            case 1205:
                scrollChatToBottom();
                break;
            case 2001:
                // Shows the pay bar only for unbought course entries with a positive arg1.
                if (enterType == ENTER_TYPE_COURSE && !classMsg.mIsBuy && msg.arg1 > 0) {
                    showPayBar();
                }
                break;
            default:
                break;
        }
        return super.handleMessage(msg);
    }


    @Override
    public void onEvent(int action, int arg1, Object arg2) {
        switch (action) {
            case 0:
                // Message 0 with arg1 2 is the delayed auto-hide scheduled by setPanelVisible and
                // refreshUi.
                if (arg1 == 2) {
                    setPanelVisible(false, false);
                }

                break;
            case 1000:
                // Sends the typed text, clears the input and closes it; hiding it also copies the
                // now empty text into the preview.
                sendChat((String) arg2);
                chatInputView.clearInput();
                setChatVisible(false);
                break;
            case EVT_SHOW_MORE_TEACHER:
                // Runs from a posted message, so refreshTeacher has already set the new text and
                // made teaDescText visible before isOverSize is read.
                ViewHelper.setVisibility(pageViews[1], R.id.mIvShowMore, teaDescText.isOverSize() ? View.VISIBLE : View.GONE);
                break;
            case EVT_OPEN_SENTENCE:
                new ActivityLauncher(rootView.getContext(), SentenceAct.class, 8800).start();
                break;
            case 8001:      //buy status update
                // arg1 1 reports a bought goods item by id string; the list is redrawn only when
                // markBought found and changed a row.
                if (arg1 == 1) {    //商品已购买

                    if (enterType == ENTER_TYPE_COURSE && recommListAdapter != null && recommGoodsAdapter != null) {
                        boolean ret = recommGoodsAdapter.markBought((String) (arg2));
                        if (ret) {
                            recommListAdapter.notifyDataSetChanged();
                        }
                    }
                } else if ((arg1 == 2 || arg1 == 3) && classMsg.cId != null && classMsg.cId.equals(arg2)) {    //课程购买成功
                    if (rlPay != null) {
                        rlPay.setVisibility(View.GONE);
                    }
                    if (llPay != null) {
                        llPay.setVisibility(View.GONE);
                    }

                    if (classMsg.appointId < 1) {
                        classMsg.buyStatus = 1;
                        classMsg.appointStatus = 1;
                        classMsg.appointId = 1;
                    }
                    Intent intent = new Intent(rootView.getContext(), OpenClassAct.class);
                    intent.putExtra("data", classMsg.toBundle(null));
                    intent.putExtra("type", arg1);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    private void sendChat(String text) {
        // Offline sends show a toast and never reach the core, so the text is not queued.
        if (!NetUtil.checkNet(rootView.getContext())) {
            showToast(Integer.valueOf(R.string.net_exception2));
        } else {
            courseCore.sendChat(text, true);
            scrollChatToBottom();
        }
    }

    public void scrollChatToBottom() {
        if (null != chatAdapter) {
            // Copies the core's chat history into the adapter, then selects the last row of the
            // list.
            chatAdapter.setMessages(courseCore.state.chatHistory);
            int count = lvChat.getAdapter().getCount() - 1;
            lvChat.setSelection(count);
            if (courseCore.state.chatHistory.size() <= count) {
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is always consumed here; onClick closes the screen on mBtnDlgLeft and only
        // dismisses the dialog on mBtnDlgRight.
        showDialog(REQ_EXIT_DIALOG, DialogHelper.createDialog(rootView.getContext(), "取消", "退出", "你确定要离开教室吗？", 0), false,
                R.style.SpecialDialog);
        return true;
    }

    /**
     * 异步获取课程信息
     */
    private void requestCourseInfo() {
        // Unlike the other tab requests there is no network precheck here; a failure reaches
        // onRequestError, which shows the network message through bindClassDesc.
        showLoading(true, llClassDesc);

        RequestBuilder builder = new RequestBuilder().setListener(this);
        builder.setRequestId(REQ_COURSE_INFO).setUrl(ApiUrls.getOpenCourseInfoUrl);
        builder.addParam("courseId", classMsg.classId);
        // isWechat is 1 when WeChat is installed, else 0.
        builder.addParam("isWechat", Analytics.isWechatInstalled(AppHolder.context) ? 1 : 0);

        // Only lesson entries add lessonId, taken from cId.
        if (enterType == ENTER_TYPE_LESSON) {
            builder.addParam("lessonId", classMsg.cId);
        }

        builder.addParam("courseType", (enterType + 1)).send(this);
    }

    private void requestTeacher() {
        // When offline no request is sent and teaInfo stays null, so the next visit to page 1
        // tries again.
        if (!NetUtil.checkNet(rootView.getContext())) {
            ViewHelper.setVisibility(pageViews[1], R.id.mTvRecommNull, View.VISIBLE);
            ViewHelper.setText(pageViews[1], R.id.mTvRecommNull, "网络连接失败，请检查网络后再重试");
        } else {
            ViewHelper.setVisibility(pageViews[1], R.id.mTvRecommNull, View.GONE);

            showLoading(true, (ViewGroup) pageViews[1]);
            RequestBuilder builder = new RequestBuilder().setListener(this);
            builder.setRequestId(REQ_TEACHER_INFO).setUrl(ApiUrls.getTeacherLessonUrl);
            builder.addParam("teacherId", classMsg.teaId).addParam("courseId", classMsg.cId);
            builder.addParam("courseType", (enterType + 1)).send(this);
        }
    }

    private void requestRecommend() {
        // Same offline handling as requestTeacher, but on page 2's empty-text view.
        if (!NetUtil.checkNet(rootView.getContext())) {
            ViewHelper.setVisibility(pageViews[2], R.id.mTvRecommNull, View.VISIBLE);
            ViewHelper.setText(pageViews[2], R.id.mTvRecommNull, "网络连接失败，请检查网络后再重试");
        } else {
            ViewHelper.setVisibility(pageViews[2], R.id.mTvRecommNull, View.GONE);

            showLoading(true, (ViewGroup) pageViews[2]);
            RequestBuilder builder = new RequestBuilder().setListener(this);
            builder.setRequestId(REQ_RECOMMEND_COURSES).setUrl(ApiUrls.getLessonByCateUrl);
            builder.addParam("courseId", classMsg.cId).addParam("isWechat", Analytics.isWechatInstalled(rootView.getContext()) ? 1 : 0).send(this);
        }
    }
    private void requestTimeTable() {
        // This request shows no loading view, so onResponse and onRequestError have nothing of it
        // to clear.
        if (!NetUtil.checkNet(rootView.getContext())) {
            ViewHelper.setVisibility(pageViews[2], R.id.mTvRecommNull, View.VISIBLE);
            ViewHelper.setText(pageViews[2], R.id.mTvRecommNull, "网络连接失败，请检查网络后再重试");
        } else {
            ViewHelper.setVisibility(pageViews[2], R.id.mTvRecommNull, View.GONE);

            RequestBuilder builder = new RequestBuilder().setListener(this);
            builder.setRequestId(REQ_TIME_TABLE).setUrl(ApiUrls.getClassLessonListUrl);
            builder.addParam("classId", classMsg.classId)
                    .send(this);
        }
    }


    /**
     * Click events
     *
     * @param v the clicked view
     */
    @Override
    public void onClick(View v) {
        // Rapid repeat clicks are dropped before the chat input is touched.
        if (clickGuard.isFastClick()) {
            return;
        }

        int id = v.getId();

        // Any click outside the chat button, text field and input row closes the chat input,
        // saving its text to the preview line.
        if (id != R.id.mBtnCom && id != R.id.mEtText
                && id != R.id.mLlBtn) {        //聊天相关特殊处理
            setChatVisible(false);
        }

        switch (id) {
            case 8000: {    //显示隐藏浮动窗口
                // Toggles the overlay; the settings row shows with it only once the download is at
                // 100.
                setPanelVisible(!panelOpen, classMsg.mDownPro == 100);
            }
            break;

            case R.id.mLlDownHint:
            case R.id.mRlPdf: {     //显示隐藏浮动
                setPanelVisible(!panelOpen, classMsg.mDownPro == 100);
            }
            break;

            case R.id.mIvShare: {
                Analytics.onEvent(TRACK_PAGE_NAME, "分享");
                // Share text includes the course name.
                shareBuilder(3).setText("我在和老外聊【" + classMsg.courseName + "】,你也一起来吧。").show();
            }
            break;
            case R.id.mBtnDlgLeft: {
                // Portrait is forced before closing, so the next screen does not start in the
                // classroom's orientation.
                OpenClassFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                close(true);
            }
            break;
            case R.id.mBtnDlgRight: {
                dismissDialog(REQ_EXIT_DIALOG);
            }
            break;
            case R.id.mLlBtn: {
                setChatVisible(true);
            }
            break;
            case R.id.mTvPayC:      //立即购买
            case R.id.mTvPay: {
                Analytics.onEvent(TRACK_PAGE_NAME, "立即购买");

                // Registering for event 8001 before buying lets the broadcast from the purchase
                // result reach onEvent.
                registerEvent(8001);
                // Free courses are ordered at once, but a user with no mobile number who has not
                // skipped binding is sent to bind one first. Paid courses open the buy URL page
                // only after classDesc has loaded; before that the click does nothing.
                if ("免费".equals(classMsg.isFree)) {    //免费商品直接购买
                    if (TextUtils.isEmpty(UserKeys.UserSession.getUser().mobile) && !BindMobileFragment.skipped) {
                        new ActivityLauncher(this, new BindMobileFragment()).put("key_view_type", 2).start();
                    } else {
                        requestBuy();
                    }
                } else {
                    if (classDesc != null) {
                        new ActivityLauncher(getContext(), SentenceAct.class, 8000).put("data", classDesc.buyUrl)
                                .put("title", "购买").put("type", 2).put("id", classMsg.cId).start();
                    }
                }
            }
            break;
            /*
             * ----------------------- Tab callback............................
             */
            case R.id.mTvTab1: {
                // setCurrentItem fires onPageSelected, which loads the tab's data on demand.
                viewPager.setCurrentItem(0);
            }
            break;
            case R.id.mTvTab2: {
                viewPager.setCurrentItem(1);
            }
            break;
            case R.id.mTvTab3: {
                viewPager.setCurrentItem(2);
            }
            break;
            case R.id.mTvTab4: {
                viewPager.setCurrentItem(3);
            }
            break;

            case R.id.mRlTea:
            case R.id.mTvTeaDesc:
            case R.id.mIvShowMore:

                Analytics.onEvent(TRACK_PAGE_NAME, "老师简介下拉");

                // Toggles between the full teacher text and a four-line fold, swapping the arrow
                // icon to match.
                if (teaDescText.isOverSize()) {
                    teaDescText.displayAll();
                    ivShowMore.setImageResource(R.drawable.icon_arrow_close);
                } else {
                    teaDescText.foldLines(4);
                    ivShowMore.setImageResource(R.drawable.icon_arrow_open);
                }
                break;
            case R.id.mIvToTop: {
                Analytics.onEvent(TRACK_PAGE_NAME, "查看最新评论");
                // Scrolls to the newest chat row, the last in the list.
                lvChat.smoothScrollToPosition(lvChat.getCount() - 1);
            }
            break;
            default: {
                //聊天
                if (chatInputView != null) {
                    // Clicks on the input's own controls fall through to here and are forwarded to
                    // it.
                    chatInputView.onClick(v);
                }
            }
            break;
        }
    }

    //请求购买
    private void requestBuy() {
        // The result is handled in onResponse under REQ_BUY_COURSE, or in onRequestError with a
        // failure toast.
        showLoading(true);

        RequestBuilder builder = new RequestBuilder();

        builder.addParam("courseId", classMsg.cId);
        builder.addParam("itemId", classMsg.itemId);

        builder.setUrl(ApiUrls.orderOpenCourseUrl).setRequestId(REQ_BUY_COURSE);
        builder.setListener(this).send(this);
    }

    /**
     * Chat related core methods
     */
    private void setChatVisible(boolean show) {
        if (show) {
            // The input is created and attached on first use only; on each opening it takes the
            // current speaking rights and focuses the field.
            if (chatInputView == null) {
                chatInputView = new CommentInputView(this);
                ViewHelper.setParent(chatInputView, (ViewGroup) rootView, null);
            }
            chatInputView.setVisibility(View.VISIBLE);
            chatInputView.setPermissions(courseCore.state.canSay, courseCore.state.canAllSay, isInClassTime());
            chatInputView.focusInput();
        } else {
            if (chatInputView != null) {
                // Hiding copies the typed text to the mTvMsg preview and marks send only for
                // non-blank text with both speaking flags on; "  " trims to empty, so send is not
                // marked.
                if (chatInputView.editText != null) {
                    String text = chatInputView.editText.getText().toString();
                    ViewHelper.setText(rootView, R.id.mTvMsg, text);
                    tvSent.setSelected(text.trim().length() > 0 && courseCore.state.canSay && courseCore.state.canAllSay);
                }
                chatInputView.setVisibility(View.GONE);
                showSoftInput(false, null);
            }
        }
    }

    private boolean isInClassTime() {
        long currentTime = System.currentTimeMillis();
        // A start of -1 counts as always in class; both ends are inclusive.
        return classMsg.startTimeL == -1 || (currentTime >= classMsg.startTimeL && currentTime <= classMsg.endTimeL);
    }


    /**
     * Show or hides the teacher's voice indicator and the panel above the pdf
     *
     * @param show      whether the panel is shown
     * @param ifShowSet whether the setting area is shown along with the panel
     */
    private void setPanelVisible(boolean show, boolean ifShowSet) {
        // panelOpen is what the click toggles read; the back and voice icons are selected while
        // the panel is hidden.
        panelOpen = show;

        ivBack.setSelected(!show);                            //显示隐藏
        ivTeaVoice.setSelected(!show);                        //显示隐藏

        int layerVisibility = show ? View.VISIBLE : View.GONE;
        ViewHelper.setVisibility(rootView, R.id.mRlPdfLayer, layerVisibility);
        // Removing any pending hide first means each show restarts the five-second countdown, and
        // hiding leaves no hide pending.
        removeMessage(0);
        if (show) {
            if (classMsg.mDownPro != 100) {
            }

            sendMessage(0, 2, null, DELAY_HIDE_MILLIS);
            ViewHelper.setVisibility(rootView, R.id.rl_setting, ifShowSet ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void update(Observable observable, Object arg) {
        // Observer hook: only an int array whose second element is 0 acts, with a network-lost
        // toast; shorter arrays or other values are ignored.
        if (arg != null && arg instanceof int[]) {
            int[] args = (int[]) arg;
            if (args.length >= 2) {
                switch (args[1]) {
                    case 0:
                        showToast("网络断开了，请检查网络");
                        break;
                    default:
                        break;
                }
            }
        }
    }

    protected void setMicState(int micState) {
        // The mic state is stored in classMsg first and in the core state last, so the comparisons
        // below see the previous core value.
        classMsg.mMicState = micState;
        // Going on the mic turns the mic on and toasts only when the core was not already at 2;
        // the icon animates and is disabled so the user cannot raise a hand again.
        if (micState == MIC_STATE_ON_MIC) {
            if (courseCore.state.micState != 2) {
                courseCore.setMicOn(true);
                showToast("您已上麦，请发言");
            }
            AnimationHelper.setAnimDrawable(ivHandsUp, R.drawable.animation_list_public_mic2_volume);
            if (ivHandsUp != null) {
                ivHandsUp.setEnabled(false);
            }
        } else if (micState == MIC_STATE_QUEUE) {
            // The first test is implied by the second, so this runs only when leaving the on-mic
            // state and turns the mic off.
            if (courseCore.state.micState != 1
                    && courseCore.state.micState == 2) {
                AnimationHelper.stop(ivHandsUp);
                courseCore.setMicOn(false);
            }
            if (ivHandsUp != null) {
                ivHandsUp.setEnabled(true);
                // The toast shows only after the user's own hands-up click set mHandClick, and the
                // flag is cleared so it shows once.
                if (classMsg.mHandClick) {
                    classMsg.mHandClick = false;
                    showToast("已举手");
                }
                ivHandsUp.setImageResource(R.drawable.public_mic_queueing);
            }
        } else {
            // Idle from on-mic also stops the animation and turns the mic off; an idle state
            // arriving from queued only changes the icon.
            if (courseCore.state.micState != 0
                    && courseCore.state.micState == 2) {
                AnimationHelper.stop(ivHandsUp);
                courseCore.setMicOn(false);
            }
            if (ivHandsUp != null) {
                ivHandsUp.setEnabled(true);
                if (classMsg.mHandClick) {
                    classMsg.mHandClick = false;
                    showToast("已取消举手");
                }
                ivHandsUp.setImageResource(R.drawable.public_mic_hands_up);
            }
        }
        // Stored last so the checks above compared against the old core value.
        courseCore.state.micState = micState;
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageSelected(int position) {
        // Tested before currentPage changes, so leaving the chat page hides the keyboard.
        if (currentPage == 3) {
            showSoftInput(false, null);
        }
        // Selecting the current page again leaves the tab highlight as it is but still runs the
        // loading checks below.
        if (position != currentPage) {
            tabTexts[currentPage].setSelected(false);
            tabLines[currentPage].setVisibility(View.INVISIBLE);

            tabTexts[position].setSelected(true);

            tabLines[position].setVisibility(View.VISIBLE);

            currentPage = position;
        }

        switch (position) {
            case 0: {

                Analytics.onEvent(TRACK_PAGE_NAME, "简介Tab");

                // Each tab requests data only while its cached field is null; refreshUi nulls them
                // to force reloads.
                if (classDesc == null) {
                    requestCourseInfo();
                }
            }
            break;
            case 1: {

                Analytics.onEvent(TRACK_PAGE_NAME, "老师tab");

                if (teaInfo == null) {
                    requestTeacher();
                }
            }
            break;
            case 2: {
                if (enterType == ENTER_TYPE_COURSE) {
                    Analytics.onEvent(TRACK_PAGE_NAME, "推荐tab");
                    // Recommendations reload only when both lists are null, while an empty
                    // timetable is also fetched again on every visit.
                    if (recommClassList == null && goodsList == null) {
                        requestRecommend();
                    }
                } else {
                    Analytics.onEvent(TRACK_PAGE_NAME, "课表tab");
                    if (timeTableList == null || timeTableList.size() == 0) {
                        requestTimeTable();
                    }
                }

            }
            break;
            case 3: {

                Analytics.onEvent(TRACK_PAGE_NAME, "讨论tab");
            }
            break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Registered only on llPay; returning true consumes every touch.
        return true;
    }

    @Override
    public void onOverSize(boolean overSize) {

    }

    @Override
    public void onRequestError(int requestId, int errCode, String errMsg, Throwable errDetail) {
        // Clears both kinds of loading view, since the failed request may have used either.
        showLoading(false, null);
        hideLoading();
        switch (requestId) {
            /*
             * 请求课程详细失败
             */
            case REQ_COURSE_INFO:
                // Course info failure shows the network message, because failed is passed as true.
                bindClassDesc(true, false);
                break;
            case REQ_TEACHER_INFO:
                // With teaInfo still null this shows the no-teacher text and hides the list.
                refreshTeacher();
                break;
            case REQ_BUY_COURSE: {
               showToast("购买失败");
            }
            break;
            default:
                break;
        }
    }

    @Override
    public boolean onResponse(String tag, ResponseData info) {
        // Returns false for every response.
        showLoading(false, null);
        switch (info.requestId) {
            /*
             * 请求课程详细成功
             */
            case REQ_COURSE_INFO:
                classDesc = info.getObject(ClassDescBean.class, "res");
                // A null parse leaves the intro page as it was, with only the loading view
                // removed.
                if (classDesc != null) {
                    bindClassDesc(false, true);
                }
                break;

            /*
             * 请求老师详细成功
             */
            case REQ_TEACHER_INFO:
                teaInfo = info.getObject(OpenClassTeaInfo.class, "res", "teacherInfo");

                classList = info.getList(ClassInfoBean.class, "res", "courseList");

                // refreshTeacher clears the coordinator and puts the header row in first, so the
                // course rows added next follow the header.
                refreshTeacher();

                if (classList != null && classList.size() > 0) {
                    // Course rows are separated by the first divider bar.
                    descAdapter.addItems(descListAdapter.getItems(), classList, headerAdapter.itemId(0), true);
                }

                descListAdapter.notifyDataSetChanged();

                break;
            case REQ_RECOMMEND_COURSES:
                recommClassList = info.getList(ClassInfoBean.class, "res", "courseList");
                goodsList = info.getList(GoodsListBean.class, "res", "goodList");

                // Goods rows are added before course rows, each group using the first divider bar;
                // when both lists are empty the empty text replaces the list.
                recommListAdapter.clear();
                if ((goodsList != null && goodsList.size() > 0) || (recommClassList != null && recommClassList.size() > 0)) {
                    lvRecommend.setVisibility(View.VISIBLE);
                    ViewHelper.setVisibility(pageViews[2], R.id.mTvRecommNull, View.GONE);

                    recommListAdapter.clear();
                    if (goodsList != null) {
                        recommGoodsAdapter.addItems(recommListAdapter.getItems(), goodsList, headerAdapter.itemId(0));
                    }

                    if (recommClassList != null) {
                        recommAdapter.addItems(recommListAdapter.getItems(), recommClassList, headerAdapter.itemId(0), true);
                    }
                } else {
                    ViewHelper.setVisibility(pageViews[2], R.id.mTvRecommNull, View.VISIBLE);

                    ViewHelper.setText(pageViews[2], R.id.mTvRecommNull, "暂无相关推荐哦~");
                    lvRecommend.setVisibility(View.GONE);
                }
                recommListAdapter.notifyDataSetChanged();

                break;
            case REQ_TIME_TABLE: {
                timeTableList = info.getList(TimeTableBean.class, "res", "lessonList");
                recommListAdapter.clear();
                if (timeTableList != null && timeTableList.size() != 0) {
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    int curClassIndex = -1;

                    // Keeps the last row whose start and end exactly match this class; that index
                    // is used to scroll the list to it.
                    for (int i = 0; i < timeTableList.size(); i++) {
                        TimeTableBean bean = timeTableList.get(i);
                        if (classMsg.startTimeL == bean.startTimeL && classMsg.endTimeL == bean.endTimeL) {
                            curClassIndex = i;
                        }
                    }

                    ArrayList<Integer> select = new ArrayList<Integer>();
                    long curTime = System.currentTimeMillis();
                    // Marks rows in progress now, start inclusive and end exclusive: a 10:00–11:00
                    // row is selected at 10:30 but not at 11:00.
                    for (int i = 0; i < timeTableList.size(); i++) {
                        TimeTableBean bean = timeTableList.get(i);
                        if (bean.startTimeL <= curTime && curTime < bean.endTimeL) {
                            select.add(i);
                        }
                    }

                    if (select.size() > 0) {
                        timeTableAdapter.setSelection(select, true);
                    }

                    // Timetable rows use the second divider bar, unlike the course and goods
                    // lists.
                    timeTableAdapter.addItems(recommListAdapter.getItems(), timeTableList, headerAdapter.itemId(1));
                    if (-1 != curClassIndex) {
                        lvRecommend.setSelection(curClassIndex);
                    }
                    lvRecommend.setVisibility(View.VISIBLE);
                    ViewHelper.setVisibility(pageViews[2], R.id.mTvRecommNull, View.GONE);
                } else {
                    lvRecommend.setVisibility(View.GONE);
                    ViewHelper.setVisibility(pageViews[2], R.id.mTvRecommNull, View.VISIBLE);
                    ViewHelper.setText(pageViews[2], R.id.mTvRecommNull, "暂无课表哦~");
                }

                recommListAdapter.notifyDataSetChanged();
            }
            break;
            case REQ_BUY_COURSE: {
                //购买成功了之后需要改变UI
                hideLoading();
                classMsg.appointId = info.getInt(0, "res", "appointId");
                // A missing appointId reads as 0, which leaves the course unbought: no success
                // page and no purchase event then.
                classMsg.mIsBuy = classMsg.appointId > 0;
                // The server's message is shown when no appointment was created.
                if (!classMsg.mIsBuy) {
                    showToast(info.getMessage());
                    break;
                }

                // Opens the sentence page after 50 ms through EVT_OPEN_SENTENCE, then broadcasts
                // 8001 with arg1 3 and this course's id, which onEvent handles by restarting
                // OpenClassAct.
                sendMessage(EVT_OPEN_SENTENCE, 0, null, 50);
                broadcastEvent(8001, 3, classMsg.cId);
                // Sends an extra broadcast, 1223, only when the class start falls on today.
                if (ClassInfoBean.isClassToday(classMsg.startTimeL)) {
                    broadcastEvent(1223, 0, null);
                }
            }
            break;
            default:
                break;
        }
        return false;
    }

    /**
     * Returns 1 when the text is shown, so bindClassDesc can count filled sections; empty text
     * leaves the section's views untouched and adds 0.
     */
    private int fillText(String text, int root, TextView textView) {
        if (!TextUtils.isEmpty(text)) {
            ViewHelper.setVisibility(pageViews[0], root, View.VISIBLE);
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
            return 1;
        }
        return 0;
    }

    private void bindClassDesc(boolean failed, boolean loaded) {
        // i counts shown sections; zero means centred fallback text, its wording chosen by loaded:
        // a loaded class with four empty fields says no intro, a failure says network.
        int i = 0;
        if (!failed && classDesc != null) {
            i += fillText(classDesc.courseName, R.id.mTvTitle1, tvClassName);
            i += fillText(classDesc.intro, R.id.mTvTitle2, tvClassDesc);
            i += fillText(classDesc.occup, R.id.mTvTitle3, tvClassPerson);
            i += fillText(classDesc.schedule, R.id.mTvTitle4, tvClassPlan);
        }
        // Lesson entries relabel the schedule heading as the course period.
        if (classDesc != null && !TextUtils.isEmpty(classDesc.schedule) && enterType == ENTER_TYPE_LESSON) {
            ViewHelper.setText(pageViews[0], R.id.mTvTitle4, "课程周期");
        }

        if (i == 0) {
            llClassDesc.setGravity(Gravity.CENTER);
            ViewHelper.setVisibility(pageViews[0], R.id.mTvClassDescNull, View.VISIBLE);
            ViewHelper.setText(pageViews[0], R.id.mTvClassDescNull,
                    (loaded ? "课程还没有简介哦~" : "网络连接失败,请检查你的网络"));
        } else {
            ViewHelper.setVisibility(pageViews[0], R.id.mTvClassDescNull, View.GONE);
            llClassDesc.setGravity(Gravity.LEFT);
        }
    }


    private void refreshTeacher() {
        // The header is shown if any of description, name or avatar is non-empty, with fallback
        // text for a missing description or name.
        if (teaInfo != null && (!TextUtils.isEmpty(teaInfo.desc)
                || !TextUtils.isEmpty(teaInfo.name) || !TextUtils.isEmpty(teaInfo.avatar))) {
            ViewHelper.setVisibility(pageViews[1], R.id.mTvRecommNull, View.GONE);
            lvDesc.setVisibility(View.VISIBLE);

            teaDescText.setVisibility(View.GONE);
            teaDescText.setText(TextUtils.isEmpty(teaInfo.desc) ? "暂无简介" : teaInfo.desc);
            tvTeaName.setText(TextUtils.isEmpty(teaInfo.name) ? "Acme外教" : teaInfo.name);
            ivTeaAvatar.init(teaInfo.avatar, teaOnlineIcon);

            // Posted rather than checked inline, so teaDescText is visible again before its
            // overflow is measured.
            sendMessage(EVT_SHOW_MORE_TEACHER, 0, null, 0);
        } else {        //老师信息为空
            ViewHelper.setVisibility(pageViews[1], R.id.mTvRecommNull, View.VISIBLE);
            ViewHelper.setText(pageViews[1], R.id.mTvRecommNull, "还没有老师推荐哦~");
            lvDesc.setVisibility(View.GONE);
        }
        teaDescText.setVisibility(View.VISIBLE);
        lineView.setVisibility(View.VISIBLE);

        // The recommended-courses label and the line below it show only when the teacher has
        // courses; otherwise the line stays invisible.
        if (classList != null && classList.size() > 0) {
            tvClassRecomm.setVisibility(View.VISIBLE);
            lineView.setVisibility(View.VISIBLE);
        } else {
            tvClassRecomm.setVisibility(View.GONE);
            lineView.setVisibility(View.INVISIBLE);
        }

        // Leaves the header as the only row, so onResponse can append course rows after it.
        descListAdapter.clear();
        descListAdapter.getItems().add(teaHeadAdapter.itemId(0));
    }


    /**
     * Serves the four fixed page views, reusing the same instances; isViewFromObject compares by
     * identity because each page's key is its view.
     */
    class ClassPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageViews.length;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // setParent moves the view into the container, so a page that is instantiated again is
            // not added while it still has a parent.
            ViewHelper.setParent(pageViews[position], container, null);
            return pageViews[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews[position]);
        }
    }

    //距底部较远时显示回到最新按钮
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Shows the newest-messages button when ten or more rows lie below the visible ones: 50
        // total, 8 visible, first 30 leaves 12 and shows it; first 35 leaves 7 and hides it.
        if ((totalItemCount - visibleItemCount - firstVisibleItem) >= 10) {
            ivToTop.setVisibility(View.VISIBLE);
        } else {
            ivToTop.setVisibility(View.GONE);
        }
    }


}
