/*
 * Runs a sentence-by-sentence speaking session over the shared LessonManager. begin selects the
 * "pass" lesson at sentence 0, and step then walks through the sentences. Recording results arrive
 * in onResult, which stores the score and calls nextStep. checkNext either sets up the current
 * sentence or sends MSG_FINISH once step reaches the sentence count. A countdown posts
 * MSG_PROGRESS through the listener every 200 ms, and onMessage turns those ticks into onStepDone
 * calls. ReplayMode alternates playing and recording and adds a retry round, PassingScoreMode adds
 * streak and point tallies, and WidthAnimator is a separate self-reposting width slide.
 */
package com.telnevia.talk.exercise.adapter;

import android.content.res.Resources;
import android.media.MediaPlayer;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.frame.AudioFocusManager;

import com.dashe.tallkk.R;
import com.telnevia.talk.core.LessonManager;
import com.telnevia.talk.util.MediaPlayerHelper;
import com.telnevia.talk.view.TextSwitchAnimator;
import com.talk51.afast.log.Logger;

import java.util.Arrays;

/**
 * 跟读逻辑
 */
public class PassingMode extends AudioFocusManager.RecordCallback implements MediaPlayerHelper.PlayCallback {
	private static final String TAG = "PassingMode";

	private ProgressBar progressBar;// 进度控件
	/**
	 * Last value pushed to progressBar, so onVolume skips setProgress when the truncated volume
	 * has not changed.
	 */
	private int lastProgress;

	public static final int MSG_READY = 2330;
	public static final int MSG_PROGRESS = 2331;

	public static final int MSG_SHOW_TIP = 2360;
	public static final int MSG_FINISH = 2361;

	/**
	 * Threshold for PassingScoreMode's streak: a score of 90 extends it, while 89 resets it to 0.
	 */
	public static final int PASS_SCORE = 90;

	public String passType;

	//cus:当前的位移
	private int shownIndex = 0;
    public PassingListener listener;
    public LessonManager engine;

	public void setListener(PassingListener listener) {
		this.listener = listener;
	}

	/**
	 * PassingTextListener calls back into fillSentence for every index the popup animator
	 * displays.
	 */
	private TextSwitchAnimator infoView = new PassingTextListener(this); // 用于弹出框句子状态更新

	/**
	 * Index of the sentence being practised. -1 means not started, and checkNext turns -1 into 0
	 * before setting up a sentence.
	 */
	protected int step = -1;

	/**
	 * Countdown bounds in epoch milliseconds. Both are 0 while no countdown runs, and onMessage
	 * drops ticks in that case.
	 */
	public long startTime = 0, endTime = 0;
	/**
	 * Whole seconds counted by the running countdown. onStepDone shows 3 minus this value as the
	 * remaining time.
	 */
	public int elapsedSeconds = 0;

	/**
	 * Resets the LessonManager singleton to the "pass" lesson with cleared scores and sentence 0
	 * selected, then returns true.
	 */
	public boolean begin(String passType) {
		this.passType = passType;
		engine = LessonManager.getInstance();
		engine.setLessonKey("pass");
		engine.clearScores();
		engine.selectSentence(0);
		return true;
	}

	/**
	 * 显示当前步骤的句子
	 */
	public void showCurrent() {
		showIndex(step);
	}

	/**
	 * Ignores the index already shown and any index outside 0..count-1. Because shownIndex starts
	 * at 0, showIndex(0) does nothing until another index has been shown. Otherwise it selects the
	 * sentence in the engine and refreshes the popup, and index 0 takes the first-sentence path.
	 */
	public void showIndex(int index) {
		if (shownIndex != index && index >=0 && index < engine.getSentenceCount()) {
			shownIndex = index;
			engine.selectSentence(shownIndex);
			updateControls(index != 0);
		}
	}

	public void updateControls(boolean show) {
        // Reset first so each call starts from a clean animator state. true switches to the entry
        // one past shownIndex, and false places the animator at the first sentence.
        infoView.reset();
        if (show) {
            infoView.switchTo(shownIndex + 1);
        } else {
            //选择第一句
            infoView.setCurrentIndex(0, 1);
        }
	}

	int grayColor;

