/*
 * Shared record widget of the speaking screen that reports back to its fragment. Finished items
 * are counted to highlight the next-step button, the finish callback is sent as event 2702, and
 * help callbacks start the coin animation.
 */
package com.telnevia.talk.home;

import android.view.View;

import com.telnevia.talk.view.ExerciseItemView;
import app.frame.ActivityHost;

class SpeakRecordView extends ExerciseItemView {
    final SpeakExerciseFragment owner;

    SpeakRecordView(SpeakExerciseFragment fragment, ActivityHost host) {
        super(host);
        this.owner = fragment;
    }

    @Override
    protected void onStateChanged(int position) {
        owner.log("onRecordStop >>> " + position);
        // A position counts only once. With 4 items and 3 done, a new position makes the size 4
        // and highlights the button, while a repeated position leaves the size at 3 and changes
        // nothing.
        final int firstCount = owner.completedItems.size();
        if (firstCount != owner.adapter.getCount()) {
            owner.completedItems.add(position);
            if (firstCount < owner.completedItems.size() && firstCount + 1 == owner.adapter.getCount()) {
                // Type 1 highlights the confirm button and type 2 the mission button; other types
                // change nothing.
                if (owner.missionType == 1) {
                    owner.confirmButton.setSelected(true);
                } else if (owner.missionType == 2) {
                    owner.missionButton.setSelected(true);
                }
            }
        }
    }

    @Override
    protected void onFinish() {
        owner.sendEvent(2702, 0, null);
    }

    @Override
    protected void onHelpShown(int position, View source) {
        owner.coinAnimator.playCoinReward(source, position);
    }
}
