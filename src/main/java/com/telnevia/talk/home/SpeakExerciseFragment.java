/*
 * Runs the speaking practice screen for one mission. It loads the mission's sentences through the
 * shared LessonManager, lists them with a SpeakAnswerAdapter and attaches one shared
 * SpeakRecordView to the selected row. A small state machine (idle, playing, paused) plays the
 * sentences in order, driven by helper listener and task classes that read and write this
 * fragment's package-private fields. Coin rewards run as a chain of animations whose ends come
 * back through sendMessage and onEvent, after which the gold total and progress bar are refreshed.
 * An easy/hard switch slides an icon and changes the adapter's type.
 */
package com.telnevia.talk.home;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.bean.lesson.MissionBean;
import com.telnevia.talk.cache.store.SentenceCache;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.core.LessonManager;
import com.telnevia.talk.core.StatsReporter;
import com.telnevia.talk.exercise.adapter.ExerciseSentenceAdapter;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.listen.ListenReceiver;
import com.telnevia.talk.util.MediaPlayerHelper;
import com.telnevia.talk.view.DictFloatView;
import com.telnevia.talk.view.ExerciseItemView;
import com.telnevia.talk.view.customtextview.KeyWordTextView;
import com.telnevia.talk.view.customtextview.TipPopup;
import app.database.RemoteDb;
import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.AudioFocusManager;
import app.frame.ClickGuard;
import app.frame.Closeables.ViewHelper;

import java.io.Closeable;
import java.util.HashSet;

