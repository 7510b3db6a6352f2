/*
 * Runnable that resets playback of the one exercise item view it was built with.
 */
package com.telnevia.talk.home;

import com.telnevia.talk.view.ExerciseItemView;

class ViewRefreshTask implements Runnable {
    final SpeakExerciseFragment fragment;
    final ExerciseItemView itemView;

    ViewRefreshTask(SpeakExerciseFragment fragment, ExerciseItemView itemView) {
        this.fragment = fragment;
        this.itemView = itemView;
    }

    @Override
    public void run() {
        this.itemView.resetPlayback();
    }
}
