/*
 * Adapts SentenceAdapter for a PkResultFragment: a touched keyword opens the fragment's tip popup
 * at the touched bounds, and finishing all items returns the fragment to its start state.
 */
package com.telnevia.talk.home;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.telnevia.talk.exercise.adapter.SentenceAdapter;

class CallbackItemView extends SentenceAdapter {

    final PkResultFragment root;

    CallbackItemView(PkResultFragment root, Context context) {
        super(context);
        this.root = root;
    }

    @Override
    protected void onKeywordTouch(View view, Rect bounds, String text) {
        root.tipPopup.showAtRect(text, view, bounds);
    }

    @Override
    public void onAllDone() {
        root.showStartState();
    }
}