	/**
	 * Caches the gray colour that PassingTextListener passes to fillSentence, and hands the four
	 * popup views to the animator.
	 */
	public void bindViews(View view) {
		Resources res = view.getResources();
		grayColor = res.getColor(R.color.gray_14);
		infoView.bind(//
				(TextView) view.findViewById(R.id.tvDismiss), //
				(TextView) view.findViewById(R.id.tvCur), //
				(TextView) view.findViewById(R.id.tvNext), //
				(ImageView) view.findViewById(R.id.ivPopup));
	}
	public void fillSentence(int index, TextView textView, int grayColor) {
		LessonManager.SentenceData sd = engine.loadSentenceData(index, false);
		if (sd == null) {
			textView.setText("");
			return;
		}
		String[] texts = sd.words;
		String[] cnTexts = sd.translations;
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		for (int i = 0; i < texts.length; i++) {
			ssb.append(texts[i]);
			ssb.append(' ');
			ssb.length();
		}
		textView.setText(ssb);
	}

	public int getTotal() {
		return engine.getSentenceCount();
	}

	@Override
	public void onPrepared2(MediaPlayer mediaPlayer, Object ext) {
	}

	/**
	 * Only the overall score and the per-word scores reach the engine; the words array is not
	 * passed on.
	 */
	public void applyScore(double score, String[] words, int[] wordsScore) {
		engine.applyScore(score, wordsScore, 0);
	}

	@Override
	public void onFinished(Object ext, int duration) {

	}

	public void resetEngine() {
		engine.clearScores();
	}

	public int getEngineStatus() {
		return engine.getDialogRole();
	}

	public int getEngineLevel() {
		return engine.getDialogType();
	}

	/**
	 * progressBar is used by onVolume, so this must be called before recording starts. The 0..100
	 * range matches volume values truncated to int.
	 */
	public void bindProgressBar(View progress) {
		progressBar = (ProgressBar) progress;
		progressBar.setMax(100);
	}

	@Override
	public void onVolume(double volume) {
		// Negative volumes are dropped without touching the bar.
		if (volume < 0) {
			return;
		}
		int progress = (int) volume;
		if (lastProgress != progress) {
			lastProgress = progress;
			progressBar.setProgress(progress);
		}
	}

	@Override
	public void onResult(int total, double score, String[] words, int[] wordsScore) {
		Logger.i(TAG, Arrays.toString(words) + " 得分 mTotal" + score);
		applyScore(score, words, wordsScore);
		MediaPlayerHelper.reportDuration(total, this instanceof PassingScoreMode ? 5 : 3);
		nextStep();
	}

	public void nextStep() {
		step++;
		checkNext();
	}

	public void checkNext() {
		// Finishing sends MSG_FINISH with no delay. Otherwise a fresh step of -1 becomes 0 and
		// that sentence is set up for recording.
		if (step >= getTotal()) {
			if (listener != null) {
				// 播放完毕：显示状态
				listener.sendMessage(MSG_FINISH, -1, null, 0);
			}
		} else {
			if (step == -1) {
				step = 0;
			}
			// 播放句子：显示状态
			playStep(false);
		}
	}

	/**
	 * Cancels the countdown, returns step to not-started, and stops both playback and recording.
	 */
	public void stopPass() {
		stopTimer();
		step = -1;
		MediaPlayerHelper.stopWithReport(true);
		AudioFocusManager.stopRecord();
	}

	/**
	 * Shows the first sentence, clears scores, and starts a 3-second countdown. When it expires,
	 * onStepDone(true) calls nextStep, moving step from -1 to 0 so checkNext sets up sentence 0.
	 */
	public void resetPass(boolean startNow) {
		//cus:显示第一句
		showIndex(0);
		//cus：分数归零
		resetEngine();
		stopTimer();
		step = -1;
		if (listener != null) {
			if (startNow) {
				listener.onProgressVisible(true);
			}
			listener.onControlsEnabled(true);
			listener.onButtonsState(false, false);
			listener.onStepIndex(3);
		}
		startTimer(3);
	}

	/**
	 * 开始定时器
	 * 
	 * @param seconds
	 *            总共计划消耗的秒
	 */
	public void startTimer(int seconds) {
		elapsedSeconds = 0;
		startTime = System.currentTimeMillis();
		endTime = startTime + seconds * 1000;
		if (listener != null) {
			//cus：启动定时器的消息
			listener.sendMessage(MSG_PROGRESS, 0, null, 200);
		}
	}

	public void stopTimer() {
		// Zeroing the bounds makes any tick that is already queued do nothing in onMessage, in
		// addition to removing pending ticks.
		startTime = endTime = 0;
		if (listener != null) {
			listener.removeMessage(MSG_PROGRESS);
		}
	}

