/*
 * Puts a ListView inside the pull-to-refresh frame and decides from the list's visible rows when
 * its top or its bottom is reached. setAdapter and setOnItemClickListener pass through to the
 * inner list.
 */
package com.talk51.afast.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that is refreshed by pulling its top down or its bottom up.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		// The inner list is built from the same attrs, so it also reads any id from the layout
		// file.
		super(context, attrs, new ListView(context, attrs));
		// Clearing the copied id leaves it on the wrapper alone.
		refreshableView.setId(View.NO_ID);
	}

	@Override
	protected boolean isReadyForPullStart() {
		View first = refreshableView.getChildAt(0);
		// An empty list counts as ready; otherwise row 0 must be visible with its top at or below
		// the top padding.
		return first == null || refreshableView.getFirstVisiblePosition() == 0 && first.getTop() >= refreshableView.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		int n = refreshableView.getChildCount();
		// With no children, n - 1 is -1 and getChildAt returns null, so an empty list counts as
		// ready.
		View last = refreshableView.getChildAt(n - 1);
		// Ready when the adapter's last item is visible and its bottom sits inside the list's
		// height minus the bottom padding.
		return last == null || refreshableView.getLastVisiblePosition() == refreshableView.getCount() - 1
				&& last.getBottom() <= refreshableView.getHeight() - refreshableView.getPaddingBottom();
	}

	public void setAdapter(ListAdapter adapter) {
		refreshableView.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
		refreshableView.setOnItemClickListener(l);
	}
}
