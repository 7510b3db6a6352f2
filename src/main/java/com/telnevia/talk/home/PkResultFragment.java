/*
 * Shows the outcome of a score contest (PK) between the user and an opponent, and lets the user
 * share it, retry it or replay the recorded sentences. There are two entry paths, chosen by the
 * KEY_TYPE argument. By default the result is built from LessonManager's current mission, score
 * and opponent: a verdict is chosen, and the score is saved and submitted with a zip of the
 * recordings. When the argument is TYPE_PK_RECORD, a stored result is fetched by pk id and shown
 * with the server's verdict and coin amounts. Win and draw results queue delayed MSG_* codes, and
 * onEvent runs the matching animation steps; the 2016–2019 codes drive the PkSuccessView overlay.
 * Sharing fetches share info once, caches it, then captures backLayout as the share image.
 */
package com.telnevia.talk.home;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.acc.UserBean;
import com.telnevia.talk.bean.lesson.MissionBean;
import com.telnevia.talk.bean.lesson.PkResult;
import com.telnevia.talk.bean.lesson.ShareMissionBenaRep;
import com.telnevia.talk.cache.store.MissionCache;
import com.telnevia.talk.cache.store.MyLessonCache;
import com.telnevia.talk.cache.store.UserKeys;
import com.telnevia.talk.core.LessonManager;
import com.telnevia.talk.exercise.adapter.SentenceAdapter;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.net.TimeUtil;
import com.telnevia.talk.profile.TeacherInfoFragment;
import com.telnevia.talk.util.AnimationHelper;
import com.telnevia.talk.util.DialogHelper;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.telnevia.talk.util.MediaPlayerHelper;
import com.telnevia.talk.util.ScreenCapture;
import com.telnevia.talk.util.TaskStatusHelper;
import com.telnevia.talk.view.customtextview.TipPopup;
import com.talk51.afast.log.Logger;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.utils.ZipUtil;
import com.talk51.afast.view.RecycleImageView;

import app.database.RemoteDb.RemoteMapStore;
import app.database.RemoteDb.RemoteValues;
import app.frame.Analytics;
import app.frame.ClickGuard;
import app.frame.ActivityHost.ActivityLauncher;
import app.frame.Closeables.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;

/**
 * PK结果页面
 */
public class PkResultFragment extends BaseTitleFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        ParamKeys, RequestBuilder.RequestListener, RequestBuilder.RequestCallback, ApiCallback {
    /**
     * Message codes queued with delays by showWinOrDraw and handled in onEvent, each starting one
     * step of the result animation.
     */
    private static final int MSG_START_BG = 2004;
    private static final int MSG_INFO_FADE = 2005;
    private static final int REQ_DEFAULT = 100;
    // 分享的请求
    private static final int REQ_SHARE = 101;
    /**
     * Request ids matched against requestId in onResponse and the id in onRequestError to route
     * each reply.
     */
    private static final int REQ_SHARE_REWARD = 102;
    private static final int REQ_PK_RESULT = 103;
    private static final String TAG = PkResultFragment.class.getSimpleName();
    private static final String STAT_PK_PASSED = "tj_lesson_pk_passed";
    private static final String STAT_PK_SUCCESS = "tj_lesson_pk_success";
    /**
     * Dialog id passed to both showDialog and dismissDialog, so the non-WiFi upload confirmation
     * can be closed from its buttons.
     */
    private static final int DIALOG_UPLOAD = 301;
    private static final int MSG_LIGHT = 2001;
    private static final int MSG_FLAG_LEFT = 2002;
    private static final int MSG_FLAG_RIGHT = 2003;

    // 参数的key
    public static final String KEY_TOTAL = "total";
    /**
     * Any value other than TYPE_PK_RECORD, including a missing argument (0), selects the local
     * result path.
     */
    public static final String KEY_TYPE = "type";
    public static final String KEY_PK_ID = "pkid";

    public static final int REQUEST_CODE = 2000;
    public static final int TYPE_PK_RECORD = 1;
    private String missionId; // 关卡ID
    private int myScore; // 本次成绩
    private UserBean user; // 用户信息
    /**
     * Filled from LessonManager on the local path and rebuilt from the server result on the record
     * path, so later comparisons and share parameters can read the opponent from here in both
     * modes.
     */
    private LessonManager.PkInfo pkInfo; // 对手的PK信息
    private ImageView winStar; // 过关星星
    private ImageView pkCoinIcon; // 对手金币图标
    private ImageView pkKCoinIcon; // 对手K币图标
    private TextView myNameText; // 用户昵称

