/*
 * Supplies popup sentence text by delegating each bound index to the owning PassingMode's
 * fillSentence with its cached gray colour.
 */
package com.telnevia.talk.exercise.adapter;

import android.widget.TextView;

import com.telnevia.talk.view.TextSwitchAnimator;

class PassingTextListener extends TextSwitchAnimator {
    final PassingMode owner;

    PassingTextListener(PassingMode passingMode) {
        this.owner = passingMode;
    }

    public void bindIndex(int index, TextView tv) {
        owner.fillSentence(index, tv, owner.grayColor);
    }
}
