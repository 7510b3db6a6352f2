/*
 * Playback callback for an ExerciseItemView's recording: once prepared it starts the back player
 * with its progress ring, and on finish it resets the back-play state.
 */
package com.telnevia.talk.view;

import android.media.MediaPlayer;

import com.telnevia.talk.util.MediaPlayerHelper;

class BackplayCallback implements MediaPlayerHelper.PlayCallback {
	final ExerciseItemView owner;

	BackplayCallback(ExerciseItemView item) {
		this.owner = item;
	}

	@Override
	public void onPrepared2(MediaPlayer mp, Object attachment) {
		if(owner.backPlayer != null){
			owner.playWithProgress(owner.backPlayer, owner.backProgress);
		}
	}

	@Override
	public void onFinished(Object attachment, int duration) {
		owner.setBackplayState(false, false);
	}
}
