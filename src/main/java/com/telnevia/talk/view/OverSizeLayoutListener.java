/*
 * After each global layout pass, hands the result of the CheckOverSizeTextView's isOverSize() to
 * its overSizeListener, when one is set.
 */
package com.telnevia.talk.view;

import android.view.ViewTreeObserver;

class OverSizeLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final CheckOverSizeTextView textView;

    OverSizeLayoutListener(CheckOverSizeTextView view) {
        this.textView = view;
    }

    @Override
    public void onGlobalLayout() {
        if (this.textView.overSizeListener != null) {
            this.textView.overSizeListener.onOverSize(this.textView.isOverSize());
        }
    }
}
