/*
 * Posted to the list after scrolling. It starts the selected sentence's audio and stores the
 * player on the adapter, with PlaybackListener as callback.
 */
package com.telnevia.talk.exercise.adapter;

import com.telnevia.talk.util.MediaPlayerHelper;

class PlayAfterScrollTask implements Runnable {
    final SentenceAdapter adapter;

    PlayAfterScrollTask(SentenceAdapter sentenceAdapter) {
        this.adapter = sentenceAdapter;
    }

    public void run() {
        SentenceAdapter sentenceAdapter = adapter;
        sentenceAdapter.player = MediaPlayerHelper.playUriNoResume(sentenceAdapter.context, adapter.engine.getCurrentAacPath(), adapter.playbackListener, null);
    }
}
