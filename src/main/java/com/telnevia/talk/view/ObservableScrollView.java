/*
 * ScrollView that reports its vertical scroll offset to one optional listener each time the scroll
 * position changes.
 */
package com.telnevia.talk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {
    private OnScrollListener scrollListener;

    public interface OnScrollListener {
        void onScrolled(int i);
    }

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (this.scrollListener != null) {
            // Only the new top offset t, in pixels, is passed on; the horizontal and old offsets
            // are dropped.
            this.scrollListener.onScrolled(t);
        }
    }

    /**
     * Holds a single listener; a new call replaces the previous one, and null turns reporting off.
     */
    public void setOnScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }
}
