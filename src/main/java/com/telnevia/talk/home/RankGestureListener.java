/*
 * Passes sentence-adapter callbacks to the owning PassedFragment: a touched keyword opens the
 * fragment's keyword view at the touched view's bounds, and finishing everything shows the
 * fragment's start button.
 */
package com.telnevia.talk.home;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.telnevia.talk.exercise.adapter.SentenceAdapter;

/**
 * Forwards keyword touches and completion to {@link PassedFragment}.
 */
class RankGestureListener extends SentenceAdapter {

    final PassedFragment owner;

    RankGestureListener(PassedFragment owner, Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    protected void onKeywordTouch(View view, Rect viewBounds, String keyword) {
        owner.keywordView.showAtRect(keyword, view, viewBounds);
    }

    @Override
    public void onAllDone() {
        owner.showStartButton();
    }
}
