/*
 * Runs a sentence exercise in one of two modes. Mode 3 shows an English sentence whose bracketed
 * words are marked and can play its audio; mode 4 shows the Chinese sentence with shuffled word
 * tiles to be spoken in order. setup resets the page, parses a RedOffBean, prepares words and
 * calls render; any other mode, or missing sentence data, returns before render. A click on the
 * record area starts or stops a recording through AudioFocusManager. onVolume drives the progress
 * bar while recording, and onResult marks the words, sends message 9003 to the host with a pass
 * flag and an answer text, then hides the record area. Playback callbacks switch the play icon
 * between its animated and idle images.
 */
package com.telnevia.talk.home;

import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.bean.lesson.MissionBean;
import com.telnevia.talk.bean.lesson.RedOffBean;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.util.AnimationHelper;
import com.telnevia.talk.util.MediaPlayerHelper;
import com.telnevia.talk.view.FlowLayout;
import com.telnevia.talk.view.customtextview.KeyWordTextView;
import app.util.HashUtils;

import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.AudioFocusManager;
import app.frame.Closeables;
import app.frame.JsonUtils;
import org.solnedex.TextParser;
import z.load.ImageRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** 句子录音 */
public class ReadSentencePage extends AudioFocusManager.RecordCallback implements MediaPlayerHelper.PlayCallback, Closeables {
	/**
	 * Stays 0 until setup; render, onClick and onResult branch on 3 and 4.
	 */
	private int mode = 0;
	private RelativeLayout recordLayout;
	private MissionBean mission;
	private RedOffBean bean;
	private ActivityHost host;
	private View rootView;
	private TextView cnSentence;
	private KeyWordTextView enSentenceView;
	private FlowLayout answerFlow;
	private TextView completeText;
	private ImageView recordIcon, playIcon;
	private ProgressBar volumeBar; // 音量指示
	/**
	 * In mode 3 these are the tokens of bean.decode; in mode 4 they are the shuffled tiles.
	 */
	private String[] words;
	private boolean guided;
	/**
	 * Token positions of bracketed words in sentenceEn; they are later used to index words built
	 * from decode, so both strings must split into matching positions.
	 */
	private ArrayList<Integer> errorIndexes = new ArrayList<Integer>();
	private boolean recording = false;
	private TextParser recognizer = new TextParser();

	public ReadSentencePage(ActivityHost host2, MissionBean mission2, ImageRequest imageRequest) {
		host = host2;
		mission = mission2;

		rootView = View.inflate(host.getContext(), R.layout.page_red_off_read, null);
		recordLayout = (RelativeLayout) rootView.findViewById(R.id.rlRecord);
		cnSentence = (TextView) rootView.findViewById(R.id.mTvQue3SenCn);
		answerFlow = (FlowLayout) rootView.findViewById(R.id.mFlowAnswer);
		enSentenceView = (KeyWordTextView) rootView.findViewById(R.id.mTvQue3SenEn);
		completeText = (TextView) rootView.findViewById(R.id.mTvComplete);
		recordIcon = (ImageView) rootView.findViewById(R.id.mIvRecord);
		volumeBar = (ProgressBar) rootView.findViewById(R.id.pbVolume);
	}

	public void setup(String json, int mode2, boolean isGuided) {
		reset();
		mode = mode2;
		bean = JsonUtils.fromJson(json, RedOffBean.class);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cnSentence.getLayoutParams();
		ArrayList<String> list;
		if (mode == 3) {
			playIcon = (ImageView) rootView.findViewById(R.id.mIvPlay);
			playIcon.setVisibility(View.VISIBLE);
			layoutParams.leftMargin = AppHolder.dpToPx(5.0F);

			if (!TextUtils.isEmpty(bean.mp3Url)) {
				// A non-empty mp3Url is a file name inside the mission's directory and is made
				// absolute here; an empty one is left as it is.
				bean.mp3Url = new File(AppCore.getMissionDir(mission.lessonId, mission.missionId), bean.mp3Url).getAbsolutePath();
			}

			if (TextUtils.isEmpty(bean.sentenceEn)) {
				return;
			}
			bean.sentenceEn = bean.sentenceEn.trim();
			words = bean.sentenceEn.split(" ");
			if (words == null) {
				return;
			}

			// 记录方括号内单词的位置
			boolean findStart = false;
			// Example: "I [am not] here" splits into I, [am, not], here. "[am" starts a bracket
			// without closing it, so 1 is added and findStart turns on; "not]" closes it, so 2 is
			// added. The result is [1, 2]. A single "[go]" adds only its own index.
			for (int i = 0; i < words.length; i++) {
				if (words[i].startsWith("[")) {
					errorIndexes.add(i);
					if (!words[i].contains("]")) {
						findStart = true;
					}
				} else if (words[i].contains("]")) {
					errorIndexes.add(i);
					findStart = false;
				} else if (findStart) {
					errorIndexes.add(i);
				}
			}

			words = bean.decode.split(" ");

		} else if (mode == 4) { // 排序题
			layoutParams.leftMargin = AppHolder.dpToPx(25.0F);
			// In mode 4 sentenceEn is overwritten with decode, so onResult shows the decoded
			// sentence as the answer.
			bean.sentenceEn = bean.decode;
			list = JsonUtils.parseList(bean.sentences, String.class);
			words = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				words[i] = list.get(i);
			}
			if (words == null||TextUtils.isEmpty(bean.sentenceCn)) {
				return;
			}
			// Arrays.asList is backed by the array, so this shuffles words in place.
			Collections.shuffle(Arrays.asList(words));
		} else {
			return;
		}

