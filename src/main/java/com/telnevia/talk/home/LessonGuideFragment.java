/*
 * Walks the user through three fixed English sentences, one at a time. For each one it plays a
 * bundled recording, records the user's attempt against a small word dictionary, shows per-word
 * and average scores, and awards up to 10 coins per sentence. At the end it overlays a guide image
 * whose start button is aligned to a tagged view elsewhere in the window. currentIndex selects the
 * sentence, its recording file and its best-score slot. The playing, recording and backPlaying
 * flags, together with the single progressAnimator, keep only one audio action running: every
 * click handler stops the other two before starting its own. The coin total is posted to the
 * server from onDestroy.
 */
package com.telnevia.talk.home;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.bean.lesson.SentenceBean;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.RequestBuilder.RequestListener2;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.util.MediaPlayerHelper;
import com.telnevia.talk.util.MediaPlayerHelper.PlayCallback;
import com.telnevia.talk.view.ProgressAnimator;
import com.telnevia.talk.view.customtextview.KeyWordTextView;
import com.telnevia.talk.view.customtextview.KeyWordTextView.DicListener;
import app.util.HashUtils;
import com.talk51.afast.view.RecycleImageView;
import app.frame.AudioFocusManager;
import app.frame.AudioFocusManager.RecordCallback;
import app.frame.Analytics;
import app.frame.JsonUtils;
import app.frame.Closeables.ViewHelper;
import com.telnevia.talk.home.SpeakExerciseFragment.CoinRewardAnimator;
import org.solnedex.FileUtil;
import org.solnedex.TextParser;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;

/**
 * 新手指南，使用录音录取语音匹配
 */
public class LessonGuideFragment extends BaseTitleFragment implements RequestListener2, DicListener {

    /**
     * Parsed from SENTENCE_JSON in initData; the three entries are reached by index 0 to 2 only.
     */
    private ArrayList<SentenceBean> sentences;// 解析好的句子
    private SentenceBean currentSentence;// 当前句子

    /**
     * Runs 0, 1, 2 for the sentences and becomes 3 once the end guide is shown; it only ever moves
     * forward, through the mTvNext click.
     */
    int currentIndex = 0;// 当前句子序号
    /**
     * The sum of all positive increases in bestScores, so it never exceeds maxCoin; refreshCoin
     * displays it and submitScore sends it.
     */
    int earnedCoin;// 实际获得的金币数
    /**
     * Returned by MediaPlayerHelper.playRawWithCallback and read again in playListener.onPrepared2
     * to get the duration and start playback.
     */
    MediaPlayer player;// 播放外教
    MediaPlayer backPlayer; // 回放
    boolean recording = false;// 是否在录音中
    boolean playing = false;// 播放外教句子中
    boolean backPlaying = false;// 录音回放中

    /**
     * Shared by sentence playback and record playback; resetPlayers stops it for either, so the
     * two must never run at once.
     */
    ProgressAnimator progressAnimator = new ProgressAnimator();// 用于播放录音和回放录音的小条动画
    /**
     * One recording file per sentence, created in showSentence before the user can record; it is
     * both the record target and the playback source.
     */
    private File[] audioFiles = new File[3];// 录音文件数组

    /** 控制提示信息的显示与隐藏 */
    ImageView[] tipImages = new ImageView[4];
    /**
     * Slot 0 tracks the first-sentence tip pair (tipImages 0 and 2); slot 1 tracks the second pair
     * (tipImages 1 and 3).
     */
    boolean[] tipShown = new boolean[2];// 提示是否已显示

    private TextParser wordMatcher = new TextParser();
    CoinRewardAnimator viewAnimator = new CoinRewardAnimator();

    ProgressBar listenProgress;
    ProgressBar backPlayProgress;
    private ProgressBar coinProgress;
    ProgressBar recordProgress;
    TextView nextText;
    TextView coinText;
    private TextView animCoinText;
    private TextView totalCoinText;
    private TextView cnText;
    private TextView scoreText;
    private TextView guideTitleText;
    private TextView recordText;
    private KeyWordTextView enText;
    ImageView playImage;
    ImageView backPlayImage;
    private ImageView recordImage;
    private ImageView bgImage;
    private ImageView scoreImage;
    private ImageView endCoinImage;
    private ImageView teacherImage;

