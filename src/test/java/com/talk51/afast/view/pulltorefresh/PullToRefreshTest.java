/*
 * A Robolectric test that hosts a PullToRefreshListView in both modes inside an ActivityHost page
 * and feeds it synthetic touches. It checks that a long downward pull reports state 0 to the
 * page's onLoadMore and leaves the list refreshing. It then checks that MSG_REFRESH_COMPLETE, sent
 * through the page and handled once the main looper runs, ends the refresh, and that a short pull
 * afterwards adds no state.
 */
package com.talk51.afast.view.pulltorefresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.frame.ActivityHost;
import app.frame.ActivityHostTest;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {

	public static class ListPage extends ActivityHost {
		/**
		 * Collects each state onLoadMore receives, in order; the test compares its string form,
		 * e.g. "[0]".
		 */
		final ArrayList<Integer> states = new ArrayList<Integer>();
		PullToRefreshListView list;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
			list = new PullToRefreshListView(getActivity());
			list.setMode(PullToRefreshBase.Mode.BOTH);
			setupRefreshList(list);
			return rootView = list;
		}

		@Override
		public void onLoadMore(int state) {
			states.add(state);
		}
	}

	/**
	 * Down and event time are equal, and x stays at 100, so only y varies between events.
	 */
	private static void touch(View v, int action, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, 100, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void pullingDownCallsThePageAndMessage102CompletesIt() {
		ActivityHostTest.Act act = Robolectric.buildActivity(ActivityHostTest.Act.class).setup().get();
		ListPage page = new ListPage();
		act.pushFragment(page, 0);
		// Runs the posted work so the pushed page has built its list before page.list is read.
		shadowOf(Looper.getMainLooper()).idle();
		PullToRefreshListView list = page.list;

		touch(list, MotionEvent.ACTION_DOWN, 10);
		touch(list, MotionEvent.ACTION_MOVE, 40);
		// The 360-pixel move from 40 to 400 is the long pull that starts a refresh.
		touch(list, MotionEvent.ACTION_MOVE, 400);
		touch(list, MotionEvent.ACTION_UP, 400);
		assertEquals("[0]", page.states.toString());
		assertTrue(list.isRefreshing());

		page.sendMessage(ActivityHost.MSG_REFRESH_COMPLETE, 0, list, 0);
		// The message is handled on the main looper, so it must run before refreshing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(list.isRefreshing());

		touch(list, MotionEvent.ACTION_DOWN, 10);
		// Only 20 pixels from down to up, so the size stays 1.
		touch(list, MotionEvent.ACTION_MOVE, 30);
		touch(list, MotionEvent.ACTION_UP, 30);
		assertEquals("a short pull is no refresh", 1, page.states.size());
	}
}
