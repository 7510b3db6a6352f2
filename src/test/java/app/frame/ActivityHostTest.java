/*
 * Drives BaseAct and ActivityHost pages under Robolectric. The tests push and pop pages on the
 * fragment stack, send events that only subscribed pages receive and messages that come back to
 * their sender, and launch either an activity or another page with extras. The main looper is
 * idled after each step because page changes and messages are posted rather than run at once.
 */
package app.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ActivityHostTest {

	/**
	 * Activity whose content is one FrameLayout; mCntId is set to that layout's id, the container
	 * the pushed pages are expected to go into.
	 */
	public static class Act extends BaseAct {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			FrameLayout cnt = new FrameLayout(this);
			cnt.setId(0x7f0f0001);
			setContentView(cnt);
			mCntId = cnt.getId();
		}
	}

	/**
	 * Page that gives a bare layout as rootView and records each event as "what/arg/obj", so tests
	 * can compare the lists as strings.
	 */
	public static class Page extends ActivityHost {
		public final ArrayList<String> got = new ArrayList<String>();

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
			return rootView = new FrameLayout(getActivity());
		}

		@Override
		public void onEvent(int what, int arg, Object obj) {
			got.add(what + "/" + arg + "/" + obj);
		}
	}

	public static class SentenceAct extends Activity {
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pagesPushAndPopOnTheStack() {
		Act act = Robolectric.buildActivity(Act.class).setup().get();
		Page first = new Page(), second = new Page();
		// The first page is pushed with 0 and the next with 2; the second is expected to be shown,
		// found by its class name as tag, and the first to be no longer resumed.
		act.pushFragment(first, 0);
		act.pushFragment(second, 2);
		idle();
		assertTrue(second.isVisible());
		assertFalse(first.isResumed());
		assertSame(second, act.getSupportFragmentManager().findFragmentByTag(Page.class.getName()));

		// Back pops the top page and resumes the one under it without finishing the activity;
		// closing the last page with true then finishes it.
		act.onBackPressed();
		idle();
		assertFalse(second.isAdded());
		assertTrue(first.isResumed());
		assertFalse(act.isFinishing());

		first.close(true);
		idle();
		assertTrue(act.isFinishing());
	}

	@Test
	public void eventsReachOnlySubscribedPagesAndSelfMessagesTheSender() {
		Act act = Robolectric.buildActivity(Act.class).setup().get();
		Page sender = new Page(), listener = new Page(), other = new Page();
		act.pushFragment(other, 0);
		act.pushFragment(listener, 2);
		act.pushFragment(sender, 2);
		idle();
		// Only listener subscribes to 8508, so other, though also on the stack, must get nothing.
		listener.registerEvent(8508);

		sender.sendEvent(8508, 1, "nick");
		// sendMessage is expected to come back to the sending page itself rather than to
		// subscribers.
		sender.sendMessage(7, 2, null, 0);
		idle();
		assertEquals("[8508/1/nick]", listener.got.toString());
		assertEquals("[7/2/null]", sender.got.toString());
		assertTrue(other.got.isEmpty());

		final boolean[] ran = { false };
		sender.sendMessage(ActivityHost.MSG_RUN, 0, new Runnable() {
			public void run() {
				ran[0] = true;
			}
		}, 0);
		// The MSG_RUN message is expected to run its Runnable; the closed listener must then miss
		// the broadcast and keep only its one earlier event.
		listener.close(false);
		idle();
		ActivityHost.broadcastEvent(8508, 2, null);
		idle();
		assertTrue(ran[0]);
		assertEquals(1, listener.got.size());
	}

	@Test
	public void launcherStartsTheActivityWithItsFidAndExtras() {
		Act act = Robolectric.buildActivity(Act.class).setup().get();
		// The launcher is expected to put the given 4600 under "kFID" alongside the chained extras
		// in the started intent.
		new ActivityHost.ActivityLauncher(act, SentenceAct.class, 4600).put("uid", "42").put("tab", 1).start();
		Intent started = shadowOf(act).getNextStartedActivity();
		assertEquals(SentenceAct.class.getName(), started.getComponent().getClassName());
		assertEquals(4600, started.getIntExtra("kFID", 0));
		assertEquals("42", started.getStringExtra("uid"));
		assertEquals(1, started.getIntExtra("tab", 0));

		Page host = new Page(), next = new Page();
		act.pushFragment(host, 0);
		idle();
		// Given a host page and a new page instead of an activity class, the launcher is expected
		// to push the new page and pass its extras as the page's arguments.
		new ActivityHost.ActivityLauncher(host, next).put("id", 8L).start();
		idle();
		assertTrue(next.isVisible());
		assertEquals(8L, next.getArguments().getLong("id"));
	}
}