	/**
	 * Reports the remaining seconds of a 3-second countdown. When done is true, it starts the next
	 * step and disables the controls.
	 */
	public void onStepDone(boolean done) {
		if (listener != null) {
			listener.onStepIndex(3 - elapsedSeconds);
		}
		if (done) {
			nextStep();
			if (listener != null) {
				listener.onControlsEnabled(false);
			}
		}
	}

	public void releaseResources() {
		releaseEngine();
	}

	/**
	 * Stops recording and the countdown, and resets the buttons and step display without touching
	 * step.
	 */
	public void stopPlayback() {
		AudioFocusManager.stopRecord();
		stopTimer();
		if (listener != null) {
			listener.onButtonsState(false, false);
			listener.onStepIndex(0);
		}
	}

	private void releaseEngine() {
		AudioFocusManager.release();
	}

	/**
	 * 开始播放时显示状态
	 */
	public void playStep(boolean startNow) {
		if (listener != null) {
			if (startNow) {
				listener.onProgressVisible(true);
			}
			listener.onButtonsState(true, true);
		}
		showCurrent();
		engine.setRecordCallback(this);
	}

	/**
	 * 重听时显示状态
	 */
	protected void showRetryResult() {
		if (listener != null) {
			listener.onProgressVisible(false);
			listener.onButtonsState(true, false);
		}
		// 不设置滚动
		showCurrent();
		MediaPlayerHelper.playUri(null, engine.getCurrentMp3Path(), this, 4);
	}

	public void onMessage(int what, int arg1, Object obj) {
		switch (what) {
		//cus:只处理更新消息.
		case MSG_PROGRESS:
            // No countdown running: the tick is dropped and not reposted, which ends the tick
            // chain.
            if (startTime < 1 || endTime < 1) {
                break;
            }
            long now = System.currentTimeMillis();

            // Past the deadline, elapsed is clamped to the full length (3000 ms gives 3), the
            // bounds are cleared and the step finishes. No new tick is posted.
            if (now > endTime) {
                elapsedSeconds = (int) (endTime - startTime) / 1000;
                endTime = startTime = 0;
                onStepDone(true);
            } else {
                // Reports only when a new whole second has passed. For example, 1450 ms gives 1
                // once, and the next report waits until 2000 ms. The tick is then reposted for 200
                // ms later.
                long elapsed = (now - startTime) / 1000;
                if (elapsed > elapsedSeconds) {
                    elapsedSeconds = (int) (elapsed);
                    onStepDone(false);
                }
                if (listener != null) {
                    listener.sendMessage(MSG_PROGRESS, 0,null, 200);
                }
            }
			break;
		}

	}

	/**
	 * Host callbacks for UI state. sendMessage and removeMessage carry delayed messages, including
	 * the countdown ticks handled in onMessage.
	 */
	public interface PassingListener {
		public void onStepIndex(int index);

		public void removeMessage(int what);

        public int sendMessage(int what, int arg1, Object userData, int delay);

		public void onControlsEnabled(boolean enabled);

		public void onProgressVisible(boolean visible);

		public void onButtonsState(boolean play, boolean retry);

		public void onTimerState(boolean visible, int step);
		public void onRetryVisible(boolean visible);

		public void onPanelVisible(int step, boolean visible);

		public void onScoreUpdate(int consecutive, int gain, int score, boolean finished);
	}

	/**
	 * Alternates per step between playing a sentence and recording it. isPassTurn flips its parity
	 * in the retry round, so the sentences played in the first round are recorded in the second.
	 */
	public static class ReplayMode extends PassingMode {
		//cus:从0到1，经过总共两遍代表重听一遍
		public int retryRound = 0;
        //cus:从无到有： -1 0 1 2
		public int retryState = -1;

		/**
		 * In this mode the end of playback advances the step just as a recording result does.
		 */
		public void onFinished(Object ext, int duration) {
			nextStep();
		}

		/**
		 * For example, in round 0 step 0 is played and step 1 recorded. In round 1, step 0 gives
		 * 1, which is odd, so it is recorded.
		 */
		public boolean isPassTurn() {
			return (step + retryRound) % 2 == 0;
		}

		public void checkNext() {
			// After the first round the retry round starts; after the retry round the listener
			// gets MSG_FINISH.
			if (step >= getTotal()) {
				if (retryRound > 0) {
					if (listener != null) {
						// 播放完毕：显示状态
						listener.sendMessage(MSG_FINISH, -1, null, 0);
					}
				} else {
					startRetry();
				}
			} else {
				if (step == -1) {
					step = 0;
				}
				if (isPassTurn()) {
					showRetryResult();
				} else {
					playStep(true);
				}
			}
		}

