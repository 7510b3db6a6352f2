/*
 * Receives the loop callbacks of the record view during sequential playback and turns them into
 * posted tasks: deactivation pauses the loop and activation moves to the next sentence.
 */
package com.telnevia.talk.home;

import com.telnevia.talk.view.ExerciseItemView;

class PlaybackCompleteListener implements ExerciseItemView.LoopListener {
    final SpeakExerciseFragment owner;

    PlaybackCompleteListener(SpeakExerciseFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public void onItemDeactivated(ExerciseItemView view) {
        // Cleared before posting so setPlayState does not unhook or reset the view that just
        // reported.
        owner.loopRecordView = null;
        owner.rootView.post(new PlaybackInterruptedTask(this));
    }

    @Override
    public void onItemActivated(ExerciseItemView view) {
        owner.loopRecordView = null;
        owner.rootView.post(new PlayNextSegmentTask(this));
    }
}
