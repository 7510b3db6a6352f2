/*
 * Feeds a ListView with string items framed by one blank row above and one below, so the first and
 * last real items can sit in the middle of a list that shows three rows. On each scroll event it
 * sets every visible row's text alpha from how far the row's centre is from the list's centre.
 * When scrolling stops it snaps the nearest row to the top edge. bind must be called first,
 * because it supplies the items and registers the adapter as the list's scroll listener.
 */
package com.telnevia.talk.adapter;

import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 上下各用一个空白条目补齐，停止滚动时对齐条目，越靠近中间的条目文字越清晰
 */
public class PaddedListAdapter extends BaseAdapter implements OnScrollListener {
	private String[] items = null;
	/**
	 * Number of real items; getCount adds the two blank rows to it.
	 */
	public int itemCount;
	private int listHeight = 0;
	/**
	 * Set lazily from the parent's measured height on the first getView; -1 means not yet
	 * computed.
	 */
	private int itemHeight = -1;
	private int visiblePosition = 2;

	public void bind(String[] items, ListView listView) {
		this.itemCount = items.length;
		this.items = items;
		listView.setOnScrollListener(this);
		listView.setAdapter(this);
	}

	public int getCount() {
		// Position 0 and position itemCount + 1 are the blank padding rows.
		return itemCount + 2;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (listHeight == 0) {
			listHeight = parent.getMeasuredHeight();
		}
		if (itemHeight < 0) {
			// Three rows fill the list, so the middle row is the selection. For example,
			// listHeight 300 gives rows 100 px tall.
			itemHeight = listHeight / 3;
		}
		TextView text = (TextView) convertView;
		if (text == null) {
			text = new TextView(parent.getContext());
			// Text size is the row height minus half of it. A row of 100 gives 50 px text; a row
			// of 101 gives 101 - 50 = 51 px.
			int padding = itemHeight / 2;
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemHeight - padding);
			text.setGravity(Gravity.CENTER);
			text.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, itemHeight));
		}
		// Rows start fully transparent; fadeItems later gives them their real alpha.
		text.setTextColor(Color.argb(0, 0, 0, 0));
		if (position > 0 && position < itemCount + 1) {
			text.setText(items[position - 1]);
		} else {
			text.setText("");
		}
		
		return text;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 上下用空白补，让选择的数字能一直保持中间..
		// 在函数中判断如果没有停在合适位置上，就让它动一动,保持正确..
		View topView = view.getChildAt(0);
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_FLING:
			break;
		case OnScrollListener.SCROLL_STATE_IDLE:
			// 如果第一条item的状态,刚刚好,
			int top = topView.getTop();
			// The first row already sits exactly on the top edge, so only the alpha needs
			// refreshing.
			if (top == 0) {
				fadeItems(view, true);
				break;
			}
			// 刚好. or 下面的item占据的超过一半,移动到第一个,反之,第二个
			int position = 0;
			// top + bottom is twice the row's centre. If it is positive, more than half the row is
			// still visible, so that row is kept. For example, top -30 and bottom 70 give 40,
			// which keeps the first visible row, while top -60 and bottom 40 give -20, which moves
			// to the next row.
			if (topView.getBottom() + top > 0) {
				position = view.getFirstVisiblePosition();
			} else {
				// 第一个可见选项已经拖离屏幕上方,这个从第一位已安排不再有用了.
				position = view.getFirstVisiblePosition() + 1;
			}
			// 执行到这里是,已经知道哪个item是最佳位置,选中这个item
			ListView list = (ListView) view;
			// Smooth scrolling to a position from the top needs API 11; older versions jump
			// straight there with setSelection.
			if (Build.VERSION.SDK_INT >= 11) {
				list.smoothScrollToPositionFromTop(position, 0);
			} else {
				list.setSelection(position);
			}
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:

			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		TextView topView = (TextView) view.getChildAt(0);
		if (topView != null) {
			int top = topView.getTop();

			int position = 0;
			// With three rows on screen, the middle row is the first visible row + 1. It becomes +
			// 2 once the top row's centre has passed above the top edge.
			if (topView.getBottom() + top >= 0) {
				position = firstVisibleItem + 1;
			} else {
				// 因为,恰好过掉一个的时候,会多出一个暂时的状态
				position = firstVisibleItem + 2;
			}
			if (visiblePosition != position) {
				visiblePosition = position;
			}
			fadeItems(view, false);
		}
	}

	/**
	 * Alpha falls off linearly with distance from the centre. It is 1 at the centre and 0 when the
	 * row's centre is half a list height away.
	 */
	private void fadeItems(AbsListView listview, boolean trigger) {
		int cnt = listview.getChildCount();
		for (int i = 0; i < cnt; i++) {
			TextView item = (TextView) listview.getChildAt(i);
			int top = item.getTop();
			int bottom = item.getBottom();

			// 条目中心到列表中心距离的两倍
			int height = 0;
			// Both sides are doubled values: twice the row's centre against twice the list's
			// centre (listHeight). The result is twice their distance.
			if (bottom + top > listHeight) {
				height = bottom + top - listHeight;
			} else {
				height = listHeight - bottom - top;
			}
			float default_alpha = 0;
			// For listHeight 300, a row at 100..200 gives height 0, alpha 1 and 255. A row at
			// 0..100 gives height 200, alpha 1/3 and 85. A row at -50..50 gives alpha 0.
			float alpha = (listHeight - height) * 1.0f / listHeight + default_alpha;
			
			item.setTextColor(Color.argb((int) (alpha * 255), 0, 0, 0));
		}
	}
}
