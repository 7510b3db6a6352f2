/*
 * Relays recorder callbacks into a VoiceReplyView. Progress updates its seconds counter and timer
 * label and stops recording at 120 seconds. Volume feeds both wave drawables, and the final status
 * is handed to onRecordStop.
 */
package com.telnevia.talk.post;

import com.talk51.afast.utils.ToastUtils;

import app.frame.AudioFocusManager;

class RecordListener extends AudioFocusManager.RecordCallback {
	final VoiceReplyView view;

	RecordListener(VoiceReplyView view) {
		this.view = view;
	}

	@Override
	public void onProgress(int currentMilliSecond) {
		if (view.recording) {
			view.recordSeconds = currentMilliSecond / 1000;
			view.timeText.setText(view.recordSeconds + "\"");
			// Integer division means 120000 to 120999 ms all give 120. Recording is then stopped
			// here and the user is warned.
			if (view.recordSeconds >= 120) {
				AudioFocusManager.stopRecord();
				view.recording = false;
				view.toggleRecord(view.recording);
				ToastUtils.showShortToast("录音只能保持在两分钟以内");
			}
		}
	}

	@Override
	public void onVolume(double db) {
		if (view.recording) {
			view.leftWave.pushLevel((int) db);
			view.rightWave.prependLevel((int) db);
		}
	}

	@Override
	public void onResult(int status, double time, String[] msgs, int[] intArray) {
		view.onRecordStop(status);
	}
}
