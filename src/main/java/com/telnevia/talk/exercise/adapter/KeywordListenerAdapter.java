/*
 * Forwards each keyword touch from a KeyWordTextView to the owning SentenceAdapter's
 * onKeywordTouch, passing the view, rect and word unchanged.
 */
package com.telnevia.talk.exercise.adapter;

import android.graphics.Rect;
import android.view.View;

import com.telnevia.talk.view.customtextview.KeyWordTextView;

class KeywordListenerAdapter implements KeyWordTextView.KeywordListener {
    final SentenceAdapter adapter;

    KeywordListenerAdapter(SentenceAdapter sentenceAdapter) {
        this.adapter = sentenceAdapter;
    }

    public void onKeyword(View view, Rect rect, String str) {
        adapter.onKeywordTouch(view, rect, str);
    }
}
