/*
 * Handles recording events for WordAdapter's current row. Volume moves scoreBar only while
 * recording. A result whose duration is not -1 reports the duration and checks that the recognized
 * word matches the current row. It then shows a pass or retry toast and stores the scores on
 * screen and in fragment.wordScores. A duration of -1 sends event 2702 instead. Unless the word
 * check returns early, the recording is always ended through toggleRecording(false, true).
 */
package com.telnevia.talk.home;

import com.dashe.tallkk.R;

import app.frame.AudioFocusManager;
import com.telnevia.talk.util.MediaPlayerHelper;
import com.telnevia.talk.util.ToastHelper;

/**
 * 解析评测的结果
 */
class WordRecordCallback extends AudioFocusManager.RecordCallback {

	private final WordListFragment fragment;
	private final WordListFragment.WordAdapter wordAdapter;

	WordRecordCallback(WordListFragment fragment, WordListFragment.WordAdapter wordAdapter) {
		this.fragment = fragment;
		this.wordAdapter = wordAdapter;
	}

	@Override
	public void onVolume(double power) {
		// Volume updates that arrive after recording has ended are ignored.
		if (wordAdapter.isRecording) {
			wordAdapter.scoreBar.setProgress((int) power);
		}
	}

	@Override
	public void onSpeechChanged(boolean isRecording) {
	}

	@Override
	public void onResult(int duration, double score, String[] key_word, int[] score_word) {

		fragment.log("总分数 >>> " + score + ",recordfail=" + duration + "  scores[0] = " + score_word[0]);
		if (duration != -1) {
			MediaPlayerHelper.reportDuration(duration, 1);
            // When the current row has changed since recording began, this returns before the
            // score update and the toggleRecording call.
            if (!key_word[0].equals(fragment.wordTexts.get(wordAdapter.currentPosition)[0])) return;
			// The pass threshold is 75, so a score of 74 shows the retry toast and 75 shows the
			// pass toast.
			if (score_word[0] < 75) {
				ToastHelper.showDrawableToast(fragment.getActivity(),
						"再试一次",
						R.drawable.icon_word_cry, 1);
			} else {
				ToastHelper.showDrawableToast(fragment.getActivity(),
						"恭喜通过",
						R.drawable.icon_word_laugh, 1);
			}
			wordAdapter.keyWordText.setScore(score_word);
			wordAdapter.keyWordText.renderHighlighted(false);
            // Storing the scores keeps them shown when the row is bound again.
            fragment.wordScores.set(wordAdapter.currentPosition, score_word);
		} else {
			fragment.sendEvent(2702, 0, null);
		}
		// This only cancels the recording when the adapter still marks one as running. Otherwise
		// it just refreshes the record button.
		wordAdapter.toggleRecording(false, true);
	}
}
