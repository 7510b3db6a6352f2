/*
 * Runnable posted from ViewHolder2.bind so it runs after the title is laid out. A one-line title
 * gives the tag row a 6 dp bottom margin, and a wrapped title sets that margin to zero. It runs as
 * a posted task because getLineCount is only meaningful after layout.
 */
package com.telnevia.talk.openclass;

import android.widget.RelativeLayout;

import app.frame.Closeables;

/** 
 * 标签视图 边距调整器， 根据上方标题文字是否换行，调整标签和标题文字之间的间距.
 */
class TagMarginAdjuster implements Runnable {
    
    final RecommendClassAdapter.ViewHolder2 holder;
    
    TagMarginAdjuster(RecommendClassAdapter.ViewHolder2 holder) {
        this.holder = holder;
    }
    
    @Override
    public void run() {
        if (holder.titleView.getLineCount() == 1) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.tagLayout
                    .getLayoutParams();
            lp.bottomMargin = Closeables.AppHolder.dpToPx(6);
            holder.tagLayout.setLayoutParams(lp);
        } else {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.tagLayout
                    .getLayoutParams();
            lp.bottomMargin = 0;
            holder.tagLayout.setLayoutParams(lp);
        }
    }

}
