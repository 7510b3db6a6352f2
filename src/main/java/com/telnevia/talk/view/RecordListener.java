/*
 * Recording callback registered by ExerciseItemView.setRecordState. It advances the guide when
 * speech starts and draws the volume on the record ring while recording. On a result it applies
 * the score, refreshes the owner's views and stops recording. Any pending result stored by
 * handleResult is forwarded through the host only after this result is processed.
 */
package com.telnevia.talk.view;

import android.view.View;

import com.telnevia.talk.util.MediaPlayerHelper;
import com.telnevia.talk.util.TaskStatusHelper;
import com.talk51.afast.log.Logger;

import app.frame.AudioFocusManager;

class RecordListener extends AudioFocusManager.RecordCallback {
	final ExerciseItemView owner;

	RecordListener(ExerciseItemView item) {
		super();
		this.owner = item;
	}

	@Override
	public void onSpeechChanged(boolean isStart) {
		if (isStart) {
			owner.showHelp(2);
		}
	}

	@Override
	public void onVolume(double volume) {
		if (owner.recording) {
			owner.recordProgress.setProgress((int) volume);
		}
	}

	@Override
	public void onResult(int time,double score, String[] soundWords,
			int[] isGoods) {
		Logger.i(ExerciseItemView.TAG, "总分数 >>> "+score+",recordfail="+time);
		// On the last sentence, where the index equals the count minus one, the hidden view is
		// shown once and then dropped.
		if (owner.session.getSentenceCount() - 1 == owner.session.getSentenceIndex()) {
			if(owner.hideView!=null){
				owner.hideView.setVisibility(View.VISIBLE);
				owner.hideView = null;
			}
		}
		if(owner.soundHandle == null) {
			owner.soundHandle = TaskStatusHelper.createRewardCallback(owner.context, 2);
		}
		if(owner.soundHandle != null)
			owner.soundHandle.requestReward();
		// A time of -1 marks a failed scoring, which goes to onFinish instead of score handling.
		if(time != -1) {
			MediaPlayerHelper.reportDuration(time, 1);
			int star = owner.session.applyScore(score,isGoods,owner.type);
			 
			if(star > 0 && owner.holder!=null)
				owner.onHelpShown(star, owner.holder.coinText); 
			owner.refreshBackplayState();
			if(owner.holder != null){
				owner.holder.bindGold(owner.session.getCurrentSentence(),owner.session.getCurrentSentenceData(),owner.type);
			}
			owner.onStateChanged(owner.session.getSentenceIndex());
		} else {
			owner.onFinish();

		}
		owner.setRecordState(false, true);
		owner.showHelp(3);

		// pendingScore is cleared before sending, so the stored result is forwarded only once.
		if(owner.pendingScore > 0) {
			int aThisScore = owner.pendingScore;
			int aThisIndex = owner.pendingIndex;
			
			owner.pendingScore = 0;
			owner.host.sendMessage(aThisScore, aThisIndex, null, 0);
			
		}
	}
}
