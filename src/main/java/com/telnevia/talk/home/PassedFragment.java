/*
 * Shows the result screen after a lesson mission is played: it reads the score and mission id from
 * the fragment arguments, picks a result style by score band, lists keyword scores, stores a
 * better score and decides whether the next mission or a complete button is offered.
 * loadLessonData drives setup once per inflated view and must run before any click handler, since
 * those read currentMission, nextMission, lesson and lessonManager. Sharing is a two-step network
 * flow: an upload request fills shareReply, and a later event triggers a coin request. A second
 * panel replays the recorded sentences; it is built lazily the first time it is opened.
 */
package com.telnevia.talk.home;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.talk.bean.lesson.LessonBean;
import com.telnevia.talk.bean.lesson.MissionBean;
import com.telnevia.talk.bean.lesson.ShareMissionBenaRep;
import com.telnevia.talk.view.RoundProgressBar;
import com.talk51.afast.log.Logger;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.utils.ZipUtil;
import com.talk51.afast.view.RecycleImageView;

import app.database.RemoteDb.RemoteMapStore;
import app.frame.ClickGuard;
import app.frame.ActivityHost.ActivityLauncher;
import app.frame.Closeables.ViewHelper;
import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.cache.store.MissionCache;
import com.telnevia.talk.cache.store.MyLessonCache;
import com.telnevia.talk.cache.store.UserKeys;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.core.LessonManager;
import com.telnevia.talk.download.DownloadTaskFactory;
import com.telnevia.talk.exercise.adapter.KeywordAdapter;
import com.telnevia.talk.exercise.adapter.SentenceAdapter;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.net.TimeUtil;
import com.telnevia.talk.util.DialogHelper;
import com.telnevia.talk.util.MediaPlayerHelper;
import com.telnevia.talk.util.ScreenCapture;
import com.telnevia.talk.util.TaskStatusHelper;
import com.telnevia.talk.view.customtextview.TipPopup;

import java.io.File;
import java.util.ArrayList;

/**
 * 闯关通关界面
 */
