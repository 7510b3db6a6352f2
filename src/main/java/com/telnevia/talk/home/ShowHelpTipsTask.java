/*
 * Posted 50 ms after the list is filled; it only resets playback on the fragment's shared record
 * view.
 */
package com.telnevia.talk.home;

class ShowHelpTipsTask implements Runnable {
    final SpeakExerciseFragment owner;

    ShowHelpTipsTask(SpeakExerciseFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public void run() {
        owner.mainRecordView.resetPlayback();
    }
}
