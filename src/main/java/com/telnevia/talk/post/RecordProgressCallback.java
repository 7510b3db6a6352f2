/*
 * Receives recording events for a TopicReplyFragment and writes the outcome straight into that
 * fragment's package-visible fields and views. While a take runs, onProgress updates the shown
 * seconds, toggles the timer colour on each tick and stops recording at 120 seconds. onResult then
 * cancels, discards or keeps the take.
 */
package com.telnevia.talk.post;

import android.text.TextUtils;
import android.view.View;

import com.dashe.tallkk.R;

import app.frame.AudioFocusManager;
import app.frame.Closeables.ViewHelper;

class RecordProgressCallback extends AudioFocusManager.RecordCallback {
	final TopicReplyFragment fragment;

	RecordProgressCallback(TopicReplyFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onResult(int responseCode, double volume, String[] params, int[] flags) {
			if (fragment.rootView == null)
				return;
			// Clears recording before anything else, so progress ticks that arrive after the
			// result are ignored.
			fragment.updateRecordTimer();
			// Integer division plus one: 1500 gives 2, 999 gives 1, and any code from -999 to -1
			// also gives 1.
			fragment.recordSeconds = responseCode / 1000 + 1;
			if (responseCode < 0) {//code小于0，则已经停止录音
				fragment.recordButton.setText("          按住 说话");
				fragment.recordButton.setBackgroundResource(R.drawable.btn_rectangle_oval_yellow_deep);
				fragment.sendEvent(2702, 0, null);
				fragment.recordLayout.setVisibility(View.INVISIBLE);
				fragment.sendText.setEnabled(!TextUtils.isEmpty(fragment.commentInput.getText().toString().trim()));
				fragment.deleteIcon.setVisibility(View.GONE);
			} else if (fragment.recordSeconds <= 1) {// 添加录音时间小于1s
				fragment.recordLayout.setVisibility(View.INVISIBLE);
				fragment.sendText.setEnabled(!TextUtils.isEmpty(fragment.commentInput.getText().toString().trim()));
				fragment.deleteIcon.setVisibility(View.GONE);
			} else {
				fragment.timesText.setText(fragment.recordSeconds + "\"");
				ViewHelper.setTextColor(fragment.timesText, R.color.white);
				fragment.hideText.setVisibility(View.GONE);
				fragment.voiceIcon.setVisibility(View.VISIBLE);
				fragment.deleteIcon.setVisibility(View.VISIBLE);
				// Only this branch marks a take as kept, which lets the text watcher and
				// submitReply treat the reply as having audio.
				fragment.hasRecording = true;
				fragment.sendText.setEnabled(true);
			}
	}

	@Override
	public void onProgress(int leftsecond) {
			if (fragment.recording) {
				// Truncates, so 5400 shows as 5 seconds.
				fragment.recordSeconds = leftsecond / 1000;
				fragment.log("录音时长 >>> " + fragment.recordSeconds);
				fragment.timesText.setText(fragment.recordSeconds + "\"");
				try {
					if (fragment.blinkState) {
						ViewHelper.setTextColor(fragment.timesText, R.color.white5);
						fragment.blinkState = false;
					} else {
						ViewHelper.setTextColor(fragment.timesText, R.color.white);
						fragment.blinkState = true;
					}
				} catch (Exception e) {
					fragment.log(e.toString());
				}
				// Clearing recording here means the stop and the toast happen once, not on every
				// later tick.
				if (fragment.recordSeconds >= 120) {//录音时间达到120s
					AudioFocusManager.stopRecord();
					fragment.recording = false;
					fragment.showToast("录音只能保持在两分钟以内");
				}
			}
	}

	@Override
	public void onVolume(double i) {
	}
}