		render(isGuided);
	}

	private void render(boolean autoPlay) {
		// The recognizer gets decode without the listed punctuation; its words and extras are what
		// onClick hands to startRecord.
		recognizer.parse(bean.decode.replaceAll("[,.:;?!\"]", "")); // 移除",.:;?!"
		if (!TextUtils.isEmpty(bean.sentenceCn)) {
			cnSentence.setText(bean.sentenceCn);
		}
		volumeBar.setProgress(0);
		volumeBar.setMax(100);
		ViewGroup.MarginLayoutParams params;
		if (mode == 4) { // 排序题
			answerFlow.setVisibility(View.VISIBLE);
			params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.rightMargin = AppHolder.dpToPx(10.0F);
			// All tiles share one params object with a 10dp right margin; the last tile gets its
			// own object that also has a 15dp bottom margin.
			for (int i = 0; i < words.length; i++) {
				if (i == words.length - 1) {
					params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					params.rightMargin = AppHolder.dpToPx(10.0F);
					params.bottomMargin = AppHolder.dpToPx(15.0F);
				}
				addAnswerView(answerFlow, params, words[i]);
			}
		} else if (mode == 3) {
			// Auto-play counts as guidance, so a later click on the guide does not replay the
			// audio.
			guided = autoPlay;
			if (autoPlay) {
				MediaPlayerHelper.playUri(rootView.getContext(), bean.mp3Url, this, 8);
			}
			enSentenceView.setVisibility(View.VISIBLE);
			enSentenceView.setColors(0xff48cb6a, 0xff333333, 0xffff5555);
			enSentenceView.setData(words, null);
			int[] scores = new int[words.length];
			for (int i = 0; i < words.length; i++) {
				// Before any recording, bracketed words get score 0 and all others 60.
				scores[i] = errorIndexes.contains(i) ? 0 : 60;
			}
			enSentenceView.setScore(scores);
			enSentenceView.renderHighlighted(true);
		}

	}

	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;

		case R.id.mIvPlay:
			Analytics.onEvent("tj_redoff3_read", "音频播放icon");
			if (!recording) {
				MediaPlayerHelper.playUri(rootView.getContext(), bean.mp3Url, this, 8);
			}
			break;

		case R.id.mIvGuide:
			if (mode == 3 && !guided) { // 引导听音
				guided = true;
				MediaPlayerHelper.playUri(rootView.getContext(), bean.mp3Url, this, 8);
			}
			break;

		case R.id.rlRecord:
			// Stops any playback and puts the play icon back to idle before recording is toggled.
			MediaPlayerHelper.stopPlayback(true);
			onFinished(null, -1);
			Analytics.onEvent(mode == 3 ? "tj_redoff3_read" : "tj_redoff4_sort", "音频播放icon");
			if (recording) {
				AudioFocusManager.stopRecord();
			} else {
				recording = true;
				String[] extras = recognizer.getExtras();
				String[] words1 = recognizer.getWords();
				// 按单词长度估算录音时长
				float weigth = 0;
				for (int i = 0; i < words1.length; i++) {
					int ws;
					if(extras[i] == null){
						ws = words1[i].length();
					}else{
						ws = extras[i].length();
					}
					// Words longer than three letters weigh one sixth of a unit per letter, and
					// shorter ones 0.5. For "hello is" that is 5 × 0.16667 ≈ 0.83 plus 0.5, which
					// makes 1.33, and 3 + 1.33 is cut to 4.
					weigth += ws > 3 ? ws * 0.16667f : 0.5f;
				}
				completeText.setVisibility(View.VISIBLE);
				recordIcon.setVisibility(View.GONE);
				AudioFocusManager.startRecord(
						words1,
						extras,
						this,
						AppCore.getRecordFile(mission.lessonId, mission.missionId, HashUtils.md5(mode + ""))
								.getAbsolutePath(), (int) (3 + weigth), 1000);
			}
			break;
		}
	}

	private void addAnswerView(FlowLayout container, ViewGroup.MarginLayoutParams params, String word) {
		View view = View.inflate(rootView.getContext(), R.layout.item_red_off_answer, null);
		TextView textView = (TextView) view;
		textView.setText(word);
		textView.setTextColor(0xff333333);
		textView.setBackgroundResource(R.drawable.btn_rectangle_oval_gray_red_off);
		textView.setTag(word);
		container.addView(textView, params);
		// The tiles are only for display and are disabled after being added.
		textView.setEnabled(false);
	}

	/** 重置页面状态 */
	public void reset() {
		enSentenceView.setVisibility(View.GONE);
		// playIcon is assigned only in mode 3, so it can still be null here.
		if (playIcon != null) {
			playIcon.setVisibility(View.GONE);
		}
		volumeBar.setProgress(0);
		words = null;
		errorIndexes.clear();
		answerFlow.removeAllViews();
		recordIcon.setVisibility(View.VISIBLE);
		completeText.setVisibility(View.GONE);
		answerFlow.setVisibility(View.GONE);
		recording = false;
		recordLayout.setVisibility(View.VISIBLE);
		Closeables.ViewHelper.setVisibility(rootView, R.id.mTvTips, View.VISIBLE);
	}

	public View getView() {
		return rootView;
	}

	@Override
	public void onVolume(double v) {
		if (recording) {
			volumeBar.setProgress((int) v);
		}
	}

	@Override
	public void onResult(int length, double score, String[] extras, int[] details) {
		recording = false;
		boolean newError;
		// Mode 3 needs a score of 70 to pass; mode 4 needs 60.
		if (mode == 3) {
			newError = score < 70; 
		} else {
			newError = score < 60;
		}
		if (mode == 3) {
			if (newError) {
				// length is reused as the score for bracketed words: 0 on failure and 90 on
				// success, while all other words get 60. This same value is later passed to
				// reportDuration.
				length = 0;
			} else {
				length = 90;
			}
			for (int i = 0; i < words.length; i++) {
				details[i] = errorIndexes.contains(i) ? length : 60;
			}
			enSentenceView.setScore(details);
			enSentenceView.renderHighlighted(false);
		}

		String extra;
		if (newError) {
			if (mode == 4) {
				extra = "顺序/发音错误:\n";
			} else {
				extra = "句子/发音错误:\n";
			}
		} else {
			extra = "答案:\n";
		}
		// Mode 4 shows the whole decoded sentence. Mode 3 lists the bracketed tokens, each with a
		// leading space; for indexes [1, 2] this gives " am not".
		if (mode == 4) {
			extra += bean.sentenceEn;
		} else {
			for (int index : errorIndexes) {
				extra += " ";
				extra += words[index];
			}
		}

		host.sendMessage(9003, newError ? 0 : 1, extra, 0);

		AudioFocusManager.release();
		// The record area and tips stay hidden until reset makes them visible again.
		recordLayout.setVisibility(View.GONE);
		Closeables.ViewHelper.setVisibility(rootView, R.id.mTvTips, View.GONE);
		MediaPlayerHelper.reportDuration(length, 7);
	}

	@Override
	public void onPrepared2(MediaPlayer mp, Object data) {
		playIcon.setImageResource(R.drawable.animation_red_off_play);
		AnimationHelper.start(playIcon);
	}

	@Override
	public void onFinished(Object data, int errorType) {
		// In mode 4, or before the first mode 3 setup, there is no play icon, and the record click
		// calls this method anyway.
		if (playIcon == null) {
			return;
		}
		AnimationHelper.stop(playIcon);
		playIcon.setImageResource(R.drawable.icon_red_off_play4);
	}
}