public class PassedFragment extends BaseTitleFragment implements
        AdapterView.OnItemClickListener, ParamKeys, RequestBuilder.HttpListener,
        ApiCallback {

    /**
     * Event codes sent through sendEvent; this page itself only sends ACTION_SAVE_SCORE and
     * ACTION_NEXT_MISSION.
     */
    public static final int ACTION_PASS_ALL = 2400;

    public static final int ACTION_SAVE_SCORE = 2401; // 保存分数

    public static final int ACTION_REFRESH_SCORE = 2402;

    public static final int ACTION_NEXT_MISSION = 2403; // 直接进入 下一关

    /**
     * Argument key for the mission score; a negative value makes loadLessonData use the lesson
     * manager's average score instead.
     */
    public static final String KEY_TOTAL = "total";

    /**
     * Dialog id shared by showUploadDialog and the dismissDialog calls in onClick.
     */
    private static final int REQUEST_SHARE_DIALOG = 301;

    static final String TAG = PassedFragment.class.getSimpleName();

    /**
     * Request ids; onResponse and onRequestError switch on them to tell the upload reply from the
     * coin reply.
     */
    private static final int REQUEST_SHARE_UPLOAD = 100;

    private static final int REQUEST_SHARE_COIN = 101;

    // 选择关键字的
    private ListView listKeyword; // 列表views
    private TextView tvSource; // 分数
    private TextView tvResult;
    private TextView tvKeywordTip;

    private ImageView ivStart;
    private RecycleImageView ivBg;
    private RecycleImageView ivImg;
    private LinearLayout layoutKeywordBg;
    private LinearLayout layoutBackButton;
    private RelativeLayout layoutBack;
    private RelativeLayout layoutNext;
    private RoundProgressBar progressDown; // 下一关的进度
    private LinearLayout layoutAddCoin;
    private RelativeLayout layoutRecord;
    private Button btnShare;
    private Button btnAgain;
    private Button btnComplete;
    private Button btnRecord;

    // pk 成功界面
    private PkSuccessView resultHelper;

    private RelativeLayout layoutContent; // 整个内容, 排名显示在这里面
    private LinearLayout layoutPassFirst;

    // 录音播放的
    TipPopup keywordView; // 播放句子时候显示的关键字
    private SentenceAdapter recordPlayer; // 播放器

    // 右边的录音播放
    private ListView listSentence; // 右边的录音列表
    private LinearLayout layoutLeftInvisible;
    private LinearLayout layoutAddCoin2; // 增加金币 2
    private Button btnStartRecord;
    private Button btnPauseRecord;
    private Button btnAgain2;
    private Button btnComplete2;
    private Button btnShare2;
    private RelativeLayout layoutNext2;
    private RoundProgressBar progressDown2;
    private KeywordAdapter keywordAdapter; // 关键词 列表 adapter

    /**
     * 本关分数
     */
    private int score;

    private LessonManager lessonManager;
    private TaskStatusHelper.TaskRewardCallback loadingDialog;
    private LessonBean lesson;
    private String missionId; // 当前关 id
    private MissionBean currentMission;
    private MissionBean nextMission; // 下一关

    /**
     * Indexed by score band in showResultView: 0 for 85 and up, 1 for 75 to 84, 2 for 60 to 74, 3
     * below 60.
     */
    private String[] resultTexts = {"挑战成功!", "顺利挑战!", "挑战通过!", "挑战失败!"};
    /**
     * 关键字
     */
    private ArrayList<String> keywords = new ArrayList<String>();

    /**
     * 关键字意思
     */
    private ArrayList<String> keywordTexts = new ArrayList<String>();

    /**
     * 关键字分数
     */
    private ArrayList<Integer> keywordScores = new ArrayList<Integer>();

    /**
     * Parallel lists filled by lessonManager.collectWords; index i of each refers to the same
     * keyword and is handed together to KeywordAdapter.
     */
    private String[] pendingZipEntries = null;
    private File zipFile = null;

    /**
     * 防止快速点击
     */
    private ClickGuard clickGuard = new ClickGuard();

    /**
     * File names handed to ZipUtil when the recording archive is built; set to null after the
     * first zip attempt, whether it worked or not.
     */
    private ShareMissionBenaRep shareReply = null;

    /**
     * Reply of the share upload request; while non-null, shareLesson reuses it instead of
     * uploading again.
     */
    private boolean canShare = false;

    /**
     * True only while a score of 60 or more has not yet earned the share coin reward; restores
     * layoutAddCoin after the rank panel closes.
     */
    String pendingDownloadPath = null;

    /**
     * Set by goNextMission from DownloadTaskFactory.create when the next mission must be
     * downloaded; onDestroy clears it.
     */
    RoundProgressBar progressNext;

    /**
     * Progress bar of whichever panel's next button was tapped; scheduleNextDownload posts its
     * runnable on this view, so it must be assigned before goNextMission runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // rootView is kept across view recreation, so binding, listeners and data loading run only
        // on the first inflate and the same view is returned afterwards.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_lesson_passed, null);

            setPageName("闯关结果页面");

            bindViews();
            setClickListeners();
            loadLessonData();
        }
        return rootView;
    }

    private void bindViews() {
        listKeyword = (ListView) findView(R.id.mLvKeyWord);
        tvSource = (TextView) findView(R.id.mTvSource);
        tvResult = (TextView) findView(R.id.mTvSourceHide);
        tvKeywordTip = (TextView) findView(R.id.mTvKeyWordHide);
        ivStart = (ImageView) findView(R.id.mIvStart);
        layoutBackButton = (LinearLayout) findView(R.id.mLlBack);
        layoutKeywordBg = (LinearLayout) findView(R.id.mLlKeywordBg);
        layoutBack = (RelativeLayout) findView(R.id.mRlback);
        ivBg = (RecycleImageView) layoutBack.findViewById(R.id.mIvBg);
        ivImg = (RecycleImageView) layoutBack.findViewById(R.id.mIvImg);
        layoutNext = (RelativeLayout) findView(R.id.mRlNext);
        layoutRecord = (RelativeLayout) findView(R.id.mRlThrRecor);
        layoutContent = (RelativeLayout) findView(R.id.mRlLayout);
        layoutPassFirst = (LinearLayout) findView(R.id.mLlPassFrist);
        layoutAddCoin = (LinearLayout) findView(R.id.mLlAddCoin);
        btnShare = (Button) findView(R.id.mBtnShare);
        btnAgain = (Button) findView(R.id.mBtnAgain);
        btnRecord = (Button) findView(R.id.mBtnRecord);
        btnComplete = (Button) findView(R.id.mBtnComplete);
        progressDown = (RoundProgressBar) findView(R.id.mBbDown);
    }

    private void setClickListeners() {
        btnShare.setOnClickListener(this);
        btnAgain.setOnClickListener(this);
        layoutNext.setOnClickListener(this);
        layoutBackButton.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        btnComplete.setOnClickListener(this);
    }

    /**
     * Steps run in a fixed order: currentMission must be set before updateShareVisibility, and
     * nextMission and lesson before checkNextButton, showResultView and handlePassResult, which
     * all read them.
     */
    private void loadLessonData() {
        if (loadingDialog == null) {
            loadingDialog = TaskStatusHelper.createRewardCallback(getActivity(), 3);
        }

        if (loadingDialog != null) {
            loadingDialog.requestReward();
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            score = bundle.getInt(KEY_TOTAL, 0);
            missionId = bundle.getString("missionId");

            // When this check returns true the page closes at once and none of the fields below
            // are set.
            if (LessonManager.ensureMissionLoaded((String) null)) {
                close(false);
            } else {
                lessonManager = LessonManager.getInstance();
                pendingZipEntries = lessonManager.getSentenceFileNames();
                // A negative score means none was passed; otherwise the passed score is written
                // into the manager through fillScores.
                if (score < 0) {
                    score = lessonManager.getAverageScore();
                } else {
                    lessonManager.fillScores(score);
                }

                resultHelper = new PkSuccessView(getActivity(), this, score);

                lessonManager.collectWords(keywords, keywordTexts, keywordScores);
                currentMission = lessonManager.getMission();
                updateShareVisibility();

                // 查询下一关
                nextMission = MissionCache.queryMission(currentMission.lessonId,
                        currentMission.order + 1);

                // With no keywords the list is left without an adapter, and showResultView leaves
                // the keyword tip unchanged.
                if (keywords != null && keywords.size() > 0) {
                    keywordAdapter = new KeywordAdapter(getActivity(), keywords, keywordTexts,
                            keywordScores);
                    listKeyword.setAdapter(keywordAdapter);
                }

                lesson = MyLessonCache.getLesson(currentMission.lessonId);
                checkNextButton();
                showResultView();
                handlePassResult();
            }
        }
    }

    /**
     * The coin-for-sharing hint shows only for a passing score on a mission not shared before;
     * isShare becomes 1 after a coin reward in onResponse.
     */
    private void updateShareVisibility() {
        if (score >= 60 && currentMission.isShare == 0) {
            canShare = true;
            layoutAddCoin.setVisibility(View.VISIBLE);
        } else {
            layoutAddCoin.setVisibility(View.GONE);
        }
    }

    /**
     * Lessons of type 2 skip this entirely, leaving the next button as the layout declares it.
     * Otherwise the next step is offered if either this run or the stored best score reaches 60;
     * for example a score of 55 with a stored 70 still calls updateNextMissionState.
     */
    private void checkNextButton() {
        if (lesson.lessonType != 2) {
            if (score < 60 && currentMission.curScore < 60) {
                layoutNext.setVisibility(View.INVISIBLE);
            } else {
                updateNextMissionState();
            }
        }
    }

    /**
     * No next mission, or a next mission of dialog type 3, ends the lesson: only the complete
     * button is shown. Otherwise the progress ring shows 100 when the next mission is already
     * downloaded and 0 when goNextMission still has to fetch it.
     */
    private void updateNextMissionState() {
        String lessonId = currentMission.lessonId;

        // 课程的最后一个 ， 隐藏
        if (nextMission == null || nextMission.dialogType == 3) {
            // 课程是没有下一关的,只有"完成 键"
            Logger.i(TAG, "本课程最后一个关卡");
            btnComplete.setVisibility(View.VISIBLE);
            layoutNext.setVisibility(View.INVISIBLE);
        } else {
            String missionId = nextMission.missionId;
            Logger.i(TAG, "missionId >>> " + missionId);
            layoutNext.setVisibility(View.VISIBLE);
            if (AppCore.isDownloaded(lessonId, missionId,
                    nextMission.lastUpdateTime, false)) {
                // 已下载
                Logger.i(TAG, "已经下载,直接进入相应关卡");
                progressDown.setProgress(100);
            } else {
                Logger.i(TAG, "没有下载,进行下载");
                progressDown.setProgress(0);
            }
        }
    }

    /**
     * Only a score at least equal to the stored one is saved. Example: stored 50, new 72 saves 72,
     * and since 72 reaches 60 while 50 did not, the lesson rate is refreshed and either the next
     * mission is opened or the lesson is flagged done. Stored 30, new 40 saves 40 but uploads
     * nothing. The record is submitted on every save of 60 or more, including repeats.
     */
    private void handlePassResult() {

        if (score >= currentMission.curScore) {
            int preScore = currentMission.curScore;
            MissionCache.updateScore(currentMission, score);
            sendEvent(ACTION_SAVE_SCORE, 0, currentMission);

            if (score >= 60) {
                if (lesson.lessonType != 2 && preScore < 60) {
                    MyLessonCache.refreshRate(currentMission.lessonId);
                    MyLessonCache.updateTime = System.currentTimeMillis();

                    // A next mission of dialog type 1 is opened directly through an event; any
                    // other case, including no next mission, marks the lesson done and writes a
                    // passAll entry with the lesson id to the remote store.
                    if (nextMission != null && nextMission.dialogType == 1) {
                        c_nextMission();
                    } else {
                        LessonManager.markLessonDone(currentMission.lessonId, 0);
                        Logger.i(TAG, "开启通关的标记");
                        RemoteMapStore params = new RemoteMapStore(null);
                        params.open("passAll");
                        params.putBoolean("on", true);
                        params.putString("lessonID", currentMission.lessonId);
                        params.commit(false);
                    }
                }

                saveLessonRecord();
            }
        }
    }

    private void c_nextMission() {
        sendEvent(ACTION_NEXT_MISSION, 0, nextMission);
    }

    /**
     * Asks for confirmation before uploading on a non-WiFi connection; the dialog buttons come
     * back to onClick as mBtnDlgLeft and mBtnDlgRight.
     */
    private void showUploadDialog(int requestCode) {
        showDialog(REQUEST_SHARE_DIALOG, DialogHelper.createDialog(getActivity(),
                "取消", "上传分享",
                "分享时上传录音，小伙伴们就能听到你的录音了！当前是非WiFi环境，是否继续上传并分享？", requestCode),
                false, R.style.SpecialDialog);
    }

    /**
     * Events from other components; 103 with a positive from value takes the share-success path,
     * and the 2016 to 2019 codes drive the rank panel held by resultHelper.
     */
    @Override
    public void onEvent(int what, int from, Object obj) {
        switch (what) {
            case 103:
                if (from > 0) {
                    // The coin request needs shareReply's record id, so it relies on shareLesson's
                    // upload reply having arrived first. canShare is cleared so closing the rank
                    // panel no longer brings back the coin hint.
                    if (score >= 60 && currentMission.isShare == 0) {
                        Logger.i(TAG, "收到分享成功的回调消息 >>> ");
                        canShare = false;
                        // 请求分享接口,加金币
                        RequestBuilder builder = new RequestBuilder().setRequestId(REQUEST_SHARE_COIN).setListener(this);
                        builder.addParam("recordId", shareReply.getRecordId())
                                .addParam("missionId", missionId);
                        builder.setUrl(ApiUrls.userShareSuccessUrl).send(this);
                    } else {
                        showToast("分享成功");
                    }
                }
                break;

            case 2016:
                resultHelper.show(layoutContent);
                break;

            case 2017:
                resultHelper.showButtons();
                break;

            // While the rank panel animates in, the share button and coin hint are hidden; the
            // rank cancel button and back press bring them back.
            case 2018:
                resultHelper.animateEntrance();
                btnShare.setVisibility(View.INVISIBLE);
                layoutAddCoin.setVisibility(View.GONE);
                MediaPlayerHelper.playRaw(getActivity(), R.raw.pk_rank);
                break;

            case 2019:
                resultHelper.animateRankPanels();
                break;

            default:
                break;
        }

    }

    /**
     * Bands are tested from highest down, so each score hits one branch: 92 uses the first style,
     * 80 the second, 64 the third and 59 the failure style, which also relabels the share button.
     */
    private void showResultView() {

        Logger.i(TAG, "mSource >>> " + score);
        btnShare.setText("发炫耀帖");

        if (score >= 85) {
            ivBg.init(R.drawable.bg_lesson_succes01, null);
            ivImg.init(R.drawable.icon_lesson_succes01, null);
            tvResult.setText(resultTexts[0]);
            ViewHelper.setTextColor(tvResult, R.color.white);
            ViewHelper.setTextColor(tvSource, R.color.white);
            ivStart.setImageResource(R.drawable.icon_lesson_passall_start1);

            layoutKeywordBg.setBackgroundColor(Color.rgb(0, 162, 0));

        } else if (score < 85 && score >= 75) {
            ivBg.init(R.drawable.bg_lesson_succes02, null);
            ivImg.init(R.drawable.icon_lesson_succes02, null);
            tvResult.setText(resultTexts[1]);
            ViewHelper.setTextColor(tvResult, R.color.white);
            ViewHelper.setTextColor(tvSource, R.color.white);
            ivStart.setImageResource(R.drawable.icon_lesson_passall_start2);

            layoutKeywordBg.setBackgroundColor(Color.rgb(228, 132, 0));
        } else if (score < 75 && score >= 60) {
            ivBg.init(R.drawable.bg_lesson_succes03, null);
            ivImg.init(R.drawable.icon_lesson_succes03, null);
            tvResult.setText(resultTexts[2]);
            ViewHelper.setTextColor(tvResult, R.color.white);
            ivStart.setImageResource(R.drawable.icon_lesson_passall_start3);

            layoutKeywordBg.setBackgroundColor(Color.rgb(224, 74, 63));
        } else if (score < 60) {
            ivBg.init(R.drawable.bg_lesson_succes04, null);
            ivImg.init(R.drawable.icon_lesson_succes04, null);
            tvResult.setText(resultTexts[3]);
            btnShare.setText("求安慰");
            ViewHelper.setTextColor(tvResult, R.color.gray8);
            ViewHelper.setTextColor(tvSource, R.color.gray8);
            ivStart.setImageResource(R.drawable.icon_lesson_passall_start4);

            layoutKeywordBg.setBackgroundColor(Color.rgb(0, 49, 100));
        }

        tvSource.setText(score + "");
        // The tip is set for each passing keyword until the first one under 60, which overrides it
        // and stops the loop. Example: scores 80 and 50 end on the not-mastered text; 80 and 90
        // end on the all-correct text.
        for (int i = 0; i < keywordScores.size(); i++) {
            if (keywordScores.get(i) < 60) {
                tvKeywordTip.setText("还有关键词没有掌握好");
                break;
            } else {
                tvKeywordTip.setText("关键词全部正确!");
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Taps arriving too fast after the previous one are dropped before any case runs.
        if (clickGuard.isFastClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.left:
            case R.id.mLlBack:
            case R.id.mBtnComplete:
            case R.id.mBtnComplete2:
                close(false);
                break;

            // The left dialog button shares despite the non-WiFi warning, then the dialog is
            // dismissed.
            case R.id.mBtnDlgLeft:
                shareLesson();
                dismissDialog(REQUEST_SHARE_DIALOG);
                break;

            case R.id.mBtnDlgRight:
                dismissDialog(REQUEST_SHARE_DIALOG);
                break;

            case R.id.mBtnShare: // 闯关成功的右下角
            case R.id.mBtnShare2: // 录音界面的分享键
            case R.id.mBtnRankShare: // 排名页
                if (recordPlayer != null) {
                    recordPlayer.stopAll();
                }

                if (NetUtil.isWIFIConnection(getActivity())) {
                    shareLesson();
                } else {
                    showUploadDialog(1001);
                }
                break;

            case R.id.mBtnRankCancel:
                resultHelper.dismiss();
                btnShare.setVisibility(View.VISIBLE);
                layoutAddCoin.setVisibility(canShare ? View.VISIBLE : View.GONE);
                break;

            // Retrying closes this page and opens a fresh PassingFragment for the same mission id.
            case R.id.mBtnAgain:
            case R.id.mBtnAgain2:
                if (recordPlayer != null) {
                    recordPlayer.stopAll();
                }

                close(false);

                new ActivityLauncher(this, new PassingFragment())
                        .put("missionId", missionId)
                        .start();
                break;

            // Both next buttons share goNextMission and differ only in which progress bar the
            // download runnable is posted on.
            case R.id.mRlNext:
                progressNext = progressDown;
                goNextMission();
                break;

            // -------------- 以下是录音部分的 ---------------------
            case R.id.mLeftInvisible:
                hideRecordPanel();
                break;

            case R.id.mRlNext2:
                progressNext = progressDown2;
                goNextMission();
                break;

            // The start and pause buttons swap visibility so only one of them shows at a time.
            case R.id.mBtnStartRecord:
                showPauseButton();
                recordPlayer.playSentence(-1, true);
                break;

            case R.id.mBtnPauseRecord:
                showStartButton();
                recordPlayer.stopAll();
                break;

            case R.id.mBtnRecord: // --- 录音播放界面
                startRecordMode();
                break;

            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Playback, the reward callback, rank animations and the TimeUtil callback set in
        // saveLessonRecord are all released here, so none of them keeps using this page after it
        // is destroyed.
        if (pendingDownloadPath != null) {
            pendingDownloadPath = null;
        }

        if (recordPlayer != null) {
            recordPlayer.stopAll();
        }

        if (loadingDialog != null) {
            loadingDialog.detach();
            loadingDialog = null;
        }

        if (resultHelper != null) {
            resultHelper.clearAnimations();
        }

        TimeUtil.getInstance().setCallback((RequestBuilder.RequestListener2) null);
        super.onDestroy();
    }

    // 点击进入下一关的逻辑
    private void goNextMission() {
        if (recordPlayer != null) {
            recordPlayer.stopAll();
        }

        if (score < 60 && (currentMission == null || currentMission.curScore < 60)) {
            showToast("分数未达到要求，请重新闯关。");
            return;
        }

        Logger.i(TAG, "开始下一关  >>> ");
        String lessonId = currentMission.lessonId;
        String missionId = nextMission.missionId;
        // 判断是否已经下载
        if (AppCore.isDownloaded(lessonId, missionId,
                nextMission.lastUpdateTime, false)) {
            // 已下载, 开启 下一关
            startNextMission();
        } else {
            // 没有下载,开始下载
            pendingDownloadPath = DownloadTaskFactory.create(lessonId, missionId,
                    nextMission.zipPath, nextMission.lastUpdateTime, false);
            scheduleNextDownload();
        }
    }

    /**
     * Removing first keeps a single pending runnable on the bar when the next button is tapped
     * repeatedly; it runs 500 ms later.
     */
    private void scheduleNextDownload() {
        progressNext.removeCallbacks(nextLessonRunnable);
        progressNext.postDelayed(nextLessonRunnable, 500);
    }

    /**
     * Created with this fragment when the fragment object is built; scheduleNextDownload is the
     * only place it is posted.
     */
    private Runnable nextLessonRunnable = new RankProgressPoller(this);

    /**
     * Not private, so other classes in this package can open the next mission. The manager is
     * switched to nextMission before this page closes, and the new exercise gets its id and the
     * lesson type.
     */
    final void startNextMission() {
        lessonManager.setMission(nextMission, true);
        close(false);

        /*
         * ---- 以下是进入下一关 ----
         */
        new ActivityLauncher(this, new SpeakExerciseFragment())
                .put("missionId", nextMission.missionId)
                .put("type", lesson.lessonType).start();
    }

    /**
     * Registers a mission callback holding resultHelper before submitting the score, the per-item
     * score string and the zipped recording.
     */
    private void saveLessonRecord() {
        if (currentMission != null) {
            TimeUtil.getInstance().setCallback(
                    new TimeUtil.MissionCallback(resultHelper, missionId));

            File zipFile = zipRecordFile();
            // With no zip, an empty path is sent. Type 3 marks the last mission, 2 any other.
            TimeUtil.submitRecord(missionId, score,
                    (zipFile != null) ? zipFile.getPath() : "",
                    (nextMission == null) ? 3 : 2,
                    lessonManager.getScoreString(), currentMission.lessonId);
        }
    }

    /**
     * Builds the archive once and caches it in zipFile. Any attempt, failed or not, clears
     * pendingZipEntries, so after a failure later calls return null without retrying. Example: an
     * audio folder /x/audio yields /x/audio_<current millis>.zip beside it.
     */
    private File zipRecordFile() {
        if (zipFile == null && pendingZipEntries != null) {
            File dataDir = lessonManager.getAudioDir();
            if (dataDir == null || !dataDir.exists()) {
                pendingZipEntries = null;
                return null;
            }

            File zipFileLocal = new File(dataDir.getParent(), dataDir.getName() + "_"
                    + System.currentTimeMillis() + ".zip");
            try {
                ZipUtil.zip(zipFileLocal, dataDir, pendingZipEntries);
                pendingZipEntries = null;
                zipFile = zipFileLocal;
            } catch (Exception e) {
                pendingZipEntries = null;
                e.printStackTrace();
                return null;
            }
        }

        return zipFile;
    }

    /**
     * The first share uploads score and recording and shows a loading view that onRequestFinished
     * hides; once shareReply exists, later shares skip the upload and go straight to the share
     * image.
     */
    private void shareLesson() {
        if (NetUtil.checkNet(getActivity())) {
            if (shareReply == null) {
                showLoading(true);

                RequestBuilder builder = new RequestBuilder().setRequestId(REQUEST_SHARE_UPLOAD).setListener(this);
                builder.addParam("missionId", missionId).addParam("score", score);

                try {
                    // zipRecordFile may return null when there are no recordings or zipping
                    // failed.
                    builder.addParam("file", zipRecordFile());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                builder.setUrl(ApiUrls.shareMissionUrl).send(this);
            } else {
                showShareImage();
            }
        } else {
            showToast("请检查您的网络是否正常");
        }
    }

    /**
     * The share shows a screenshot of the result background with the text and link from the upload
     * reply.
     */
    private void showShareImage() {
        if (shareReply != null) {
            Bitmap bitmap = ScreenCapture.capture(layoutBack);
            shareBuilder(3).setText(shareReply.getCon()).setImage(bitmap)
                    .setUrl(shareReply.getUrl()).show();
        }
    }

    @Override
    public boolean onResponse(String tag, ResponseData jsonResult) {
        switch (jsonResult.requestId) {
            case REQUEST_SHARE_UPLOAD:
                // The reply object is read from the "res" field of the response and shared right
                // away.
                shareReply = jsonResult.getObject(ShareMissionBenaRep.class, new String[]{"res"});
                showShareImage();
                break;

            // The coin reward is also applied locally: 10 coins are added, isShare is set to 1 and
            // saved, so updateShareVisibility hides the coin hint on later visits.
            case REQUEST_SHARE_COIN:
                // 分享金币增加成功,
                Logger.i(TAG, "分享闯关加金币成功 >>> ");
                resultHelper.resetAddCoinLayout();

                layoutAddCoin.setVisibility(View.INVISIBLE);

                // layoutAddCoin2 exists only once the record panel has been built.
                if (layoutAddCoin2 != null) {
                    layoutAddCoin2.setVisibility(View.INVISIBLE);
                }

                // 加金币, 本地也保存一个
                UserKeys.UserSession.addCoins(10);
                currentMission.isShare = 1;
                MissionCache.saveMission(currentMission);
                showToast("分享成功，获得10个金币");

                break;
            default:
                break;
        }
        // Returns true for every request id.
        return true;
    }

    @Override
    public void onRequestError(int reqcode, int actionId, String tag, Throwable cause) {
        switch (reqcode) {
            case REQUEST_SHARE_UPLOAD:
                showToast(ResponseData.errorMessage(actionId, tag, "获取分享信息失败"));
                break;

            case REQUEST_SHARE_COIN:
                // No fallback text is given for the coin request, unlike the upload request.
                showToast(ResponseData.errorMessage(actionId, tag, null));
                break;
        }
    }

    /**
     * Runs after every request, so the loading view shown by shareLesson is hidden on success and
     * failure alike.
     */
    @Override
    public void onRequestFinished(int requestCode, boolean cancelled) {
        hideLoading();
    }

    @Override
    public void onPause() {
        pauseRecording();
        super.onPause();
    }

    /**
     * Runs on every pause even if the record panel was never opened; showStartButton and the null
     * check cover that case.
     */
    private void pauseRecording() {
        showStartButton();
        if (recordPlayer != null) {
            recordPlayer.stopAll();
        }
    }

    // ---------------下面是录音部分的 ---------------------
    // 显示录音播放, 第一次
    private void startRecordMode() {
        Logger.i(TAG, "初始化播放闯关录音逻辑 >>> ");
        if (listSentence == null) {
            bindRecordViews();
            addShareFooter();
            setRecordListeners();
            initRecordAdapter();
        }
        layoutPassFirst.setVisibility(View.INVISIBLE);
        layoutRecord.setVisibility(View.VISIBLE);
        // 刷新按钮
        btnShare2.setText(btnShare.getText());
        recordPlayer.playSentence(0, true);
        showPauseButton();
    }

    /**
     * The share button and second coin hint live in a list footer, so they scroll below the
     * sentences; the footer is added before the adapter is set.
     */
    private void addShareFooter() {
        View footerShareView = View.inflate(getActivity(),
                R.layout.activity_lesson_sentence_thr_pass_sharbtn, null);

        listSentence.addFooterView(footerShareView);
        layoutAddCoin2 = (LinearLayout) footerShareView.findViewById(R.id.mLlAddCoin2);
        btnShare2 = (Button) footerShareView.findViewById(R.id.mBtnShare2);
    }

    private void bindRecordViews() {
        listSentence = (ListView) findView(R.id.mLvSentence);
        layoutLeftInvisible = (LinearLayout) findView(R.id.mLeftInvisible);
        btnStartRecord = (Button) findView(R.id.mBtnStartRecord);
        layoutNext2 = (RelativeLayout) findView(R.id.mRlNext2);
        btnAgain2 = (Button) findView(R.id.mBtnAgain2);
        btnComplete2 = (Button) findView(R.id.mBtnComplete2);
        btnPauseRecord = (Button) findView(R.id.mBtnPauseRecord);
        progressDown2 = (RoundProgressBar) findView(R.id.mBbDown2);
    }

    private void setRecordListeners() {
        layoutLeftInvisible.setOnClickListener(this);
        btnStartRecord.setOnClickListener(this);
        btnPauseRecord.setOnClickListener(this);
        btnAgain2.setOnClickListener(this);
        layoutNext2.setOnClickListener(this);
        btnComplete2.setOnClickListener(this);
        btnShare2.setOnClickListener(this);
        listSentence.setOnItemClickListener(this);
    }

    /**
     * The second panel copies the first panel's next, complete and coin hint visibility once, at
     * build time.
     */
    private void initRecordAdapter() {
        // 按钮判断
        layoutNext2.setVisibility(layoutNext.getVisibility());
        btnComplete2.setVisibility(btnComplete.getVisibility());
        layoutAddCoin2.setVisibility(layoutAddCoin.getVisibility());

        RelativeLayout rlLayout = (RelativeLayout) findView(R.id.mRlLayout);
        // The keyword popup is added hidden over the main content layout; onItemClick hides it
        // again before each sentence plays.
        keywordView = new TipPopup(getActivity());
        keywordView.setVisibility(View.INVISIBLE);
        rlLayout.addView(keywordView);

        // RankGestureListener is assigned to the SentenceAdapter field, so it is used here as the
        // list adapter and player.
        recordPlayer = new RankGestureListener(this, getActivity());
        listSentence.setAdapter(recordPlayer);
        recordPlayer.setListView(listSentence);
    }

    /**
     * Tapping a row plays that row's sentence with false as the second argument, while the start
     * button and first open pass true.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showPauseButton();
        keywordView.setVisibility(View.INVISIBLE);
        recordPlayer.playSentence(position, false);
    }

    /**
     * btnStartRecord is null until the record panel is built, so both toggles do nothing before
     * then.
     */
    private void showPauseButton() {
        if (btnStartRecord != null) {
            btnStartRecord.setVisibility(View.GONE);
            btnPauseRecord.setVisibility(View.VISIBLE);
        }
    }

    final void showStartButton() {
        if (btnStartRecord != null) {
            btnPauseRecord.setVisibility(View.GONE);
            btnStartRecord.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The rank panel is closed first; only when it was not shown is the record panel closed.
     * Returning false leaves the back press to the caller.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        if (resultHelper != null) {
            if (resultHelper.dismissIfShown()) {
                btnShare.setVisibility(View.VISIBLE);
                layoutAddCoin.setVisibility(canShare ? View.VISIBLE : View.GONE);
                handled = true;
            } else if (layoutRecord.getVisibility() == View.VISIBLE) {
                handled = hideRecordPanel();
            }
        }

        return handled;
    }

    /**
     * The result panel is invisible only after startRecordMode, so recordPlayer is already created
     * when this branch runs; otherwise nothing changes and false is returned.
     */
    private boolean hideRecordPanel() {
        if (layoutPassFirst.getVisibility() == View.INVISIBLE) {
            layoutPassFirst.setVisibility(View.VISIBLE);
            layoutRecord.setVisibility(View.GONE);
            recordPlayer.stopAll();
            return true;
        }

        return false;
    }

}