		/**
		 * 开始重听剧情
		 */
		public void startRetry() {
			step = -1;
			retryRound = 1;
			if (listener != null) {
				listener.onPanelVisible(1, false);
				listener.onRetryVisible(true);
			}
			retryState = 1;
			startTimer(2);
		}

		/**
		 * 结束重听剧情
		 */
		public void finishRetry() {
			showIndex(0);
			retryState = 2;
			startTimer(3);
			if (listener != null) {
				listener.onButtonsState(true, false);
				listener.onStepIndex(3);
				listener.onRetryVisible(false);
			}
		}

		/**
		 * Leaving a retry round resets retryRound and hides its panel. Play then restarts from the
		 * opening 3-second countdown in state 0.
		 */
		public void resetPass(boolean active) {
			if (retryRound != 0) {
				retryRound = 0;
				if (listener != null) {
					listener.onPanelVisible(0, false);
				}
			}
			showIndex(0);
			resetEngine();
			stopTimer();
			step = -1;
			retryState = 0;
			startTimer(3);
			if (listener != null) {
				listener.onTimerState(true, 3);
				listener.onProgressVisible(false);
				listener.onButtonsState(true, false);
			}
		}

		public void onStepDone(boolean isLastTimer) {
			// Each branch sets retryState to -1 before moving on, so no further tick can re-enter
			// the finished countdown.
			if (retryState == 0) {
				if (listener != null) {
					listener.onTimerState(!isLastTimer, 3 - elapsedSeconds);
				}
				if (isLastTimer) {
					retryState = -1;
					nextStep();
				}
			} else if (retryState == 1) {
				// The retry intro shows no per-second count; it only acts when the countdown
				// expires.
				if (isLastTimer) {
					retryState = -1;
					finishRetry();
				}
			} else if (retryState == 2) {
				if (listener != null) {
					listener.onStepIndex(3 - elapsedSeconds);
				}
				if (isLastTimer) {
					retryState = -1;
					nextStep();
				}
			}
		}

		/**
		 * Hides the UI of an interrupted countdown: the timer in state 0 and the retry view in
		 * state 1. Other states change nothing.
		 */
		private void notifyRetryState() {
			if (retryState >= 0) {
				switch (retryState) {
				case 0:
					if (listener != null) {
						listener.onTimerState(false, 0);
					}
					break;
				case 1:
					if (listener != null) {
						listener.onRetryVisible(false);
					}
					break;
				}
			}
		}

		@Override
		public void stopPlayback() {
			// State UI is hidden and media stopped before the base class stops recording and
			// resets the buttons.
			notifyRetryState();
			MediaPlayerHelper.stopWithReport(true);
			super.stopPlayback();
		}
	}

	/**
	 * 带分查缺补漏模式
	 */
	public static class PassingScoreMode extends ReplayMode {
		/**
		 * Count of consecutive results at or above PASS_SCORE.
		 */
		public int streak = 0;
		/**
		 * Sum of positive recording scores; for example 95, 92 and 40 give 227.
		 */
		public int totalScore = 0;
		public int lastScore = 0;
		/**
		 * Sum of scores[step] over every finished playback.
		 */
		public int accumulatedPoints = 0;
		public int stepPoints = 0;
		public int answeredCount = 0;

		/**
		 * Points per sentence, indexed by step. begin resizes it to the sentence count.
		 */
		private int[] scores;

		public PassingScoreMode(int[] scores) {
			super();
			this.scores = scores;
		}

		@Override
		public void checkNext() {
			if (step >= getTotal()) {
				if (listener != null) {
					if (retryRound > 0) {
						listener.sendMessage(MSG_FINISH, -1, null, 1500);
					} else {
						listener.onButtonsState(true, false);
						listener.sendMessage(2302, 0, null, 2500);
					}
				}
			} else {
				if (step == -1) {
					step = 0;
				}
				if (isPassTurn()) {
					showRetryResult();
				} else {
					playStep(true);
				}
			}
		}

		@Override
		public void onResult(int total, double score, String[] words, int[] wordsScore) {
			lastScore = (int) score;
			if (lastScore >= PASS_SCORE) {
				streak++;
			} else {
				streak = 0;
			}
			if (lastScore > 0) {
				totalScore += lastScore;
			}
			answeredCount++;
			super.onResult(total, score, words, wordsScore);
			if (listener != null) {
				listener.onScoreUpdate(streak, lastScore, totalScore, answeredCount == engine.getSentenceCount());
			}
		}

