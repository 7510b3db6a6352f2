/*
 * Handles sentence audio callbacks. When the audio is prepared, playback starts on the selected
 * row's progress bar if that row is on screen. When it finishes, the player is cleared and
 * progress stopped, then auto-play plays the next index, and reaching the count ends in onAllDone.
 */
package com.telnevia.talk.exercise.adapter;

import android.media.MediaPlayer;

import com.telnevia.talk.util.MediaPlayerHelper;

class PlaybackListener implements MediaPlayerHelper.PlayCallback {
    final SentenceAdapter adapter;

    PlaybackListener(SentenceAdapter sentenceAdapter) {
        this.adapter = sentenceAdapter;
    }

    public void onPrepared2(MediaPlayer mp, Object arg) {
        SentenceAdapter.SentenceViewHolder holder = adapter.holders.get(adapter.engine.getSentenceIndex());
        if (holder != null) {
            adapter.startPlayback(adapter.player,  holder.playProgress);
        }
    }

    public void onFinished(Object tag, int status) {
        adapter.player = null;
        adapter.playController.stop();
        if (adapter.autoPlay) {
            adapter.playSentence(adapter.engine.getSentenceIndex() + 1, adapter.autoPlay);
        } else {
            if (adapter.playController != null) {
                adapter.playController.stop();
            }
            adapter.onAllDone();
        }
    }
}
