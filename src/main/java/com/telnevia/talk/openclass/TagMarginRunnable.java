/*
 * Posted from RecommendAdapter's bind, it sets the tag row's bottom margin from the title's line
 * count after layout: 6dp for one line, otherwise 0.
 */
package com.telnevia.talk.openclass;

import android.widget.RelativeLayout;

import app.frame.Closeables;

// Adds space below the tag row when the title fits on one line
class TagMarginRunnable implements Runnable {
    final RecommendAdapter.ItemHolder holder;

    TagMarginRunnable(RecommendAdapter.ItemHolder holder) {
        this.holder = holder;
    }

    @Override public void run() {
        // Both branches set the margin, so a recycled row never keeps the margin from its previous
        // binding.
        if (holder.titleView.getLineCount() == 1) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.tagLayout.getLayoutParams();
            lp.bottomMargin = Closeables.AppHolder.dpToPx(6.0F);
            holder.tagLayout.setLayoutParams(lp);
        } else {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.tagLayout.getLayoutParams();
            lp.bottomMargin = 0;
            holder.tagLayout.setLayoutParams(lp);
        }
    }
}
