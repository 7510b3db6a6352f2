/*
 * Sentence list adapter for the speaking screen that forwards each item-ready callback to the
 * fragment's coin animator, so a coin flies from that item's view.
 */
package com.telnevia.talk.home;

import android.content.Context;
import android.view.View;

import com.telnevia.talk.exercise.adapter.ExerciseSentenceAdapter;
import com.telnevia.talk.view.customtextview.KeyWordTextView;

class SpeakAnswerAdapter extends ExerciseSentenceAdapter {
    final SpeakExerciseFragment owner;

    SpeakAnswerAdapter(SpeakExerciseFragment owner, Context context, KeyWordTextView.DicListener dicListener) {
        super(context, dicListener);
        this.owner = owner;
    }

    @Override
    protected void onItemReady(int position, View source) {
        // The item position is passed as the number the animator shows after "+".
        owner.coinAnimator.playCoinReward(source, position);
    }
}
