/*
 * Runnable that makes the fragment's main record view its loop view, attaches the record listener
 * as loop callback, and resets its playback.
 */
package com.telnevia.talk.home;

class LoopPlayTask implements Runnable {
    final SpeakExerciseFragment fragment;

    LoopPlayTask(SpeakExerciseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        this.fragment.loopRecordView = this.fragment.mainRecordView;
        this.fragment.loopRecordView.setLoopCB(this.fragment.recordListener);
        this.fragment.loopRecordView.resetPlayback();
    }
}
