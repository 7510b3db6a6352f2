/*
 * Each enqueue wraps the event in a Task, records it in queued and posts it to the handler.
 * Membership in queued decides whether a Task runs. remove and cancel take tasks out of both
 * queued and the handler, and a Task whose removal from queued fails does nothing.
 */
package app.ext.frame;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Runs request events on one looper's thread, in order, each after its delay.
 */
public class FrameExecutor {
	public interface FrameRequest {
		void handleEvent(int what, int arg, Object data);
	}

	private final Handler handler;
	private final ArrayList<Task> queued = new ArrayList<>();

	public FrameExecutor(Looper looper) {
		handler = new Handler(looper);
	}

	/**
	 * Returns 0 when the looper no longer takes work.
	 */
	public int enqueue(int what, int arg, Object data, FrameRequest req, int delayMs) {
		Task task = new Task(what, arg, data, req);
		synchronized (queued) {
			queued.add(task);
		}
		// postDelayed gives false when the looper is quitting, and the task is then taken back out
		// of queued.
		if (handler.postDelayed(task, delayMs)) {
			return 1;
		}
		synchronized (queued) {
			queued.remove(task);
		}
		return 0;
	}

	public int indexOf(int what, FrameRequest req) {
		synchronized (queued) {
			for (int i = 0; i < queued.size(); i++) {
				Task task = queued.get(i);
				if (task.what == what && task.req == req) {
					// The result is the task's position among pending tasks in enqueue order.
					return i;
				}
			}
		}
		return -1;
	}

	public void remove(int what, FrameRequest req) {
		drop(what, req, false);
	}

	/**
	 * Drops every queued event of the request, or of all requests when it is null.
	 */
	public void cancel(FrameRequest req) {
		drop(0, req, true);
	}

	private void drop(int what, FrameRequest req, boolean anyEvent) {
		synchronized (queued) {
			// Walking backwards keeps the remaining indexes valid while removing.
			for (int i = queued.size() - 1; i >= 0; i--) {
				Task task = queued.get(i);
				if ((req == null || task.req == req) && (anyEvent || task.what == what)) {
					queued.remove(i);
					handler.removeCallbacks(task);
				}
			}
		}
	}

	private class Task implements Runnable {
		final int what, arg;
		final Object data;
		final FrameRequest req;

		Task(int what, int arg, Object data, FrameRequest req) {
			this.what = what;
			this.arg = arg;
			this.data = data;
			this.req = req;
		}

		@Override
		public void run() {
			synchronized (queued) {
				// A task dropped after the looper took it but before it ran no longer finds itself
				// here, and it skips its event.
				if (!queued.remove(this)) {
					return;
				}
			}
			// Called outside the lock, so handleEvent may enqueue or cancel without deadlock.
			req.handleEvent(what, arg, data);
		}
	}
}
