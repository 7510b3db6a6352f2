/*
 * Draws a copy of the nearest header row at or above the first visible row on top of the list,
 * after the rows are drawn. The copy is cached by its adapter position until the data changes.
 */
package com.telnevia.talk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the header of the section being scrolled through drawn at its top; the
 * next header pushes it up. The adapter tells which row types are headers.
 */
public class PinnedSectionListView extends ListView {

    public interface PinnedSectionAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private View pinnedView;
    private int pinnedPosition = -1;

    public PinnedSectionListView(Context context) {
        super(context);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        ListAdapter adapter = getAdapter();
        // Positions of the list's own header views are subtracted; while one of them is at the
        // top, nothing is pinned.
        int first = getFirstVisiblePosition() - getHeaderViewsCount();
        if (!(adapter instanceof PinnedSectionAdapter) || first < 0 || getChildCount() == 0) {
            return;
        }
        PinnedSectionAdapter sections = (PinnedSectionAdapter) adapter;
        int header = first;
        while (header >= 0 && !sections.isItemViewTypePinned(adapter.getItemViewType(header))) {
            header--;
        }
        // Nothing is pinned above the first header, or while the header itself shows in full.
        if (header < 0 || (header == first && getChildAt(0).getTop() >= 0)) {
            return;
        }
        if (header != pinnedPosition || pinnedView == null) {
            // A null convertView gives a fresh view of the header rather than one of the list's
            // rows.
            pinnedView = adapter.getView(header, null, this);
            pinnedPosition = header;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        pinnedView.layout(0, 0, width, pinnedView.getMeasuredHeight());
        int offset = 0;
        int next = first + 1;
        if (next < adapter.getCount() && getChildCount() > 1
                && sections.isItemViewTypePinned(adapter.getItemViewType(next))) {
            // The pinned copy is pushed up by its overlap only when the next row is a header. With
            // a 60px copy and the next header's top at 40, offset is -20; at 80 or lower it stays
            // 0.
            offset = Math.min(0, getChildAt(1).getTop() - pinnedView.getMeasuredHeight());
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        pinnedView.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void handleDataChanged() {
        super.handleDataChanged();
        // Drops the cached copy so that the next draw builds it from the new data.
        pinnedView = null;
    }
}