    private RecycleImageView guideImage;
    private RelativeLayout guideContainer;
    private RelativeLayout coinLayout;
    RelativeLayout backPlayLayout;

    private static final String STAT_EVENT_KEY = "tj_lesson_guide";// 统计埋点，key

    public static final int REQUEST_SENTENCE_ID = 7400;
    private static final int REQUEST_SCORE = 7401;// 提交金币数的请求ID

    /** 句子原始json数据 */
    private static final String SENTENCE_JSON = "[{"
            + "    \"sentenceId\": \"-1\","
            + "    \"sentenceEn\": \"What's the weather like today?\","
            + "    \"sentenceCn\": \"今天天气怎么样？\","
            + "    \"mp3Url\": \"\","
            + "    \"order\": \"0\","
            + "    \"curGold\": \"0\","
            + "    \"hardGold\": \"0\""
            + "},"
            + "{\n"
            + "    \"sentenceId\": \"-1\","
            + "    \"sentenceEn\": \"It's nice and warm.\","
            + "    \"sentenceCn\": \"挺暖和的。\","
            + "    \"mp3Url\": \"\","
            + "    \"order\": \"0\","
            + "    \"curGold\": \"0\","
            + "    \"hardGold\": \"0\""
            + "},"
            + "{\n"
            + "    \"sentenceId\": \"-1\","
            + "\n"
            + "    \"sentenceEn\": \"I hope the weather stays this way.\","
            + "    \"sentenceCn\": \"我希望天气总是这么好。\","
            + "    \"mp3Url\": \"\","
            + "    \"order\": \"0\","
            + "    \"curGold\": \"0\","
            + "    \"hardGold\": \"0\""
            + "}]";

    /** 字典内容 */
    private static final String DICT_LINES = "and AH N D\n"
            + "and(2) AE N D\n"
            + "hope HH OW P\n"
            + "i AY\n"
            + "it's IH T S\n"
            + "like L AY K\n"
            + "nice N AY S\n"
            + "nice(2) N IY S\n"
            + "stays S T EY Z\n"
            + "the DH AH\n"
            + "the(2) DH IY\n"
            + "this DH IH S\n"
            + "today T AH D EY\n"
            + "warm W AO R M\n"
            + "way W EY\n"
            + "weather W EH DH ER\n"
            + "what's W AH T S\n"
            + "what's(2) HH W AH T S";

    /**
     * Three sentences times the 10-coin cap per sentence in ScoreCallback; it is also the coin
     * progress bar maximum and the divisor for the coin marker position.
     */
    private int maxCoin = 30;
    /**
     * Best coin award per sentence (0, 2, 4, 6, 8 or 10); only increases are added to earnedCoin,
     * so retrying a sentence never pays twice.
     */
    int[] bestScores = new int[3];// 每句已获得的金币数

    /**
     * The view is inflated only once and kept in rootView, so findViews and initData run a single
     * time even if the view is requested again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_lesson_guide, null);
            findViews();
            initData();
        }

        return rootView;
    }

    /**
     * Must run after findViews, because it writes the coin views and calls showSentence, which
     * touches nearly every view.
     */
    private void initData() {
        sentences = JsonUtils.parseList(SENTENCE_JSON, SentenceBean.class);

        // 写入字典并放入内存
        String dictFile = new File(AppCore.getDataDir(), "guidedic").getAbsolutePath();
        // The dictionary lists one word per line followed by its token sequence, with entries
        // marked (2) giving a second line for the same word. It is written to a file because
        // AudioFocusManager.loadDictionary takes a path, and it must be loaded before toggleRecord
        // starts any recording.
        FileUtil.writeFile(DICT_LINES, dictFile);
        AudioFocusManager.getInstance().loadDictionary(dictFile);

        // hardGold is reused here to hold the raw audio resource id that the rl_play handler
        // passes to playRawWithCallback.
        if (sentences != null && sentences.size() > 0) {
            sentences.get(0).hardGold = R.raw.lesson_record1;
            sentences.get(1).hardGold = R.raw.lesson_record2;
            sentences.get(2).hardGold = R.raw.lesson_record3;
        }

        coinProgress.setMax(maxCoin);
        totalCoinText.setText("0/" + maxCoin);

        showSentence();
    }

