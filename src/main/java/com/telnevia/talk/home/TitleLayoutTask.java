/*
 * Sets the tag row's bottom margin from how many lines the card title wraps to: 6 dp for a single
 * line, 0 otherwise. It runs from a post after layout and expects flTag's layout params to be
 * RelativeLayout params.
 */
package com.telnevia.talk.home;

import android.widget.RelativeLayout;

import app.frame.Closeables;

class TitleLayoutTask implements Runnable {

    final LimitedTimeClassHolder card;

    TitleLayoutTask(LimitedTimeClassHolder root) {
        this.card = root;
    }

    @Override
    public void run() {
        // 调整间距
        if (card.tvTitle.getLineCount() == 1) {
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) card.flTag.getLayoutParams();
            params1.bottomMargin = Closeables.AppHolder.dpToPx(6);
            card.flTag.setLayoutParams(params1);
        } else {
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) card.flTag.getLayoutParams();
            params1.bottomMargin = 0;
            card.flTag.setLayoutParams(params1);
        }
    }
}