    private TextView pkNameText; // PK昵称
    private TextView pkScoreText; // PK成绩
    private TextView myScoreText; // 本次成绩
    private TextView myCoinText; // 我的金币
    private TextView myKCoinText; // 我的K币
    private TextView pkCoinText; // 对手金币
    private TextView pkKCoinText; // 对手K币
    private TextView recordText; // 闯关成绩单
    private TextView netErrorText; // 网络错误的提示
    private TextView errorBackText; // 返回
    private RecycleImageView myPhoto; // 我的头像
    private RecycleImageView pkPhoto; // 对手头像
    private RelativeLayout recordLayout; // 整个闯关成绩单模块布局
    private RelativeLayout passFirstLayout; // 第一次进入闯关成绩单显示的布局
    private RelativeLayout centerLayout; // 中间模块的布局
    private RelativeLayout backLayout; // 用于在结束后截图
    private RelativeLayout bgInfoLayout; // 用于过渡动画的结束布局的渐显
    private RelativeLayout shareLayout;
    private RelativeLayout lightLayout; // 光圈的容器
    private LinearLayout addCoinLayout; // 加币的布局
    private ImageView leftFlag; // 我的标志
    private ImageView rightFlag; // 对手标志
    private ImageView startBg; // 游戏开始的背景
    private ImageView bar; // 过关星星动画的底板
    private ImageView pkResultIcon; // PK成功、失败、平局的图标
    private ImageView pkResultCircle; // 底板上的大圆圈
    private ImageView pkWinStar; // 过关星星的另一个隐藏星星，PK成功（失败）
    private ImageView myCoinIcon; // 我的金币图标
    private ImageView myKCoinIcon; // 我的K币图标
    private ImageView lightImage; // 背景动画的光圈
    private Button againButton;
    // 底部操作按钮
    private Button continueButton;
    private Button shareButton;
    private Button exerciseButton;
    private MissionBean mission; // 本关卡
    private MissionBean nextMission; // 下一关卡
    private LinearLayout bottomButtons; // 底部的按钮布局
    private View separator;
    private ShareMissionBenaRep shareInfo = null; // 分享信息
    private DisplayImageOptions imageOptions; // 图片加载配置
    private LessonManager lessonManager;
    // 屏幕密度
    private int density;
    private boolean shareRewarded = false; // 是否已领取分享的金币
    private PkSuccessView pkSuccessView;
    /**
     * Captured once when the view is built and later sent as shareTime with the share-reward
     * request.
     */
    private long serverTime; // 时间戳
    private ClickGuard clickGuard = new ClickGuard(); // 防止重复点击
    // PK状态：1 成功，2 失败，3 平局
    private int pkState = 0;
    // 页面类型
    private int pageType = 0;
    /**
     * pkResult is only assigned on the record path and stays null on the local path, so every read
     * of it is guarded by a pageType check or by pkResult != null.
     */
    private String pkId;
    private PkResult pkResult;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and reused on later onCreateView calls, so the result logic,
        // sounds and requests run once per fragment instance.
        if (rootView == null) {
            Analytics.onEvent(STAT_PK_PASSED, "进入");
            rootView = inflater.inflate(R.layout.frag_lesson_pk_passed, null);
            setPageName("PK结果页面");
            // Truncated to an int, so 1.5 becomes 1 and 2.75 becomes 2. Pixel offsets are built
            // from the exact density through dpToPx instead.
            density = (int) getActivity().getResources().getDisplayMetrics().density;
            serverTime = TimeUtil.currentTime();
            imageOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_nologin_person, R.drawable.bg_nologin_person, R.drawable.bg_nologin_person, 300);
            initViews();
            arguments = getArguments();
            if (arguments != null) {
                pageType = arguments.getInt(KEY_TYPE, 0);
            }
            // Record mode needs the network to load the result. Offline, the loading layout is
            // replaced by the retry text and back link, and tapping the retry text calls
            // requestPkResult again.
            if (pageType == TYPE_PK_RECORD) {
                if (NetUtil.checkNet(getActivity())) {
                    requestPkResult();
                } else {
                    netErrorText.setVisibility(View.VISIBLE);
                    errorBackText.setVisibility(View.VISIBLE);
                    passFirstLayout.setVisibility(View.GONE);
                }
            } else {
                showLocalResult();
            }
            adjustForNavigationBar();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the "isRecord" flag in the "record" store is set, it is cleared and "isPkPassed" is
        // set in its place. Both writes happen only after the flag is read as true.
        RemoteMapStore mapStore = new RemoteMapStore("record");
        boolean isRecord = mapStore.getBoolean("isRecord");
        if (isRecord) {
            RemoteValues.putBoolean("record", "isRecord", false);
            RemoteValues.putBoolean("record", "isPkPassed", true);
        }
    }

    private void initViews() {
        myPhoto = (RecycleImageView) findView(R.id.mIvMyPhoto);
        pkPhoto = (RecycleImageView) findView(R.id.mIvPkPhoto);
        lightLayout = (RelativeLayout) findView(R.id.mRlLight);
        winStar = (ImageView) findView(R.id.mIvWin);
        pkWinStar = (ImageView) findView(R.id.mIvPKWin);
        leftFlag = (ImageView) findView(R.id.mIvFlagLeft);
        rightFlag = (ImageView) findView(R.id.mIvFlagRight);
        startBg = (ImageView) findView(R.id.mIvBgStart);
        bar = (ImageView) findView(R.id.mIvBar);
        pkResultIcon = (ImageView) findView(R.id.mIvPkSuccess);
        pkResultCircle = (ImageView) findView(R.id.mIvPkSuccessCircle);
        myCoinIcon = (ImageView) findView(R.id.mIvMyCoin);
        myKCoinIcon = (ImageView) findView(R.id.mIvMyKCoin);
        pkCoinIcon = (ImageView) findView(R.id.mIvPkCoin);
        pkKCoinIcon = (ImageView) findView(R.id.mIvPkKCoin);
        recordText = (TextView) findView(R.id.mTvRecord);
        myNameText = (TextView) findView(R.id.mTvMyName);
        pkNameText = (TextView) findView(R.id.mTvPKName);
        pkScoreText = (TextView) findView(R.id.mTvPKScore);
        myScoreText = (TextView) findView(R.id.mTvMyScore);
        netErrorText = (TextView) findView(R.id.mTvNetError);
        errorBackText = (TextView) findView(R.id.mTvErrorBack);
        myCoinText = (TextView) findView(R.id.mTvMyCoin);
        myKCoinText = (TextView) findView(R.id.mTvMyKCoin);
        pkCoinText = (TextView) findView(R.id.mTvPkCoin);
        pkKCoinText = (TextView) findView(R.id.mTvPkKCoin);
        againButton = (Button) findView(R.id.mBtnAgain);
        continueButton = (Button) findView(R.id.mBtnCon);
        shareButton = (Button) findView(R.id.mBtnShare);
        exerciseButton = (Button) findView(R.id.mBtnEx);
        recordLayout = (RelativeLayout) findView(R.id.mRlThrRecor);
        passFirstLayout = (RelativeLayout) findView(R.id.mRlPassFrist);
        centerLayout = (RelativeLayout) findView(R.id.mRlLayout);
        backLayout = (RelativeLayout) findView(R.id.mRlBack);
        bgInfoLayout = (RelativeLayout) findView(R.id.mRLBgInfo);
        shareLayout = (RelativeLayout) findView(R.id.mRlShare);
        addCoinLayout = (LinearLayout) findView(R.id.mLlAddCoin);
        separator = findView(R.id.mVSp);
        bottomButtons = (LinearLayout) findView(R.id.mLlBomBtn);
    }

    private void showLocalResult() {
        // Creates the reward callback only once, and onDestroy detaches it and sets it back to
        // null.
        if (rewardCallback == null) {
            rewardCallback = TaskStatusHelper.createRewardCallback(getActivity(), 3);
        }
        if (rewardCallback != null) {
            rewardCallback.requestReward();
        }
        if (arguments != null) {
            pkInfo = LessonManager.getInstance().createPkInfo();
            myScore = arguments.getInt(KEY_TOTAL, 0);
            lessonManager = LessonManager.getInstance();
            // -2 is a sentinel for KEY_TOTAL: it hides the share block and the record link. Like
            // any other negative value, it then falls back to the average score. For example,
            // total 85 calls fillScores(85), while total -2 becomes getAverageScore().
            if (myScore == -2) {
                shareLayout.setVisibility(View.GONE);
                recordText.setVisibility(View.INVISIBLE);
                separator.setVisibility(View.VISIBLE);
            }
            if (myScore < 0) {
                myScore = lessonManager.getAverageScore();
            } else {
                lessonManager.fillScores(myScore);
            }
            // The overlay is created before the verdict is chosen because saveRecord→submitRecord
            // registers it as the submission callback.
            pkSuccessView = new PkSuccessView(getActivity(), this, myScore);
            // 获取关卡ID
            missionId = arguments.getString("missionId");
            user = UserKeys.UserSession.getUser();
            // 当前关卡和下一关
            mission = lessonManager.getMission();
            // With no current mission there is nothing to compare or save, so the page closes at
            // once.
            if (mission == null) {
                close(true);
            } else {
                // The next mission is the one with order + 1 in the same lesson. When it is null,
                // this is the last mission, which later drives both the full-pass marker and the
                // submit type.
                nextMission = MissionCache.queryMission(mission.lessonId, mission.order + 1);
                sentenceFiles = lessonManager.getSentenceFileNames();

                myPhoto.init(user.avatar, imageOptions);
                pkPhoto.init(pkInfo.avatar, imageOptions);
                myNameText.setText(user.nickName);
                myScoreText.setText("" + myScore);
                pkNameText.setText(pkInfo.nickname);
                pkScoreText.setText("" + pkInfo.score);
                // Verdict by strict comparison: for example, 85 vs 80 gives pkState 1 (win), 80 vs
                // 80 gives 3 (draw) and 70 vs 80 gives 2 (fail). The score is saved in all three
                // cases.
                if (myScore > pkInfo.score) {
                    log("PK成功 >>>");
                    pkState = 1;
                    showWinOrDraw(true);
                } else if (myScore == pkInfo.score) {
                    pkState = 3;
                    log("PK平局 >>>");
                    showWinOrDraw(false);
                } else {
                    pkState = 2;
                    log("PK失败 >>>");
                    showFail();
                }
                saveRecord();
            }
        }
    }

    private void showRemoteResult() {
        // Copies the server result into a fresh PkInfo and saves it. myCoinPerfect is zeroed, so
        // the combo text is hidden and the share request sends combosGold 0.
        pkInfo = LessonManager.getInstance().createPkInfo();
        pkInfo.score = pkResult.pkScore;
        pkInfo.nickname = pkResult.pkNickName;
        pkInfo.avatar = pkResult.pkAvatar;
        pkInfo.myCoinPerfect = 0;
        pkInfo.userId = pkResult.pkUid;
        pkInfo.missionId = pkResult.missionId;
        pkInfo.lessonId = pkResult.lessonId;
        pkInfo.pkRate = pkResult.pkRate;
        pkInfo.save();
        user = UserKeys.UserSession.getUser();
        // 获取关卡ID
        missionId = pkInfo.missionId;
        myScore = pkResult.myScore;

        myPhoto.init(user.avatar, imageOptions);
        pkPhoto.init(pkResult.pkAvatar, imageOptions);
        myNameText.setText(user.nickName);
        myScoreText.setText("" + myScore);
        pkNameText.setText(pkResult.pkNickName);
        pkScoreText.setText("" + pkResult.pkScore);
        // The server codes differ from pkState: 2 is a win, 3 a draw and 1 a fail. Any other value
        // shows no verdict layout.
        if (pkResult.pkResult == 2) {
            log("PK成功 >>>");
            showWinOrDraw(true);
        } else if (pkResult.pkResult == 3) {
            log("PK平局 >>>");
            showWinOrDraw(false);
        } else if (pkResult.pkResult == 1) {
            log("PK失败 >>>");
            showFail();
        }
        // The retry button is hidden when the opponent's stored score is below 60.
        if (pkResult.pkScore < 60) {
            againButton.setVisibility(View.GONE);
        }
    }

    // 没有实体返回键或Home键时，缩小底部布局
    private void adjustForNavigationBar() {
        // On a device where either physical key is missing, the button bar loses 25 dp and the
        // record link 20 dp. At density 2.75 that is 69 px and 55 px.
        boolean hasBack = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasHome = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
        if (!hasBack || !hasHome) {
            LayoutParams lp = (LayoutParams) bottomButtons.getLayoutParams();
            lp.height -= dpToPx(25);
            bottomButtons.setLayoutParams(lp);
            lp = (LayoutParams) recordText.getLayoutParams();
            lp.height -= dpToPx(20);
            recordText.setLayoutParams(lp);
        }
    }

    /**
     * Uses the exact float density and adds 0.5 before truncating, which rounds positive values to
     * the nearest pixel. For example, 2.75 × 25 = 68.75 becomes 69.
     */
    private int dpToPx(int dp) {
        return (int) (getActivity().getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    /**
     * The record link and share block are hidden before the request. With an empty pk id nothing
     * is sent, so the loading layout stays on screen.
     */
    private void requestPkResult() {
        pkId = arguments.getString(KEY_PK_ID);
        recordText.setVisibility(View.INVISIBLE);
        shareLayout.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(pkId)) {
            RequestBuilder request = new RequestBuilder().setListener(this).setRequestId(REQ_PK_RESULT);
            request.setUrl(ApiUrls.getPKResultUrl);
            request.addParam("pkId", pkId);
            request.send(this);
        }
    }

    /**
     * Sets the main coin text. A combo amount of 0 hides both the detail text and its icon;
     * otherwise it shows the combo amount, signed through formatCoin.
     */
    private void setCoinText(TextView coinTextView, TextView detailTextView, String coinText, int combosGold, ImageView bkCoinImageView) {
        coinTextView.setText(coinText);
        // 如果是0，就不显示文案
        if (combosGold == 0) {
            detailTextView.setVisibility(View.GONE);
            bkCoinImageView.setVisibility(View.GONE);
        } else {
            detailTextView.setText(formatCoin("连击", combosGold));
        }
    }

    /**
     * A negative gap already carries its minus sign, so only non-negative values get "+". For
     * example, ("胜利", 5) gives "胜利+5", -5 gives "胜利-5" and 0 gives "胜利+0".
     */
    private String formatCoin(String prefix, int gap) {
        return gap < 0 ? prefix + gap : prefix + "+" + gap;
    }

    /**
     * Both icons on each side get the same resource: the first argument for the user and the
     * second for the opponent.
     */
    private void setCoinImages(int userKKGold, int pKCoin) {
        myCoinIcon.setImageResource(userKKGold);
        myKCoinIcon.setImageResource(userKKGold);
        pkCoinIcon.setImageResource(pKCoin);
        pkKCoinIcon.setImageResource(pKCoin);
    }

    /**
     * The fail layout is shown at once with no queued animation messages: the flags, bar and win
     * star are hidden, the fail images are swapped in and the fail sound plays. Record mode takes
     * its coin amounts from pkResult; local mode uses fixed texts.
     */
    private void showFail() {
        winStar.setVisibility(View.GONE);
        leftFlag.setVisibility(View.GONE);
        rightFlag.setVisibility(View.GONE);
        bar.setVisibility(View.GONE);
        pkWinStar.setVisibility(View.VISIBLE);
        if (pageType == TYPE_PK_RECORD) {
            // 查看PK成绩单显示
            continueButton.setText(" 返  回 ");
            againButton.setText("挑战TA");
            setCoinText(myCoinText, myKCoinText, "失败-" + pkResult.myCoins, 0, myKCoinIcon);
            setCoinText(pkCoinText, pkKCoinText, formatCoin("胜利", pkResult.pkCoins), pkResult.pkCoinPerfect, pkKCoinIcon);
            exerciseButton.setVisibility(View.VISIBLE);
            ViewHelper.setVisibility(rootView, R.id.line1, View.INVISIBLE);
        } else {
            int rightCount = pkInfo.myCoinPerfect;
            // 失败的状况
            setCoinText(myCoinText, myKCoinText, "失败-10", pkInfo.myCoinPerfect, myKCoinIcon);
            setCoinText(pkCoinText, pkKCoinText, "胜利+2", 0, pkKCoinIcon);
        }
        pkResultIcon.setImageResource(R.drawable.icon_pk_passed_fail);
        backLayout.setBackgroundResource(R.drawable.bg_pk_passed_fail);
        bgInfoLayout.setBackgroundResource(R.drawable.btn_rectangle_blue);
        pkResultCircle.setImageResource(R.drawable.icon_pk_passed_circle_fail);
        startBg.setImageResource(R.drawable.bg_pk_start_fail);
        pkResultCircle.setVisibility(View.VISIBLE);
        pkResultIcon.setVisibility(View.VISIBLE);
        backLayout.setVisibility(View.VISIBLE);
        bgInfoLayout.setVisibility(View.VISIBLE);
        startBg.setVisibility(View.VISIBLE);
        // The fail background appears at once, shifted right by 30 dp, instead of sliding in.
        LayoutParams lp = (LayoutParams) startBg.getLayoutParams();
        lp.leftMargin = dpToPx(30);
        startBg.setLayoutParams(lp);
        MediaPlayerHelper.playRaw(getActivity(), R.raw.pk_fail);
    }

    /**
     * A win shows the add-coin block; a draw hides the win star and swaps in the draw images. Both
     * then scale the verdict icon from 5 down to 1 and queue the animation steps.
     */
    private void showWinOrDraw(boolean isWin) {
        if (isWin) {
            if (pageType == TYPE_PK_RECORD) {
                continueButton.setText(" 返  回 ");
                againButton.setText("挑战TA");
                setCoinText(myCoinText, myKCoinText, "胜利+" + pkResult.myCoins, 0, myKCoinIcon);
                setCoinText(pkCoinText, pkKCoinText, formatCoin("失败", pkResult.pkCoins), pkResult.pkCoinPerfect, pkKCoinIcon);
            } else {
                int rightCount = pkInfo.myCoinPerfect;
                // 胜利的状况
                setCoinText(myCoinText, myKCoinText, "胜利+15", pkInfo.myCoinPerfect, myKCoinIcon);
                setCoinText(pkCoinText, pkKCoinText, "失败+0", 0, pkKCoinIcon);
            }
            addCoinLayout.setVisibility(View.VISIBLE);
        } else {
            // 平局的状况
            if (pageType == TYPE_PK_RECORD) {
                continueButton.setText(" 返  回 ");
                againButton.setText("挑战TA");
                setCoinText(myCoinText, myKCoinText, "平局+" + pkResult.myCoins, 0, myKCoinIcon);
                setCoinText(pkCoinText, pkKCoinText, formatCoin("平局", pkResult.pkCoins), pkResult.pkCoinPerfect, pkKCoinIcon);
                separator.setVisibility(View.VISIBLE);
            } else {
                setCoinText(myCoinText, myKCoinText, "平局+0", pkInfo.myCoinPerfect, myKCoinIcon);
                setCoinText(pkCoinText, pkKCoinText, "平局+0", 0, pkKCoinIcon);
            }
            winStar.setVisibility(View.GONE);
            pkResultIcon.setImageResource(R.drawable.icon_pk_passed_draw);
            pkResultCircle.setImageResource(R.drawable.icon_pk_passed_circle_draw);
        }
        // The queued delays set the step order: background and circle at 400, light at 450, left
        // flag at 500, then right flag and info fade at 550.
        PkSuccessView.scaleAnimation(pkResultIcon, 5.0F, 1.0F);
        sendMessage(MSG_START_BG, 0, null, 400);
        sendMessage(MSG_FLAG_LEFT, 0, null, 500);
        sendMessage(MSG_FLAG_RIGHT, 0, null, 550);
        sendMessage(MSG_LIGHT, 0, null, 450);
        sendMessage(MSG_INFO_FADE, 0, null, 550);

    }

    @Override
    public void onEvent(int command, int result, Object data) {
        switch (command) {
            case 103:
                // 分享结果的回调
                if (result > 0 && myScore > pkInfo.score) {
                    // Only a reported success (result > 0) on a won PK leads to the reward
                    // request, and it is sent only until shareRewarded is set. After that, a share
                    // just shows a toast.
                    if (!shareRewarded) {
                        Logger.i(TAG, "收到分享成功的回调消息 >>> ");
                        RequestBuilder request = new RequestBuilder().setRequestId(REQ_SHARE_REWARD).setListener(this);
                        request.addParam("recordId", shareInfo.getRecordId()).addParam("missionId", missionId).addParam("shareType", 2).addParam("shareTime", (double) serverTime);
                        request.setUrl(ApiUrls.userShareSuccessUrl).send(this);
                    } else {
                        showToast("分享成功");
                    }
                } else {
                    Logger.i(TAG, "PK没有成功不增加金币 >>> ");
                }
                break;
            case MSG_LIGHT:
                // A new light view is added on each delivery, and lightImage keeps the latest one
                // so onDestroy can stop its animation.
                lightImage = new ImageView(getActivity());
                lightImage.setImageResource(R.drawable.bg_pk_passed);
                LayoutParams light = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                lightLayout.addView(lightImage, light);
                PkSuccessView.fadeAnimation(lightImage);
                PkSuccessView.startRotation(lightImage);
                break;
            case MSG_FLAG_LEFT:
                PkSuccessView.slideAnimation(leftFlag, 300.0F, 0.0F);
                AnimationHelper.startFlash(leftFlag);
                break;
            case MSG_FLAG_RIGHT:
                PkSuccessView.slideAnimation(rightFlag, 300.0F, 0.0F);
                AnimationHelper.startFlash(rightFlag);
                break;
            case MSG_START_BG:
                bar.setVisibility(View.VISIBLE);
                startBg.setVisibility(View.VISIBLE);
                PkSuccessView.slideAnimation(startBg, 300.0F, 0.0F);
                PkSuccessView.slideAnimation(pkResultCircle, 300.0F, 0.0F);
                break;
            // Fades in the info panel and plays the success sound, which also plays for a draw.
            // The add-coin bounce runs only when the scores differ; on the record path it also
            // needs pkResult to be something other than 3. Because of the short-circuit, pkResult
            // is never read on the local path. The reverse repeat mode makes each repeat play
            // backward, so the block moves back and forth until the share reward clears it.
            case MSG_INFO_FADE:
                PkSuccessView.fadeAnimation((View) bgInfoLayout);
                MediaPlayerHelper.playRaw(getActivity(), R.raw.pk_success);
                // 胜利加币
                if ((pageType != TYPE_PK_RECORD || pkResult.pkResult != 3) && myScore != pkInfo.score) {
                    TranslateAnimation animation = PkSuccessView.slideAnimation(addCoinLayout, 10.0F, 0.0F, 300L, false, -1);
                    animation.setRepeatMode(Animation.REVERSE);
                    addCoinLayout.startAnimation(animation);
                }
                break;
            // The overlay hides the bottom buttons; the rank cancel button and onBackPressed show
            // them again.
            case 2016:
                pkSuccessView.show(centerLayout);
                bottomButtons.setVisibility(View.INVISIBLE);
                break;
            case 2017:
                pkSuccessView.showButtons();
                break;
            case 2018:
                pkSuccessView.animateEntrance();
                MediaPlayerHelper.playRaw(getActivity(), R.raw.pk_rank);
                break;
            case 2019:
                pkSuccessView.animateRankPanels();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that the click guard treats as too fast are dropped before any case runs.
        if (!clickGuard.isFastClick()) {
            switch (v.getId()) {
                case R.id.mTvNetError:
                    if (!NetUtil.checkNet(getActivity())) {
                        showToast("请检查你的网络");
                    } else {
                        netErrorText.setVisibility(View.GONE);
                        errorBackText.setVisibility(View.GONE);
                        passFirstLayout.setVisibility(View.VISIBLE);
                        requestPkResult();
                    }
                    break;
                case R.id.mTvRecord:
                    Analytics.onEvent(STAT_PK_PASSED, "回看PK成绩单");
                    showRecordPlayer();
                    break;
                // Both share buttons stop playback first. Off WiFi, they ask before uploading the
                // recordings; on WiFi, they share at once.
                case R.id.mBtnRankShare:
                case R.id.mBtnShare:
                    if (v.getId() == R.id.mBtnShare) {
                        Analytics.onEvent(STAT_PK_PASSED, "分享");
                    } else {
                        Analytics.onEvent(STAT_PK_SUCCESS, "炫耀一下");
                    }
                    if (sentenceAdapter != null) {
                        sentenceAdapter.stopAll();
                    }
                    if (!NetUtil.isWIFIConnection(getActivity())) {
                        showUploadConfirm(1001);
                    } else {
                        shareRecord();
                    }

                    break;
                // Only the left dialog button goes on to share; the right one just closes the
                // dialog.
                case R.id.mBtnDlgRight:
                    dismissDialog(DIALOG_UPLOAD);
                    break;
                case R.id.mBtnDlgLeft:
                    shareRecord();
                    dismissDialog(DIALOG_UPLOAD);
                    break;
                case R.id.mBtnCon: // 返回
                    close(false);
                    Analytics.onEvent(STAT_PK_PASSED, "休息一下");
                    break;
                case R.id.mBtnAgain:
                    Analytics.onEvent(STAT_PK_PASSED, "再来一次");
                    // 再来一次
                    user = UserKeys.UserSession.getUser();
                    // The user is read again so the gold check uses the current balance. Fewer
                    // than 10 blocks the retry with a message.
                    if (user.curGold < 10) {
                        showToast(getResources().getString(R.string.cannot_pk));
                    } else {
                        if (sentenceAdapter != null) {
                            sentenceAdapter.stopAll();
                        }
                        close(false);
                        // The retry opens the pass screen for the same mission in pass_mode 1,
                        // after this page is closed.
                        new ActivityLauncher(this, new PassingFragment()).put("missionId", missionId).put("pass_mode", 1).start();
                    }
                    break;
                case R.id.mLlBack:
                case R.id.mTvErrorBack:
                    // 返回
                    close(false);
                    Analytics.onEvent(STAT_PK_PASSED, "返回");
                    break;
                case R.id.mBtnStartRecord:
                    showPauseState();
                    sentenceAdapter.playSentence(-1, true);
                    break;
                case R.id.mBtnPauseRecord:
                    showStartState();
                    sentenceAdapter.stopAll();
                    break;
                case R.id.mLeftInvisible:
                    hidePlayback();
                    break;
                // This button only acts once a server result exists, because it needs the lesson
                // and mission ids from pkResult.
                case R.id.mBtnEx:
                    if (pkResult != null) {
                        close(false);
                        new ActivityLauncher(this, new LessonDetailFragment())
                                .put("lessonId", pkResult.lessonId)
                                .put("missionId", pkResult.missionId)
                                .start();
                    }
                    break;
                case R.id.rl_pk:
                    Analytics.onEvent(STAT_PK_PASSED, "用户名");
                    break;
                case R.id.mIvPkPhoto:
                    if (pkInfo != null) {
                        new ActivityLauncher(this, new TeacherInfoFragment())
                                .put("id", pkInfo.userId).start();
                    }
                    Analytics.onEvent(STAT_PK_PASSED, "对手头像");
                    break;
                case R.id.mIvMyPhoto:
                    new ActivityLauncher(this, new TeacherInfoFragment())
                            .put("id", user.getId()).start();
                    Analytics.onEvent(STAT_PK_PASSED, "自己头像");
                    break;
                // Dismisses the overlay and restores the bottom buttons, as the back key does.
                case R.id.mBtnRankCancel:
                    Analytics.onEvent(STAT_PK_SUCCESS, "炫耀一下");
                    pkSuccessView.dismiss();
                    bottomButtons.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The id is forwarded to DialogHelper along with the two button labels and the upload notice.
     */
    private void showUploadConfirm(int id) {
        showDialog(DIALOG_UPLOAD, DialogHelper.createDialog(getActivity(), "取消", "上传分享",
                "分享时上传录音，小伙伴们就能听到你的录音了！当前是非WiFi环境，是否继续上传并分享？", id), false,
                R.style.SpecialDialog);
    }

    /**
     * 提交记录
     */
    private void saveRecord() {
        // 分数不低于原来的才更新
        if (myScore >= mission.curScore) {
            // Runs only when the new score is at least the stored one. For example, 72 over a
            // stored 50 updates, 40 against 50 does nothing and 72 against 72 still rewrites. The
            // old score is kept so the 60 threshold crossing can be detected.
            int oldScore = mission.curScore;
            MissionCache.updateScore(mission, myScore);
            sendEvent(2401, 0, mission);
            // Submission needs a score of 60 or more. The lesson is only marked done when this
            // crosses 60 for the first time: 50→72 marks it and submits, while 72→80 only submits.
            if (myScore >= 60) {
                if (oldScore < 60) {
                    LessonManager.markLessonDone(mission.lessonId, 0);
                    MyLessonCache.refreshRate(mission.lessonId);
                    MyLessonCache.updateTime = System.currentTimeMillis();

                    // When there is no next mission, passing this one passes the whole lesson.
                    if (nextMission == null) {// 通关了
                        Logger.i(TAG, "开启通关的标记");
                        // Set the full-pass marker for this lesson in one commit.
                        RemoteMapStore mapStore = new RemoteMapStore(null);
                        mapStore.open("passAll");
                        mapStore.putBoolean("on", true);
                        mapStore.putString("lessonID", mission.lessonId);
                        mapStore.commit(false);
                    }
                }
                submitRecord();
            }
        }
    }

    /**
     * The submission callback is set on TimeUtil before submitting, so the result reaches the
     * overlay. onDestroy clears it again.
     */
    private void submitRecord() {
        if (mission != null) {
            TimeUtil.getInstance().setCallback(new TimeUtil.MissionCallback(pkSuccessView, missionId));

            // If zipping fails, an empty path is sent. The final argument is 3 for the last
            // mission of the lesson and 2 otherwise.
            File f = zipRecordFile();
            TimeUtil.submitRecord(missionId, myScore, f != null ? f.getPath() : "",
                    nextMission == null ? 3 : 2, lessonManager.getScoreString(), mission.lessonId);
        }
    }

    /**
     * Names of the recorded sentence files, set only on the local path. They are set to null after
     * the first zip attempt, whether it succeeded or not.
     */
    private String[] sentenceFiles = null;
    private File zipFile = null;

    /**
     * The zip is made at most once and kept in zipFile, so submitRecord and shareRecord upload the
     * same archive. A failed or impossible attempt still sets sentenceFiles to null, so later
     * calls return null without retrying.
     */
    private File zipRecordFile() {
        if (zipFile == null && sentenceFiles != null) {
            File dir = lessonManager.getAudioDir();
            if (dir != null && dir.exists()) {
                // The archive is written next to the audio folder, named after the folder plus the
                // current time in milliseconds.
                File zip = new File(dir.getParent(), dir.getName() + "_" + System.currentTimeMillis() + ".zip");
                try {
                    ZipUtil.zip(zip, dir, sentenceFiles);
                    sentenceFiles = null;
                    return zipFile = zip;
                } catch (Exception e) {
                    sentenceFiles = null;
                    e.printStackTrace();
                }
            } else {
                sentenceFiles = null;
            }
        }
        return zipFile;
    }

    /**
     * 分享的方法
     */
    private void shareRecord() {
        // Without a network, the method stops before any loading indicator is shown.
        if (!NetUtil.checkNet(getActivity())) {
            showToast("请检查您的网络是否正常");
            return;
        }
        // Share info is fetched from the server only once. Once it is cached, later shares go
        // straight to the dialog.
        if (shareInfo == null) {
            showLoading(true);
            int cScore = pkInfo.score;
            String cId = pkInfo.userId;
            // Record mode takes the opponent from the server result, because pkInfo's userId is
            // rebuilt from it.
            if (pageType == TYPE_PK_RECORD) {
                cScore = pkResult.pkScore;
                cId = pkResult.pkUid;
            }
            RequestBuilder request = new RequestBuilder().setRequestId(REQ_SHARE).setListener(this);
            // pkResult is 1 only for a strict win. For example, 80 vs 80 sends 0 and 81 vs 80
            // sends 1.
            request.addParam("missionId", missionId).addParam("score", myScore).addParam("shareType", 2)
                    .addParam("pkResult", myScore <= cScore ? 0 : 1).addParam("pkUid", cId).addParam("pkScore", cScore)
                    .addParam("combosGold", pkInfo.myCoinPerfect);
            // A failure to attach the archive is only printed, and the request is sent without the
            // file.
            try {
                request.addParam("file", zipRecordFile());
            } catch (Exception e) {
                e.printStackTrace();
            }
            request.setUrl(ApiUrls.shareMissionUrl).send(this);
        } else {
            showShareDialog();
        }
    }

    /**
     * Captures backLayout when the dialog opens, so the shared image shows whatever the result
     * layout displays at that moment.
     */
    private void showShareDialog() {
        if (shareInfo != null) {
            Bitmap bitmap = ScreenCapture.capture(backLayout);
            shareBuilder(3).setText(shareInfo.getCon()).setImage(bitmap)
                    .setUrl(shareInfo.getUrl()).show();
        }
    }

    @Override
    public boolean onResponse(String url, ResponseData data) {
        switch (data.requestId) {
            case REQ_SHARE:
                // 拿到分享内容后弹出分享
                shareInfo = data.getObject(ShareMissionBenaRep.class, new String[]{"res"});
                // The dialog opens right after the reply arrives. If the reply parses to null,
                // nothing is shown and the next share asks the server again.
                showShareDialog();
                break;
            case REQ_SHARE_REWARD:
                Logger.i(TAG, "分享闯关加金币成功 >>> ");
                // Setting the flag makes later share callbacks only show a toast. All add-coin
                // hints (page, overlay, footer) are hidden and the local balance gains the same 10
                // coins named in the toast.
                shareRewarded = true;
                addCoinLayout.clearAnimation();
                addCoinLayout.setVisibility(View.INVISIBLE);
                pkSuccessView.resetAddCoinLayout();
                if (addCoinFooter != null) {
                    addCoinFooter.setVisibility(View.INVISIBLE);
                }
                UserKeys.UserSession.addCoins(10);
                showToast("分享成功，获得10个金币");
                break;
            case REQ_PK_RESULT:
                // The server result must be stored before showRemoteResult, which reads pkResult
                // throughout.
                pkResult = data.getObject(PkResult.class, new String[]{"res"});
                showRemoteResult();
                break;
            default:
                break;
        }
        // The loading indicator is hidden after every reply, and true is returned for every
        // request id.
        hideLoading();
        return true;
    }

    /**
     * The loading indicator is hidden first for every failed request. Share failures use a default
     * message; reward failures pass null as the fallback.
     */
    @Override
    public void onRequestError(int id, int code, String msg, Throwable e) {
        hideLoading();
        switch (id) {
            case REQ_SHARE:
                showToast(ResponseData.errorMessage(code, msg, "获取分享信息失败"));
                break;
            case REQ_SHARE_REWARD:
                showToast(ResponseData.errorMessage(code, msg, null));
                break;
            default:
                // A failed PK-result request shows the retry text and back link in place of the
                // loading layout.
                if (id == REQ_PK_RESULT) {
                    netErrorText.setVisibility(View.VISIBLE);
                    errorBackText.setVisibility(View.VISIBLE);
                    passFirstLayout.setVisibility(View.GONE);
                }
                log("开启上升排行榜页面  >>>Error");
                break;
        }
    }

    @Override
    public void onDestroy() {
        if (sentenceAdapter != null) {
            sentenceAdapter.stopAll();
        }
        if (rewardCallback != null) {
            rewardCallback.detach();
            rewardCallback = null;
        }
        // Clearing the TimeUtil callback keeps a late submission reply from reaching this
        // fragment's overlay after it is destroyed.
        TimeUtil.getInstance().setCallback((RequestBuilder.RequestListener2) null);
        if (lightImage != null) {
            lightImage.clearAnimation();
        }
        if (pkSuccessView != null) {
            pkSuccessView.clearAnimations();
        }
        super.onDestroy();
    }

    /**
     * The list, buttons and adapter are set up lazily on first use, keyed on sentenceList being
     * null. Each call swaps the result layout for the record layout and plays from position 0.
     */
    private void showRecordPlayer() {
        Logger.i(TAG, "初始化播放闯关录音逻辑 >>> ");
        if (sentenceList == null) {
            findSentenceViews();
            setListeners();
            setupRecordAdapter();
        }
        passFirstLayout.setVisibility(View.INVISIBLE);
        recordLayout.setVisibility(View.VISIBLE);
        sentenceAdapter.playSentence(0, true);
        showPauseState();
    }

    /**
     * The footer's add-coin block starts hidden, and a successful share reward keeps it hidden if
     * the footer exists.
     */
    private void addShareFooter() {
        View footer = View.inflate(getActivity(), R.layout.activity_lesson_sentence_thr_pass_sharbtn, null);
        sentenceList.addFooterView(footer);
        addCoinFooter = (LinearLayout) footer.findViewById(R.id.mLlAddCoin2);
        addCoinFooter.setVisibility(View.GONE);
    }

    /**
     * Playback state: these views and the adapter stay null until showRecordPlayer first runs.
     */
    private SentenceAdapter sentenceAdapter;
    TipPopup tipPopup;
    private Button startRecordButton;
    private Button pauseRecordButton;
    private Button spareButton;
    private ListView sentenceList;
    private LinearLayout addCoinFooter;
    private Bundle arguments;
    private TaskStatusHelper.TaskRewardCallback rewardCallback;

    private void findSentenceViews() {
        sentenceList = (ListView) findView(R.id.mLvSentence);
        startRecordButton = (Button) findView(R.id.mBtnStartRecord);
        pauseRecordButton = (Button) findView(R.id.mBtnPauseRecord);
    }

    private void setListeners() {
        sentenceList.setOnItemClickListener(this);
    }

    /**
     * The hint popup is added hidden into the centre layout, and onItemClick keeps it hidden. The
     * adapter is built with this fragment and given the list.
     */
    private void setupRecordAdapter() {
        RelativeLayout hintsView = (RelativeLayout) findView(R.id.mRlLayout);
        tipPopup = new TipPopup(getActivity());
        tipPopup.setVisibility(View.INVISIBLE);
        hintsView.addView(tipPopup);

        sentenceAdapter = new CallbackItemView(this, getActivity());
        sentenceList.setAdapter(sentenceAdapter);
        sentenceAdapter.setListView(sentenceList);
    }

    /**
     * Any tap on a list row switches the controls to the pause state before the row's playback is
     * toggled.
     */
    @Override
    public void onItemClick(AdapterView<?> p, View v, int i, long id) {
        showPauseState();
        tipPopup.setVisibility(View.INVISIBLE);
        // 点击切换当前录音条目的播放状态
        sentenceAdapter.playSentence(i, false);
    }

    /**
     * The null check covers calls made before showRecordPlayer has looked up the buttons.
     */
    private void showPauseState() {
        if (startRecordButton != null) {
            startRecordButton.setVisibility(View.GONE);
            pauseRecordButton.setVisibility(View.VISIBLE);
        }
    }

    final void showStartState() {
        if (startRecordButton != null) {
            pauseRecordButton.setVisibility(View.GONE);
            startRecordButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The overlay is closed before playback, and only one of them per press. Returns true when
     * either was closed and false when neither was open.
     */
    @Override
    public boolean onBackPressed() {
        boolean page = false;
        if (pkSuccessView != null && pkSuccessView.dismissIfShown()) {
            bottomButtons.setVisibility(View.VISIBLE);
            page = true;
        } else {
            if (recordLayout.getVisibility() == View.VISIBLE) {
                page = hidePlayback();
            }
        }
        return page;
    }

    /**
     * Returns true only when the record layout was visible. In that case it restores the result
     * layout and stops all audio.
     */
    private boolean hidePlayback() {
        boolean page = false;
        if (recordLayout.getVisibility() == View.VISIBLE) {
            recordLayout.setVisibility(View.GONE);
            passFirstLayout.setVisibility(View.VISIBLE);
            sentenceAdapter.stopAll();
            page = true;
        }
        return page;
    }
}