    /**
     * 根据序号更新当前句子
     */
    private void showSentence() {
        // Resets the page for the sentence at currentIndex; called from initData for index 0 and
        // from the mTvNext handler for indexes 1 and 2.
        currentSentence = sentences.get(currentIndex);

        // 英文每个单词的匹配情况
        wordMatcher.parse(currentSentence.sentenceEn);

        enText.setText(currentSentence.sentenceEn);
        // The parsed words also feed toggleRecord, which passes wordMatcher's words and extras to
        // the recorder, so parse must run before any recording of this sentence.
        enText.setData(wordMatcher.getWords(), wordMatcher.getSubWords());
        cnText.setText(currentSentence.sentenceCn);

        // The file name is derived from the index, so the same three files are used on every run
        // of the guide.
        audioFiles[currentIndex] = AppCore.getAudioFile(HashUtils.md5("LessonGuide" + currentIndex));
        backPlayImage.setImageResource(R.drawable.icon_exe_backplay_null);// 回放灰色
        nextText.setSelected(false);// 下一句灰色
        nextText.setEnabled(false);
        // Sentence 1 shows the man icon; sentences 0 and 2 show the woman icon.
        teacherImage.setImageResource(currentIndex == 1 ? R.drawable.icon_man1 : R.drawable.icon_women1);

        if (currentIndex <= 2) {
            guideTitleText.setText("新手指南(" + (currentIndex + 1) + "/3)");
        }

        // 回放进度条
        backPlayProgress.setProgress(0);
        backPlayProgress.setVisibility(View.INVISIBLE);
        backPlayLayout.setEnabled(false);

        // 重置分数和本句可获得的金币
        scoreText.setText("");
        scoreImage.setVisibility(View.INVISIBLE);
        if (coinText.getVisibility() != View.VISIBLE)
            coinText.setVisibility(View.VISIBLE);
        // Each sentence starts with 10 coins available, matching the cap in ScoreCallback; the
        // label then counts down to 10 minus the best award.
        coinText.setText("10");
        // The last sentence enables the next button at once and relabels it, so the user can leave
        // without recording.
        if (currentIndex == 2) {
            nextText.setEnabled(true);
            nextText.setSelected(true);
            nextText.setText("发现更多");
        }

        // The first tip pair appears only once per fragment, because tipShown[0] stays true until
        // a play or record click hides the pair.
        if (currentIndex == 0 && !tipShown[0]) {
            tipImages[0].setVisibility(View.VISIBLE);
            tipImages[2].setVisibility(View.VISIBLE);
            tipShown[0] = true;
        }

        // Disabled here and enabled again in showGuide, so the guide image only reacts to clicks
        // while it is the end screen.
        if (guideImage.isEnabled()) {
            guideImage.setEnabled(false);
        }
    }

    /**
     * Must run before initData and before any click or callback, since every later method
     * dereferences these fields.
     */
    private void findViews() {
        coinProgress = (ProgressBar) findView(R.id.mPbCoin);
        listenProgress = (ProgressBar) findView(R.id.mPbListen);
        backPlayProgress = (ProgressBar) findView(R.id.mPbBackPlay);
        recordProgress = (ProgressBar) findView(R.id.mPbRec);

        cnText = (TextView) findView(R.id.mTvCn);
        scoreText = (TextView) findView(R.id.mTVScore);
        coinText = (TextView) findView(R.id.mTVCoin);
        enText = (KeyWordTextView) findView(R.id.mTvEn);
        nextText = (TextView) findView(R.id.mTvNext);
        recordText = (TextView) findView(R.id.mTvRecord);
        teacherImage = (ImageView) findView(R.id.mIvTea);

        playImage = (ImageView) findView(R.id.mIvPlay);
        backPlayImage = (ImageView) findView(R.id.mIvBackPlay);
        recordImage = (ImageView) findView(R.id.mIvRecord);
        bgImage = (ImageView) findView(R.id.mIvBG);

        guideImage = (RecycleImageView) findView(R.id.mRIvGui);
        guideContainer = (RelativeLayout) findView(R.id.mRlGuiCont);
        scoreImage = (ImageView) findView(R.id.mIVScore);
        endCoinImage = (ImageView) findView(R.id.mIvEndCoin);
        animCoinText = (TextView) findView(R.id.mTvAnimCoin);// 点击录音后获得的奖励金币数
        coinLayout = (RelativeLayout) findView(R.id.mRlCoin);
        totalCoinText = (TextView) findView(R.id.tv_total);

        guideTitleText = (TextView) findView(R.id.mTvLessonGuide);

        // tips
        tipImages[0] = (ImageView) findView(R.id.mIvTips1);
        tipImages[1] = (ImageView) findView(R.id.mIvTips2);
        tipImages[2] = (ImageView) findView(R.id.mIvTips3);
        tipImages[3] = (ImageView) findView(R.id.mIvTips4);

        backPlayLayout = (RelativeLayout) findView(R.id.rl_backplay);

        enText.setOnDicListener(this);

        // 颜色
        Context context = rootView.getContext();
        int lightGreen = context.getResources().getColor(R.color.green3);
        int lightRed = context.getResources().getColor(R.color.red7);
        // Passes green, black and red as the three word colors used when setScoreResult renders
        // the per-word scores.
        enText.setColors(lightGreen, 0xff000000, lightRed);

        // Binds the coin animation views; the animation's progress comes back through onEvent case
        // 2204.
        viewAnimator.bindViews(this, animCoinText, endCoinImage);
    }