		@Override
		public void onFinished(Object ext, int duration) {
			// scores[step] is read before super.onFinished advances step. checkNext only plays
			// in-range steps, so the index lies within the resized array.
			stepPoints = scores[step];
			accumulatedPoints += stepPoints;
			super.onFinished(ext, duration);
			if (listener != null) {
				listener.onScoreUpdate(-1, stepPoints, accumulatedPoints, false);
			}
		}
		
		public boolean begin(String passType) {
			super.begin(passType);
			// Resizing keeps the common prefix. Old length 5 with 3 sentences keeps the first 3;
			// old length 2 with 4 sentences copies 2 and leaves the rest at 0.
			if (scores == null || scores.length != engine.getSentenceCount()) {
				int[] old = scores;
				scores = new int[engine.getSentenceCount()];
				if (old != null) {
					for (int i = 0, iL = scores.length > old.length ? old.length : scores.length; i < iL; i++) {
						scores[i] = old[i];
					}
				}
			}
			return true;
		}

		/**
		 * Clears only the recording tallies; accumulatedPoints and stepPoints keep their values.
		 */
		public void resetEngine() {
			super.resetEngine();
			streak = totalScore = lastScore = answeredCount = 0;
		}
		
		/**
		 * Replaces the ReplayMode and base versions entirely: it stops the timer, recording and
		 * media without any listener updates.
		 */
		public void stopPlayback() {
			stopTimer();
			AudioFocusManager.stopRecord();
			MediaPlayerHelper.stopWithReport(true);
		}


		/**
		 * Same flow as the base version, but plays the sentence audio path with tag 6.
		 */
		protected void showRetryResult() {
			if (listener != null) {
				listener.onProgressVisible(false);
				listener.onButtonsState(true, false);
			}
			// 不设置滚动
			showCurrent();
			MediaPlayerHelper.playUri(null, engine.getCurrentSentenceAudioPath(), this, 6);
		}
	}

	/**
	 * Shrinks frameView in 25 ms ticks until its width reaches 0. It then hides frameView, gives
	 * targetView the frame's layout params, shows it, and grows it back to fullWidth.
	 */
	public static class WidthAnimator implements Runnable {
		private View frameView, targetView;
		/**
		 * Captured from the frame's layout width on the first attach, and restored on every later
		 * attach.
		 */
		private int fullWidth = 0;
		private float stepWidth;

		public WidthAnimator attach(View frame, View target) {
			// Cancels pending ticks on the previous frame so two slides never run on one animator.
			if (frameView != null) {
				frameView.removeCallbacks(this);
			}
			frameView = frame;
			targetView = target;
			MarginLayoutParams layoutParam = ((MarginLayoutParams) frame.getLayoutParams());
			if (fullWidth == 0) {
				fullWidth = layoutParam.width;
			}
			layoutParam.width = fullWidth;
			frame.setLayoutParams(layoutParam);
			return this;
		}

		public WidthAnimator startSlide(int duration) {
			frameView.removeCallbacks(this);
			// For example, fullWidth 300 and duration 600 give 12.5 px per tick. That is truncated
			// to 12 in run, so the shrink takes 25 ticks.
			stepWidth = fullWidth * 25f / duration;
			frameView.postDelayed(this, 25);
			return this;
		}

		public void run() {
			if (frameView.getVisibility() == View.VISIBLE) {
				MarginLayoutParams layoutParam = (MarginLayoutParams) frameView.getLayoutParams();
				int width = layoutParam.width - (int) stepWidth;
				if (width <= 0) {
					frameView.setVisibility(View.INVISIBLE);
					targetView.setLayoutParams(layoutParam);
					targetView.setVisibility(View.VISIBLE);
				} else {
					layoutParam.width = width;
					frameView.setLayoutParams(layoutParam);
				}
			} else {
				MarginLayoutParams layoutParam = (MarginLayoutParams) targetView.getLayoutParams();
				int width = layoutParam.width + (int) stepWidth;
				// The chain ends once the target reaches full width, because this branch returns
				// without reposting.
				if (width >= fullWidth) {
					layoutParam.width = fullWidth;
					targetView.setLayoutParams(layoutParam);
					return;
				}
				layoutParam.width = width;
				targetView.setLayoutParams(layoutParam);
			}
			frameView.postDelayed(this, 25);
		}
	}
}