//练说
public class SpeakExerciseFragment extends BaseTitleFragment
        implements View.OnTouchListener
        , AdapterView.OnItemClickListener, KeyWordTextView.DicListener {
    /**
     * Message codes handled in onEvent. CoinRewardAnimator sends ACTION_COIN_ANIM_END whenever one
     * of its animations ends, and ACTION_SELECT_ITEM selects the row given in arg.
     */
    public static final int
            ACTION_RESUME_LESSON = 2200,
            ACTION_UPDATE_PROGRESS = 2202,
            ACTION_COIN_ANIM_END = 2204,
            ACTION_SELECT_ITEM = 2205;
    /**
     * The playState values 0, 1 and 2 match the literals the helper tasks compare and set;
     * CODE_DISMISS is the code passed to dismissDialog.
     */
    private static final int STATE_IDLE = 0, STATE_PLAYING = 1, STATE_PAUSED = 2, CODE_DISMISS = 301, CODE_NEXT = 302;
    private static final int ACTION_MISSION_FINISH = 2201;
    private static final int ACTION_MEASURE_CHECK = 2203;
    private View rightView;
    private MissionBean mission;
    LessonManager exerciseManager;
    ExerciseSentenceAdapter adapter;
    private TipPopup helpTipsView;
    private DictFloatView dialogView;
    private ProgressBar progressBar;
    private RelativeLayout coinLayout;
    /**
     * Maximum gold for the mission, ten per sentence. Together with currentProgress, the stored
     * total, it sets both the bar and the coin marker position.
     */
    private int totalProgress;
    private int currentProgress;
    TextView checkEasyView, checkHardView;
    private ImageView hardIcon;
    /**
     * Horizontal distance the switch icon slides between the easy and hard labels, measured in
     * onEvent; it stays 0 until that message is handled.
     */
    private int checkOffset = 0;
    boolean hardMode = false;
    /**
     * Positions of items that have reported a state change; comparing its size with the item count
     * decides when the next-step button is highlighted.
     */
    HashSet<Integer> completedItems = new HashSet<Integer>(8);
    /**
     * The item currently looping; setPlayState unhooks and resets it on pause or stop, and the
     * loop listener clears it when the item reports back.
     */
    ExerciseItemView loopRecordView;
    ExerciseItemView.LoopListener recordListener;
    CoinRewardAnimator coinAnimator = new CoinRewardAnimator();
    Animation.AnimationListener checkAnimListener;
    int missionType;
    private String missionId;
    private ListView listView;
    TextView confirmButton;
    TextView missionButton;
    private TextView countView;
    private TextView totalView;
    private ImageView endCoinIcon;
    private TextView animCoinView;
    private LinearLayout hardLayout;
    /**
     * Index of the sentence being played in the loop; only the idle state resets it to 0.
     */
    int playIndex = 0;
    int playState = STATE_IDLE;

    /**
     * One record view shared by all rows; selectItem moves it to the chosen row's holder.
     */
    ExerciseItemView mainRecordView = null;

    /**
     * Drops taps that arrive too soon after the previous one in onClick.
     */
    private ClickGuard clickGuard = new ClickGuard();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view tree is built and data loaded only once; later calls return the same rootView.
        if (rootView == null) {
            Analytics.onEvent("lesson_speak", "进入");
            rootView = inflater.inflate(R.layout.frag_lesson_speak, null);
            setPageName("练习页面");
            initViews();
            loadMissionData();
        }
        return rootView;
    }

    private void initViews() {
        listView = (ListView) findView(R.id.mLvExe);
        totalView = (TextView) findView(R.id.tv_total);
        confirmButton = (TextView) findView(R.id.mTvConfirm);
        missionButton = (TextView) findView(R.id.mTvMission);
        endCoinIcon = (ImageView) findView(R.id.mIvEndCoin);
        animCoinView = (TextView) findView(R.id.mTvAnimCoin);
        progressBar = (ProgressBar) findView(R.id.mPbCoin);
        coinLayout = (RelativeLayout) findView(R.id.mRlCoin);
        rightView = findView(R.id.right);

        checkEasyView = (TextView) findView(R.id.mTvCheckEasy);
        checkHardView = (TextView) findView(R.id.mTvCheckHard);
        hardIcon = (ImageView) findView(R.id.mIvHard);

        coinAnimator.bindViews(this, animCoinView, endCoinIcon);
        listView.setOnItemClickListener(this);
        listView.setOnTouchListener(this);

        // The fragment is both owner and host of the record view. The view must exist before
        // addHelpTips, which hands the tips to it.
        mainRecordView = new SpeakRecordView(this, this);
        checkAnimListener = new CheckSwapAnimListener(this);
        recordListener = new PlaybackCompleteListener(this);
        // The hard-mode hint layout is looked up only while the remote flag is unset. Otherwise
        // hardLayout stays null, which onClick checks before hiding it.
        if (!RemoteDb.RemoteValues.getBoolean("speak", "enterHard")) {
            hardLayout = (LinearLayout) findView(R.id.mLlHard);
            mainRecordView.setHideHard(hardLayout);
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mainRecordView.setLayoutParams(lp);

        addHelpTips((RelativeLayout) rootView);
        ListenReceiver.sendCommand(getActivity(), 0);

    }

    /**
     * 加载mission数据
     */
    public void loadMissionData() {
        // Queues the switch-offset measurement before any data is loaded.
        sendMessage(ACTION_MEASURE_CHECK, 0, null, 0);
        Bundle arguments = getArguments();
        if (arguments != null) {
            missionId = arguments.getString("missionId");
            missionType = arguments.getInt("type");
            // When this call returns true, the page closes without loading anything.
            if (LessonManager.ensureMissionLoaded(missionId)) {
                close(false);
            } else {
                exerciseManager = LessonManager.getInstance();
                exerciseManager.setLessonKey("exe");
                exerciseManager.selectSentence(0);
                log("mMissionId >>> " + missionId);
                mission = exerciseManager.getMission();
                // The mission button shows only when the mission has exam info that is neither
                // empty nor an empty JSON array.
                if (mission == null || TextUtils.isEmpty(mission.examInfo) || "[]".equals(mission.examInfo)) {
                    missionButton.setVisibility(View.GONE);
                } else {
                    missionButton.setVisibility(View.VISIBLE);
                }

                StatsReporter.reportLessonOp(mission.lessonId, missionId, "speak");
                AudioFocusManager.getInstance().loadDictionary(AppCore.getMissionFile(exerciseManager.getLessonId(), exerciseManager.getMissionId(), SentenceCache.MISSION_DIC_FILE));
                adapter = new SpeakAnswerAdapter(this, getActivity(), this);
                adapter.setExerciseView(mainRecordView);
                listView.setAdapter(adapter);

                // Each sentence is worth 10 on the bar; 6 sentences give a maximum of 60, shown as
                // "/60".
                totalProgress = (adapter.getCount() * 5) * 2;
                progressBar.setMax(totalProgress);
                totalView.setText("/" + totalProgress);
                // countView is found here, before refreshProgress and postShowHelpTips, which both
                // use it.
                countView = (TextView) findView(R.id.tv_count);
                refreshProgress();
                postShowHelpTips();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A zero duration snaps the icon and the adapter type to the current mode at once, so
        // returning to the page keeps the chosen difficulty.
        animateHardSwitch(0);
    }

    //点击单词时暂停播放
    @Override
    public void onDicResult(String dic, String mPurl, String mPstr,
                            Closeable w) {
        // Only an active loop is paused; paused keeps playIndex, unlike idle.
        if (playState == STATE_PLAYING) {
            setPlayState(STATE_PAUSED);
        }
        // The dictionary view is created once, loaded with the mission's dict.json, and reused for
        // later words.
        if (dialogView == null) {
            dialogView = new DictFloatView(this, "lesson_speak");
            dialogView.setWord(AppCore.getMissionFile(mission.lessonId, mission.missionId, "dict.json"));
        }
        Analytics.onEvent("lesson_speak", "单词");
        dialogView.showWord((RelativeLayout) rootView, dic, mPurl, mPstr, w);
    }

    private void postShowHelpTips() {
        // Runs only when no help tip is held, and the task is delayed by 50 ms.
        if (helpTipsView == null) {
            countView.postDelayed(new ShowHelpTipsTask(this), 50l);
        }
    }

    public void refreshProgress() {
        // The bar shows the gold stored for the mission; the queued message then moves the coin
        // marker to match.
        currentProgress = SentenceCache.getTotalGold(mission.missionId);
        progressBar.setProgress(currentProgress);
        countView.setText("" + currentProgress);
        sendMessage(ACTION_UPDATE_PROGRESS, 0, null, 0);

    }

    private void addHelpTips(RelativeLayout parentView) {
        int helpCount = ExerciseItemView.getHelpCount();
        // The tip shows only while the saved count is below 1; saving 1 right away means later
        // visits skip it. Its index is the old count, so 0.
        if (helpCount < 1) {
            ExerciseItemView.saveHelpCount(1);
            helpTipsView = new TipPopup(getActivity());
            helpTipsView.setVisibility(View.INVISIBLE);
            helpTipsView.setHelpIdx(helpCount);
            parentView.addView(helpTipsView);
            parentView.postDelayed(new PlayerStopTask(this), 300);
        }
        // Called even when no tip was made, so the record view then receives null.
        mainRecordView.setHelpTips(helpTipsView);
    }

    @Override
    public void onClick(View v) {
        if (clickGuard.isFastClick())
            return;
        switch (v.getId()) {
            case R.id.left:
                // Back stops the loop before closing the page.
                setPlayState(STATE_IDLE);
                close(true);
                break;
            case R.id.mBtnDismiss:
                dismissDialog(CODE_DISMISS);
                postShowHelpTips();
                break;
            case R.id.mTvConfirm:
                Analytics.onEvent("lesson_speak", "闯关");
                confirmButton.setSelected(true);
                // ACTION_MISSION_FINISH is the code handled in onEvent, where arg must pass
                // RecordPermFragment.isGranted before the result page opens.
                sendEvent(2701, ACTION_MISSION_FINISH, null);
                break;
            case R.id.mTvMission:
                Analytics.onEvent("lesson_speak", "直接冲关");
                close(true);
                RedOffFragment missionRetryFragment = new RedOffFragment();
                new ActivityLauncher(this, missionRetryFragment).put("missionId", missionId).start();
                break;
            case R.id.mRlCheck:
                Analytics.onEvent("lesson_speak", "切换难度");
                // Each switch slides the icon over 250 ms. The first switch also hides the hint
                // for good by setting the remote flag read in initViews.
                hardMode = !hardMode;
                animateHardSwitch(250);
                if (hardLayout != null) {
                    hardLayout.setVisibility(View.GONE);
                    mainRecordView.setHideHard(null);
                    RemoteDb.RemoteValues.putBoolean("speak", "enterHard", true);
                }
                // All playback and recording stop so nothing keeps running in the old mode.
                setPlayState(STATE_IDLE);
                if (mainRecordView != null) {
                    mainRecordView.stopAll();
                }
                MediaPlayerHelper.stopWithReport(true);
                AudioFocusManager.stopRecord();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    private void animateHardSwitch(long dur) {
        // Hard slides the icon from 0 to checkOffset and uses adapter type 2; easy slides it back
        // and uses type 1. Fill-after keeps the icon at the end point, and the shared listener
        // swaps the labels.
        if (hardMode) {
            TranslateAnimation ta = new TranslateAnimation(0, checkOffset, 0, 0);
            ta.setFillAfter(true);
            ta.setDuration(dur);
            ta.setAnimationListener(checkAnimListener);
            hardIcon.startAnimation(ta);
            adapter.setType(2);
        } else {
            TranslateAnimation ta = new TranslateAnimation(checkOffset, 0, 0, 0);
            ta.setFillAfter(true);
            ta.setDuration(dur);
            ta.setAnimationListener(checkAnimListener);
            hardIcon.startAnimation(ta);
            adapter.setType(1);
        }
    }

    private void removeHelpTips() {
        // Detaches the tip from its parent and drops both references, so a later postShowHelpTips
        // is no longer blocked.
        if (helpTipsView != null) {
            ViewGroup parentView = (ViewGroup) helpTipsView.getParent();
            if (parentView != null) {
                parentView.removeView(helpTipsView);
            }
            mainRecordView.setHelpTips(null);
            helpTipsView = null;
        }
    }

    // 切换循环播放的状态
    void setPlayState(int value) {
        // A call with the current state does nothing.
        if (value != playState) {
            playState = value;
            switch (playState) {
                case STATE_IDLE:
                    // Idle resets the index and then falls through to the paused teardown, which
                    // unhooks and resets the looping view.
                    playIndex = 0;
                case STATE_PAUSED:
                    if (loopRecordView != null) {
                        loopRecordView.setLoopCB(null);
                        loopRecordView.resetPlayback();
                        loopRecordView = null;
                    }
                    break;
                case STATE_PLAYING:
                    if (exerciseManager.getSentenceCount() > 0) {
                        //采用0  或者点击的那个position
                        int position = adapter.getPosition();
                        // Playback starts at the adapter's selected position unless that is the
                        // last sentence. With 5 sentences, position 2 starts at 2, but position 4
                        // starts at 0. Nothing plays when there are no sentences.
                        playIndex = exerciseManager.getSentenceCount() - 1 > position ? position : 0;
                        playSegment(playIndex);
                    }
                    break;
            }
        }
    }

    //播放录音
    final void playSegment(int index) {
        // Stops the record view, moves the adapter selection to the sentence and scrolls it into
        // view, then posts LoopPlayTask to run after the current work on the view's queue.
        mainRecordView.stopAll();
        adapter.setPosition(index);
        adapter.notifyDataSetChanged();
        scrollToItem(index);
        rootView.post(new LoopPlayTask(this));
    }

    private void scrollToItem(int index) {
        // Places the row 200 px below the top of the list.
        listView.setSelectionFromTop(index, 200);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any drag hides the help tip; returning false leaves the list free to handle the touch
        // itself.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (helpTipsView != null) {
                    helpTipsView.setVisibility(View.GONE);
                }
                break;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        log("点击Item" + position);

        //点击的不是当前的
        if (position != adapter.getPosition()) {
            // Tapping the current row does nothing. A different row stops the loop first; only a
            // true result from handleResult selects it at once, and onEvent also calls selectItem
            // for ACTION_SELECT_ITEM.
            setPlayState(STATE_IDLE);
            if (mainRecordView.handleResult(ACTION_SELECT_ITEM, position)) {
                selectItem(position);
            }
        }
    }

    //选择了不同的句子item
    private void selectItem(int position) {
        // Resets the record view, then detaches it from the old row's holder before the adapter
        // position changes.
        mainRecordView.handleResult(0, -1);
        ExerciseSentenceAdapter.SentenceHolder holder1 = adapter.getHolder(adapter.getPosition());
        if (holder1 != null) {
            holder1.attachPhoto(null, false);
        }

        adapter.setPosition(position);
        ExerciseSentenceAdapter.SentenceHolder holder = adapter.getHolder(position);
        // A holder may be missing for a row that is not currently built. In that case only the
        // position moves and the record view stays detached.
        if (holder != null) {
            holder.attachPhoto(mainRecordView, true);
            mainRecordView.setHolders(holder);
            scrollToItem(position);
            // The tip is handed over and then removed by removeHelpTips, which clears the record
            // view's reference again, so the tips end at the first row change.
            mainRecordView.setHelpTips(helpTipsView);
            removeHelpTips();
            rootView.post(new ViewRefreshTask(this, mainRecordView));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing stops the loop, the record view, media, recording and any coin animation in
        // progress.
        setPlayState(STATE_IDLE);
        if (mainRecordView != null) {
            mainRecordView.stopAll();
        }
        if (coinAnimator != null) {
            coinAnimator.cancelAnims();
        }
        MediaPlayerHelper.stopWithReport(true);
        AudioFocusManager.stopRecord();
    }

    @Override
    public void onDestroy() {
        MediaPlayerHelper.stopWithReport(true);
        AudioFocusManager.stopRecord();
        if (dialogView != null) {
            dialogView.release();
            dialogView = null;
        }
        if (mainRecordView != null) {
            // Media and recording are stopped again here and the dictionary is released, before
            // the base class is destroyed.
            mainRecordView.releaseSoundHandle();
        }
        super.onDestroy();
    }

    @Override
    public void onEvent(int action, int arg, Object extra) {
        switch (action) {
            case ACTION_MEASURE_CHECK:
                int[] t1 = new int[2];
                int[] t2 = new int[2];
                checkEasyView.getLocationInWindow(t1);
                checkHardView.getLocationInWindow(t2);
                // This is the distance between the labels' left edges less 3 px; labels at x 100
                // and 220 give 117.
                checkOffset = t2[0] - t1[0] - 3;
                log("check按钮移动的距离 >>> " + checkOffset);
                break;
            case ACTION_UPDATE_PROGRESS:
                int parentWidth = progressBar.getMeasuredWidth();
                int maringLeft = 0;
                if (totalProgress > 0) {
                    // The coin marker sits at the same fraction of the bar width: 15 of 60 on a
                    // 400 px bar gives a left margin of 100. A zero total leaves the margin at 0.
                    maringLeft = (currentProgress * parentWidth / totalProgress);
                }
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) coinLayout.getLayoutParams();
                params.leftMargin = maringLeft;
                coinLayout.setLayoutParams(params);
                break;
            case ACTION_MISSION_FINISH:
                // Only when arg passes the check is this page closed and the result page pushed,
                // carrying the same arguments.
                if (RecordPermFragment.isGranted(arg)) {
                    PassingFragment resultFragment = new PassingFragment();
                    resultFragment.setArguments(getArguments());
                    close(false);
                    pushFragment(resultFragment, 2);
                }
                break;
            case ACTION_COIN_ANIM_END:
                // Each finished coin animation advances the chain; only the last step refreshes
                // the gold numbers.
                if (coinAnimator.onAnimationStep((Animation) extra)) {
                    refreshProgress();
                }
                break;
            case ACTION_SELECT_ITEM:
                selectItem(arg);
                break;
            default:
                break;
        }
    }

    /**
     * Plays the coin reward in three steps. A coin overlay flies from the given view to the end
     * coin icon, that icon then plays scaleAnim, and the "+n" text then plays translateAnim. Each
     * end is sent to the host as ACTION_COIN_ANIM_END, so the next step runs from onEvent.
     */
    public static class CoinRewardAnimator implements Animation.AnimationListener {
        private Animation translateAnim;
        private Animation scaleAnim;
        private Context context;
        private ViewGroup coinContainer;
        private ImageView coinIcon;
        private AnimationSet animSet;
        private TextView targetText;
        private ImageView sourceView;
        private ActivityHost host;

        /**
         * sourceView is the end point of the flight and the view scaled in step two; targetText
         * shows the reward number. This must run before playCoinReward, since createAnims needs
         * the context.
         */
        public void bindViews(ActivityHost host, TextView targetText, ImageView sourceView) {
            this.context = host.getActivity();
            this.targetText = targetText;
            this.sourceView = sourceView;
            this.host = host;
        }

        /**
         * 设定目标和起始view 也就系统奖励的那个coin从哪个view开始
         */
        public void playCoinReward(View sourceView, int coinRewarded) {
            // The follow-up animations and the overlay are built once and reused, while each call
            // builds a new flight set.
            createAnims();
            targetText.setText("+" + coinRewarded);
            //把自己的奖励的coin 从句子那里往上左上角的那个coin飞过去
            buildCoinAnim(sourceView, this.sourceView);
            // coinIcon stays null when no context was bound, and then no flight starts.
            if (coinIcon != null) {
                coinIcon.startAnimation(animSet);
            }
        }

        private void cancelAnims() {
            // Cancels only the animations that have been built.
            if (scaleAnim != null) {
                scaleAnim.cancel();
            }
            if (translateAnim != null) {
                translateAnim.cancel();
            }
            if (animSet != null) {
                animSet.cancel();
            }

        }

        private void buildCoinAnim(View source, View target) {
            int[] sourcePos = new int[2];
            source.getLocationInWindow(sourcePos);
            int[] targetPos = new int[2];
            target.getLocationInWindow(targetPos);

            // Window-space distance from the source to the target; the overlay coin is first
            // placed at the source position.
            int hWeight = targetPos[0] - sourcePos[0];
            int hHeight = (targetPos[1] - sourcePos[1]);
            placeCoin(sourcePos);
            // The horizontal part moves linearly while the vertical part accelerates.
            // AnimationSet(false) keeps each child's interpolator, so the coin follows a curve,
            // and both parts take 800 ms from the set.
            TranslateAnimation ta2 = new TranslateAnimation(0, hWeight, 0, 0);
            ta2.setInterpolator(new LinearInterpolator());
            ta2.setRepeatCount(0);
            ta2.setFillAfter(true);

            TranslateAnimation ta1 = new TranslateAnimation(0, 0, 0, hHeight);
            ta1.setInterpolator(new AccelerateInterpolator());
            ta1.setRepeatCount(0);
            ta2.setFillAfter(true);
            AnimationSet as = new AnimationSet(false);
            as.setFillAfter(false);
            as.addAnimation(ta1);
            as.addAnimation(ta2);
            as.setDuration(800);
            as.setAnimationListener(this);
            animSet = as;
        }

        /**
         * Built only once, on the first call that has a context: the two follow-up animations, the
         * coin image and a full-size transparent container that holds the coin over the page.
         */
        private void createAnims() {
            if (coinIcon == null && context != null) {
                scaleAnim = AnimationUtils.loadAnimation(context, R.anim.alpha_scale);
                translateAnim = AnimationUtils.loadAnimation(context, R.anim.alpha_translate);
                scaleAnim.setAnimationListener(this);
                translateAnim.setAnimationListener(this);
                coinIcon = new ImageView(context);
                coinIcon.setImageResource(R.drawable.icon_coin);
                coinContainer = new LinearLayout(context);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -1);
                coinContainer.setLayoutParams(lp);
                coinContainer.setId(Integer.MAX_VALUE);
                coinContainer.setBackgroundResource(android.R.color.transparent);
            }

        }

        @Override
        public void onAnimationStart(Animation animation) {
            // Each animation makes its own view visible as it begins.
            if (animation == animSet) {
                coinIcon.setVisibility(View.VISIBLE);
            } else if (animation == scaleAnim) {
                sourceView.setVisibility(View.VISIBLE);
            } else if (animation == translateAnim) {
                targetText.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Ends are not handled here but sent to the host, whose onEvent passes the same
            // animation to onAnimationStep.
            host.sendMessage(ACTION_COIN_ANIM_END, 0, animation, 0);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        public boolean onAnimationStep(Animation animation) {
            // Returns true only after the last step, telling the caller to refresh progress. The
            // flight end removes the overlay and scales the end icon; the scale end hides it and
            // moves the text; the text end hides the text.
            if (animation == animSet) {
                placeCoin(null);
                sourceView.startAnimation(scaleAnim);
            } else if (animation == scaleAnim) {
                sourceView.setVisibility(View.GONE);
                targetText.startAnimation(translateAnim);
            } else if (animation == translateAnim) {
                targetText.setVisibility(View.GONE);
                return true;
            }
            return false;
        }

        private void placeCoin(int[] offset) {
            // With offsets, the coin is placed at the source position made relative to the root
            // view: a source at (300, 900) and a root at (0, 80) give margins of 300 and 820. The
            // same array is reused to read the root's location. Null offsets detach both the coin
            // and its container.
            if (coinContainer != null && context != null) {
                ViewGroup contentView = (ViewGroup) host.rootView;
                if (offset != null) {
                    LinearLayout.LayoutParams all = new LinearLayout.LayoutParams(-2, -2);
                    all.leftMargin = offset[0];
                    all.topMargin = offset[1];
                    contentView.getLocationInWindow(offset);
                    all.leftMargin -= offset[0];
                    all.topMargin -= offset[1];
                    ViewHelper.setParent(coinIcon, coinContainer, all);
                    coinIcon.setVisibility(View.VISIBLE);
                    ViewHelper.setParent(coinContainer, contentView, null);
                } else {
                    ViewHelper.setParent(coinIcon, null, null);
                    coinIcon.setVisibility(View.GONE);
                    ViewHelper.setParent(coinContainer, null, null);
                }
            }
        }
    }
}