    /**
     * Single instance shared by every recording; it reads and writes fragment state only through
     * its fragment field.
     */
    RecordCallback recordCallback = new ScoreCallback(this);

    /**
     * Receives the recorder's volume and result. Only onResult changes state: it ends the
     * recording UI, unlocks the next button, shows scores, and converts the average word score
     * into coins.
     */
    class ScoreCallback extends RecordCallback {

        ScoreCallback(LessonGuideFragment fragment) {
            this.fragment = fragment;
        }

        private final LessonGuideFragment fragment;

        /**
         * Does nothing; the record UI is reset in onResult instead.
         */
        public void onStop(int errCode) {}

        /**
         * The volume is ignored once the recording flag is cleared, so a late callback cannot move
         * a hidden bar.
         */
        @Override
        public void onVolume(double vol0to100) {
            if (fragment.recording) {
                fragment.recordProgress.setProgress((int) vol0to100);
            }
        }

        @Override
        public void onResult(int duration, double score, String[] badWordsOrNull, int[] wordScoresOrNull) {
            // The recording flag is cleared here as well, since the recorder may finish by itself,
            // for example on its timeout, without toggleRecord being called.
            if (fragment.recording) {
                fragment.updateRecordViews(false);
                fragment.recording = false;
            }

            // 这个句子可以看下一句了
            fragment.nextText.setSelected(true);
            fragment.nextText.setEnabled(true);

            // A duration of -1 means no usable recording: only an event is sent, so playback stays
            // disabled and no coins are awarded, but the next button is still unlocked.
            if (duration == -1) {
                fragment.sendEvent(2702, 0, null);

            } else {
                fragment.backPlayImage.setImageResource(R.drawable.icon_exe_backplay_normal);// 回放按钮高亮
                fragment.backPlayLayout.setEnabled(true);
                MediaPlayerHelper.reportDuration(duration, 1);

                // On the first sentence, if no word scores above 54 (for example scores 40, 50,
                // 30), the second tip pair is shown with a different image. The empty tag on
                // tipImages[1] keeps this from happening more than once.
                if (fragment.currentIndex == 0) {
                    boolean showFourth = true;
                    for (int i = 0; i < wordScoresOrNull.length; ++i) {
                        if (wordScoresOrNull[i] > 54)
                            showFourth = false;
                    }

                    if (showFourth && fragment.currentIndex == 0 && fragment.tipImages[1].getTag() == null) {
                        fragment.tipShown[1] = true;
                        fragment.tipImages[1].setTag("");// 标记该提示只显示一次
                        fragment.tipImages[1].setImageResource(R.drawable.tip_lesson_guide3);
                        fragment.tipImages[1].setVisibility(View.VISIBLE);
                        fragment.tipImages[3].setVisibility(View.VISIBLE);
                    }
                }

                int totalScore = 0;
                for (int i = 0; i < wordScoresOrNull.length; ++i) {
                    totalScore += wordScoresOrNull[i];
                }

                // Integer average; with word scores 90, 80, 70 the total is 240 and the average is
                // 80.
                fragment.showScore(totalScore / wordScoresOrNull.length);
                fragment.setScoreResult(wordScoresOrNull, 1);

                // 按平均分换算金币：>84得10，>79得8，>74得6，>69得4，>59得2
                int updateScore = totalScore / wordScoresOrNull.length;
                int currentScore = 0;
                // The average of 80 from the example falls in the second band (>79), so 8 coins;
                // an average of 59 or less earns 0.
                if (updateScore > 84) {
                    currentScore = 10;
                } else if (updateScore > 79) {
                    currentScore = 8;
                } else if (updateScore > 74) {
                    currentScore = 6;
                } else if (updateScore > 69) {
                    currentScore = 4;
                } else if (updateScore > 59) {
                    currentScore = 2;
                }
                // Caps the slot at 2 in case a result arrives after currentIndex has moved to 3.
                int index = fragment.currentIndex > 2 ? 2 : fragment.currentIndex;
                // Example: a best of 4 and a new award of 8 give diff 4, so earnedCoin rises by 4,
                // the best becomes 8 and the label shows 2. A lower or equal award changes
                // nothing.
                int diff = currentScore - fragment.bestScores[index];
                if (diff > 0) {
                    fragment.bestScores[index] = currentScore;
                    fragment.earnedCoin += diff;
                    if (fragment.rootView != null && fragment.currentIndex < 3) {
                        fragment.viewAnimator.playCoinReward(fragment.coinText, diff);
                    }

                    // 本句还可获得的金币数(10-bestScores[index])，显示在页面上
                    int remaining = 10 - fragment.bestScores[index];
                    if (remaining > 0) {
                        fragment.coinText.setText(remaining + "");
                    } else {
                        fragment.coinText.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * 显示录音结果的分数
     * 
     * @param score <ul>
     *            <li>-1：没有录音结果</li>
     *            </ul>
     */
    public void showScore(int score) {
        // Scores of 80 and up show in green and 60 to 79 in dark yellow; below 60 a failure icon
        // replaces the number, and -1 hides both.
        if (score > -1) {
            if (score >= 60) {
                int scoreColor = score >= 80 ? R.color.green3 : (score >= 60 ? R.color.bg_ty_yellow_deep : R.color.red7);
                ViewHelper.setTextColor(scoreText, scoreColor);
                scoreText.setText(score + "");
                scoreText.setVisibility(View.VISIBLE);
                scoreImage.setVisibility(View.GONE);

            } else {
                scoreText.setVisibility(View.GONE);
                scoreImage.setVisibility(View.VISIBLE);
                scoreImage.setImageResource(R.drawable.icon_sentence_failed);
            }

        } else {
            scoreText.setVisibility(View.INVISIBLE);
            scoreImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 显示每个单词的匹配结果
     * 
     * @param wordScores 每个单词的分数
     * @param level 为2时高亮显示
     */
    public void setScoreResult(int[] wordScores, int level) {
        // Level 2 turns on highlighted rendering; the result callback passes 1.
        enText.setScore(wordScores);
        enText.renderHighlighted(level == 2);
    }

    /**
     * Returns false for every response, including the REQUEST_SCORE submission.
     */
    @Override
    public boolean onResponse(String sign, ResponseData data) {
        return false;
    }

    /**
     * Case 2202 comes from refreshCoin. Case 2204 carries an Animation step from the coin reward
     * animator.
     */
    @Override
    public void onEvent(int what, int arg1, Object obj) {
        switch (what) {
            case 2202: {
                // 设置小金币的位置
                int coinInset = coinProgress.getMeasuredWidth() * earnedCoin / maxCoin;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) coinLayout.getLayoutParams();
                params.leftMargin = coinInset;
                coinLayout.setLayoutParams(params);
            }
                break;

            case 2204: {
                // 金币动画结束后刷新进度
                if (viewAnimator.onAnimationStep((Animation) obj)) {
                    refreshCoin();
                }
            }
                break;

            default:
                break;
        }
    }

    /**
     * 重置播放器和动画
     * 
     * @param back <ul>
     *            <li>true：关闭录音回放</li>
     *            <li>false：关闭句子播放</li>
     *            </ul>
     */
    private void resetPlayers(boolean back) {
        // Called both when the user stops playback and from the players' onFinished callbacks;
        // back selects which button and flag are restored.
        progressAnimator.stop();

        if (back) {
            backPlayImage.setImageResource(R.drawable.icon_exe_backplay_normal);
            backPlayProgress.setVisibility(View.INVISIBLE);
            backPlaying = false;
        } else {
            playImage.setImageResource(R.drawable.icon_exe_play);
            playing = false;
        }
    }

    /**
     * Each stop helper checks its own flag first, so calling all three in a row, as several
     * handlers do, stops only what is active.
     */
    private void stopPlayback() {
        if (playing) {
            MediaPlayerHelper.stopPlayback(true);
            resetPlayers(false);
        }
    }

    private void stopBackPlayback() {
        if (backPlaying) {
            MediaPlayerHelper.stopPlayback(true);
            resetPlayers(true);
        }
    }

    /**
     * Passes discard true, so a forced stop cancels the recording instead of finishing it.
     */
    private void stopRecording() {
        if (recording) {
            toggleRecord(false, true);
        }
    }

    /** The guide lays over the learn page, whose start button its end picture points at (showGuide). */
    @Override
    public boolean isDialog() {
        return true;
    }

    /**
     * Until the end guide is visible, back stops all audio and shows the guide instead of leaving.
     * Once it is visible, back is not consumed.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        if (guideImage.getVisibility() != View.VISIBLE) {
            stopPlayback();
            stopRecording();
            stopBackPlayback();

            showGuide();
            handled = true;
        }
        return handled;
    }

    /**
     * mRlContainer falls through to mRIvGui, so a container click closes the fragment only while
     * the end guide image is visible.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mRlContainer: {
                if (guideImage.getVisibility() != View.VISIBLE)
                    return;// 避免与下面两个恭喜框的关闭按钮的点击事件冲突
            }

            case R.id.mRIvGui: {
                close(true);
                break;
            }

                // 播放外教发音
            case R.id.rl_play: {
                Analytics.onEvent(STAT_EVENT_KEY, "播放外教录音");

                stopRecording();
                stopBackPlayback();

                // A second click on play stops the sentence; the playing flag is set only in
                // onPrepared2, so a click before the player is prepared starts another player.
                if (playing) {
                    MediaPlayerHelper.stopPlayback(true);
                    resetPlayers(false);

                } else {
                    player = MediaPlayerHelper.playRawWithCallback(rootView.getContext(), sentences.get(currentIndex).hardGold, playListener);
                }

                // Any play or record click on the first sentence hides whichever tip pairs are
                // showing.
                if (currentIndex == 0) {
                    // 隐藏第一句的提示
                    if (tipShown[0] && tipImages[0].getVisibility() == View.VISIBLE) {
                        tipImages[0].setVisibility(View.GONE);
                        tipImages[2].setVisibility(View.GONE);
                        tipShown[0] = false;
                    }

                    if (tipImages[1].getVisibility() == View.VISIBLE && tipShown[1] == true) {
                        tipImages[1].setVisibility(View.GONE);
                        tipImages[3].setVisibility(View.GONE);
                    }
                }
                break;
            }

                // 录音
            case R.id.rl_record: {
                Analytics.onEvent(STAT_EVENT_KEY, "录音");

                // Stops whichever playback is active; resetPlayers(backPlaying) restores the
                // record playback button if that was running, and otherwise the sentence play
                // button.
                if (playing || backPlaying) {
                    MediaPlayerHelper.stopPlayback(true);
                    resetPlayers(backPlaying);
                }

                // The same button starts and stops; a user stop passes discard false, so the
                // recorder finishes and scores the attempt.
                toggleRecord(!recording, false);

                if (currentIndex == 0) {
                    // 隐藏第一句的提示
                    if (tipShown[0] && tipImages[0].getVisibility() == View.VISIBLE) {
                        tipImages[0].setVisibility(View.GONE);
                        tipImages[2].setVisibility(View.GONE);
                        tipShown[0] = false;
                    }
                    if (tipImages[1].getVisibility() == View.VISIBLE && tipShown[1] == true) {
                        tipImages[1].setVisibility(View.GONE);
                        tipImages[3].setVisibility(View.GONE);
                    }
                }
                break;
            }

                // 录音回放
            case R.id.rl_backplay: {
                Analytics.onEvent(STAT_EVENT_KEY, "播放自己的录音");
                stopRecording();
                stopPlayback();

                if (backPlaying) {
                    MediaPlayerHelper.stopPlayback(true);
                    resetPlayers(true);

                } else {
                    // backPlayLayout is enabled only after a scored result, so the file at
                    // audioFiles[currentIndex] has been recorded before this runs.
                    backPlayer = MediaPlayerHelper.playUriNoResume(rootView.getContext(), audioFiles[currentIndex].getAbsolutePath(), backPlayListener, null);
                }
                break;
            }

                // 叉号按钮
            case R.id.mBtnDismiss: {

                stopPlayback();
                stopRecording();
                stopBackPlayback();

                Analytics.onEvent(STAT_EVENT_KEY, "叉号按钮");
                showGuide();

                break;
            }

                // 下一句
            case R.id.mTvNext: {
                if (tipImages[1].getVisibility() == View.VISIBLE && tipShown[1]) {
                    tipImages[1].setVisibility(View.GONE);
                    tipImages[3].setVisibility(View.GONE);
                }

                // Incremented before stopping audio; since the stop helpers and showSentence all
                // read currentIndex, the new index is already in effect when the next sentence is
                // shown.
                ++currentIndex;

                stopPlayback();
                stopRecording();
                stopBackPlayback();

                // currentIndex=3的时候显示“发现更多课程”
                if (currentIndex >= 0 && currentIndex <= 2) {
                    Analytics.onEvent(STAT_EVENT_KEY, "下一句");
                    showSentence();// 1->显示第二句，2->显示第三句

                } else {
                    Analytics.onEvent(STAT_EVENT_KEY, "发现更多课程");
                    // 显示结束引导
                    showGuide();
                    currentIndex = 3;
                }
                break;
            }
        }
    }

    /**
     * 显示引导页面
     */
    private void showGuide() {
        // 将开始按钮对齐到根视图中 tag 为 RecommendMyLessonmWith 的控件位置
        boolean failed = false;
        // Looks up the tagged view in the whole window, not just this fragment. If it has a
        // visible rect, the start button's margins are set to its offset from the start button's
        // parent. For example, a target at (100, 800) and a parent at (0, 50) give margins 100 and
        // 750.
        View rootView = this.rootView == null ? null : this.rootView.getRootView();
        if (rootView != null) {
            View lesson = rootView.findViewWithTag("RecommendMyLessonmWith");
            if (lesson != null) {
                Rect outRect = new Rect();
                lesson.getGlobalVisibleRect(outRect);
                failed = (outRect.width() == 0 || outRect.height() == 0);
                if (!failed) {
                    View starter = findView(R.id.mTvStart);

                    int left = outRect.left;
                    int top = outRect.top;
                    ((View) starter.getParent()).getGlobalVisibleRect(outRect);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) starter.getLayoutParams();
                    params.leftMargin = left - outRect.left;
                    params.topMargin = top - outRect.top;
                    starter.setLayoutParams(params);
                }
            }
        }

        // A zero-sized target rect closes the fragment instead of showing the guide. A missing
        // tagged view leaves failed false, so the guide is shown without alignment.
        if (failed) {
            close(true);

        } else {
            ViewHelper.setVisibility(rootView, R.id.mTvStart1, View.VISIBLE);
            guideImage.setEnabled(true);
            guideImage.setVisibility(View.VISIBLE);
            guideContainer.setVisibility(View.GONE);
        }
    }

    /**
     * 用户成绩更新，刷新页面
     */
    public void refreshCoin() {
        // Called from the coin animation path in onEvent; it posts message 2202 so the marker
        // moves using the bar's measured width.
        coinProgress.setProgress(earnedCoin);
        sendMessage(2202, 0, null, 0);// 更新小条上小金币的位置

        totalCoinText.setText(earnedCoin + "/" + maxCoin);
    }

    /**
     * Audio is stopped before the base class teardown, and the coin total is sent afterwards, each
     * time the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        stopPlayback();
        stopRecording();
        stopBackPlayback();
        super.onDestroy();

        submitScore();
    }

    /**
     * 提交成绩
     */
    private void submitScore() {
        // Sends only earnedCoin under REQUEST_SCORE; both the response handler and the error
        // handler ignore the outcome.
        new RequestBuilder().setRequestId(REQUEST_SCORE).setListener(this).addParam("num", earnedCoin).setUrl(ApiUrls.addGuideGoldUrl).send((Object) this);
    }

    // ==================录音函数===================

    private void toggleRecord(boolean record, boolean discard) {
        // The views are updated even when the state does not change, but the recorder is started
        // or stopped only on a real change.
        updateRecordViews(record);
        if (record != recording) {
            if (record) {
                log("开始录音  " + recording);

                String[] keys = wordMatcher.getWords();
                String[] subKeys = wordMatcher.getExtras();

                // 根据句子的英文长度来设定超时时间
                float timeoutSecs = 0;
                // Uses the extra form of a word when present, otherwise the word itself. A word
                // longer than 3 letters adds length/6 seconds, a shorter one 0.5 s, plus 3 s
                // overall. Lengths 4, 4, 3, 4 give about 2.0 + 0.5 + 3 = 5.5, cast to 5 s.
                for (int i = 0; i < keys.length; ++i) {
                    int length = subKeys[i] == null ? keys[i].length() : subKeys[i].length();
                    timeoutSecs += length > 3 ? length * 0.16667f : 0.5f;
                }
                timeoutSecs += 3;

                AudioFocusManager.startRecord(wordMatcher.getWords(), wordMatcher.getExtras(), recordCallback,
                        audioFiles[currentIndex].getAbsolutePath(), (int) timeoutSecs, 1000);
                recording = true;

            } else {
                log("结束录音  " + recording);

                if (discard) {
                    AudioFocusManager.cancelRecord();
                } else {
                    AudioFocusManager.stopRecord();
                }
                recording = false;
            }
        }
    }

    /**
     * Shows the volume bar and recording label while recording. ScoreCallback.onResult calls it
     * with false to restore the button.
     */
    private void updateRecordViews(boolean recording) {
        if (recording) {
            recordProgress.setVisibility(View.VISIBLE);
            recordText.setVisibility(View.VISIBLE);
            recordImage.setVisibility(View.GONE);
            bgImage.setImageResource(R.drawable.icon_exe_record_normal2);
        } else {
            recordProgress.setVisibility(View.GONE);
            recordText.setVisibility(View.INVISIBLE);
            recordImage.setVisibility(View.VISIBLE);
            bgImage.setImageResource(R.drawable.icon_exe_record_normal);
        }
    }

    // ==================录音函数===================

    private PlayCallback playListener = new PlayCallback() {
        // The player from playRawWithCallback is started only here, once prepared; the playing
        // flag and pause icon are set only if start succeeds.
        @Override
        public void onPrepared2(MediaPlayer mp, Object data) {
            try {
                progressAnimator.start(listenProgress, player.getDuration());
                player.start();
                playing = true;
                playImage.setImageResource(R.drawable.icon_exe_pause);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFinished(Object data, int duration) {
            // 播放完第一句外教发音才显示提示4
            if (currentIndex == 0 && !tipShown[1] && tipImages[1].getVisibility() != View.VISIBLE) {
                tipImages[1].setVisibility(View.VISIBLE);
                tipImages[3].setVisibility(View.VISIBLE);
                tipShown[1] = true;
            }

            resetPlayers(false);
        }
    };

    /**
     * Mirrors playListener for the user's own recording, driving the back playback bar and flag.
     */
    private PlayCallback backPlayListener = new PlayCallback() {
        @Override
        public void onPrepared2(MediaPlayer mp, Object data) {
            try {
                progressAnimator.start(backPlayProgress, backPlayer.getDuration());
                backPlayer.start();
                backPlaying = true;
                backPlayImage.setImageResource(R.drawable.icon_exe_pause);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFinished(Object data, int duration) {
            resetPlayers(true);
        }
    };

    /**
     * Errors are ignored, so a failed coin submission is not retried or reported.
     */
    @Override
    public void onRequestError(int what, int arg1, String sign, Throwable err) {
    }

    // ----------------字典方法-----------------

    @Override
    public void onDicResult(String sent, String word, String classify, Closeable closeable) {
    }

}
