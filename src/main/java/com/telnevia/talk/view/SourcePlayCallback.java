/*
 * Callback for the source-audio player: once prepared it starts the player unless playback was
 * stopped in the meantime; on completion it fires and clears the loop listener, then stops
 * playback.
 */
package com.telnevia.talk.view;

import android.media.MediaPlayer;

import com.telnevia.talk.util.MediaPlayerHelper;

class SourcePlayCallback implements MediaPlayerHelper.PlayCallback {
	final ExerciseItemView owner;

	SourcePlayCallback(ExerciseItemView item) {
		this.owner = item;
	}

	@Override
	public void onPrepared2(MediaPlayer mp, Object attachment) {
		if (owner.recordPlayer != null) {
			owner.playWithProgress(owner.recordPlayer, owner.playProgress);
		}
	}

	@Override
	public void onFinished(Object attachment, int duration) {
		if (owner.loopListener != null) {
			owner.loopListener.onItemActivated(owner);
			owner.loopListener = null;
		}
		owner.setPlayState(false, false);
	}
}
