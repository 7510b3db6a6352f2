/*
 * Runs after the title of a ClassItemHolder has been laid out and sets the bottom margin of the
 * tag FlowLayout to match the title's height. A single-line title gets a 6dp margin; any other
 * line count, including 0, gets no margin. It reads the holder's title at run time, not at the
 * time it was posted.
 */
package com.telnevia.talk.openclass;

import android.widget.RelativeLayout;

import app.frame.Closeables;

class TagLineRunnable implements Runnable {
    final HomeClassAdapter.ClassItemHolder holder;
    
    TagLineRunnable(HomeClassAdapter.ClassItemHolder holder) {
        this.holder = holder;
    }
    
    @Override
    public void run() {
        if (this.holder.titleView.getLineCount() == 1) {
            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) this.holder.tagLayout.getLayoutParams();
            lParams.bottomMargin = Closeables.AppHolder.dpToPx(6.0f);
            this.holder.tagLayout.setLayoutParams(lParams);
            return;
        }
        RelativeLayout.LayoutParams lParams2 = (RelativeLayout.LayoutParams) this.holder.tagLayout.getLayoutParams();
        lParams2.bottomMargin = 0;
        this.holder.tagLayout.setLayoutParams(lParams2);
    }
}
