/*
 * Puts a header and a footer around a child view and turns vertical drags into refreshes.
 * onInterceptTouchEvent watches each gesture, and once the drag passes the touch slop at a ready
 * edge it records the header or the footer as pulled. Later events then go to onTouchEvent, which
 * grows that layout and, on release past releaseHeight, calls startRefresh. The refreshing flag
 * blocks new pulls and refreshes until onRefreshComplete clears it. Subclasses decide, through the
 * two isReadyFor methods, when their content sits at its start or its end.
 */
package com.talk51.afast.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A view with a header above and a footer below it. Pulling the view's start down (or its end
 * up) past the header's height and letting go starts a refresh: the listener is called and the
 * header stays open until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_UP_TO_REFRESH, BOTH;

		/**
		 * True for the modes that allow pulling down from the start.
		 */
		boolean start() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean end() {
			return this == PULL_UP_TO_REFRESH || this == BOTH;
		}
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/**
	 * Added between the header and the footer with weight 1, so it takes all the height they
	 * leave.
	 */
	protected final T refreshableView;
	private final LoadingLayout header, footer;
	private final int releaseHeight, touchSlop;
	private Mode mode = Mode.PULL_FROM_START;
	private OnRefreshListener2<T> listener;
	private boolean refreshing, scrollingWhileRefreshing;
	private float downY;
	/** The layout being pulled now, or null. */
	private LoadingLayout pulled;

	protected PullToRefreshBase(Context context, AttributeSet attrs, T view) {
		super(context, attrs);
		setOrientation(VERTICAL);
		refreshableView = view;
		// A pull must reach 60dp to count, for example 120px at density 2.
		releaseHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		header = new LoadingLayout(context);
		footer = new LoadingLayout(context);
		// The header and the footer start at height 0, so they stay hidden until open gives them a
		// height.
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
	}

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.listener = listener;
	}

	public void setScrollingWhileRefreshingEnabled(boolean enabled) {
		scrollingWhileRefreshing = enabled;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	/** The labels of the header (start) and/or the footer (end). */
	public ILoadingLayout getLoadingLayoutProxy(final boolean start, final boolean end) {
		return new ILoadingLayout() {
			@Override
			public void setPullLabel(CharSequence label) {
				// The new labels show at the next open call, because open reads the label text
				// from the array each time.
				for (LoadingLayout l : layouts(start, end))
					l.labels[0] = label;
			}

			@Override
			public void setReleaseLabel(CharSequence label) {
				for (LoadingLayout l : layouts(start, end))
					l.labels[1] = label;
			}

			@Override
			public void setRefreshingLabel(CharSequence label) {
				for (LoadingLayout l : layouts(start, end))
					l.labels[2] = label;
			}
		};
	}

	/**
	 * Asking for neither the header nor the footer gives an empty array, so the proxy's setters
	 * then change nothing.
	 */
	private LoadingLayout[] layouts(boolean start, boolean end) {
		return start && end ? new LoadingLayout[] { header, footer } : start ? new LoadingLayout[] { header }
				: end ? new LoadingLayout[] { footer } : new LoadingLayout[0];
	}

	/** Opens the header as refreshing and calls the listener's onPullDownToRefresh. */
	public void setRefreshing(boolean doScroll) {
		// Always opens the header, as a pull down from the start would.
		startRefresh(header);
	}

	/** Closes the header or footer after a refresh. */
	public void onRefreshComplete() {
		refreshing = false;
		// Both layouts are closed, because the code keeps no record of which one started the
		// refresh.
		header.open(0, 0);
		footer.open(0, 0);
	}

	private void startRefresh(LoadingLayout l) {
		// A second refresh while one is running is ignored, so the listener is called once until
		// onRefreshComplete.
		if (refreshing)
			return;
		refreshing = true;
		// State 2 shows the refreshing label; the layout stays at releaseHeight. It opens even
		// when no listener is set.
		l.open(releaseHeight, 2);
		if (listener != null) {
			if (l == header)
				listener.onPullDownToRefresh(this);
			else
				listener.onPullUpToRefresh(this);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While refreshing, the gesture is taken from the child unless scrolling while refreshing
		// is enabled, and no new pull can begin.
		if (refreshing)
			return !scrollingWhileRefreshing;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pulled = null;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - downY;
			// Pulling down needs a move larger than the touch slop, a mode that allows it and the
			// content at its start; the footer check mirrors this for pulling up.
			if (dy > touchSlop && mode.start() && isReadyForPullStart())
				pulled = header;
			else if (-dy > touchSlop && mode.end() && isReadyForPullEnd())
				pulled = footer;
			break;
		}
		// Once this returns true, Android sends the rest of the gesture to onTouchEvent instead of
		// the child.
		return pulled != null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (pulled == null)
			return refreshing && !scrollingWhileRefreshing;
		// The layout grows by half the finger's travel: 241.5px of travel becomes 241 by the cast,
		// then 120 by the integer division.
		int distance = (int) Math.abs(ev.getY() - downY) / 2;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// At or past releaseHeight the release label shows (state 1), below it the pull label
			// (state 0).
			pulled.open(distance, distance >= releaseHeight ? 1 : 0);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			LoadingLayout l = pulled;
			pulled = null;
			// A cancelled gesture never refreshes, even past releaseHeight; it just closes the
			// layout.
			if (distance >= releaseHeight && ev.getAction() == MotionEvent.ACTION_UP)
				startRefresh(l);
			else
				l.open(0, 0);
			return true;
		}
		return true;
	}

	/** Header or footer: a label whose height follows the pull. */
	static class LoadingLayout extends TextView {
		/** Pull, release and refreshing labels. */
		final CharSequence[] labels = { "下拉刷新", "松开刷新", "正在刷新..." };

		LoadingLayout(Context context) {
			super(context);
			setGravity(Gravity.CENTER);
		}

		/**
		 * state indexes labels: 0 pull, 1 release, 2 refreshing. The height is written to the
		 * LinearLayout params set in the parent's constructor.
		 */
		void open(int height, int state) {
			setText(labels[state]);
			LayoutParams lp = (LayoutParams) getLayoutParams();
			lp.height = height;
			setLayoutParams(lp);
		}
	}
}
