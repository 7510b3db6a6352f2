/*
 * Keeps the two difficulty labels in step with the sliding switch icon. When the slide starts, the
 * label being left is hidden, and when it ends, the label for the new mode is shown, reading the
 * fragment's hardMode each time.
 */
package com.telnevia.talk.home;

import android.view.View;
import android.view.animation.Animation;

class CheckSwapAnimListener implements Animation.AnimationListener {
    final SpeakExerciseFragment owner;

    CheckSwapAnimListener(SpeakExerciseFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (owner.hardMode) {
            owner.checkHardView.setVisibility(View.VISIBLE);
        } else {
            owner.checkEasyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (owner.hardMode) {
            owner.checkEasyView.setVisibility(View.GONE);
        } else {
            owner.checkHardView.setVisibility(View.GONE);
        }
    }
}
