package app.frame;

import android.os.SystemClock;

/**
 * Drops repeated taps: isFastClick is true when it was last asked less than 500 ms ago.
 */
public class ClickGuard {
	private static final long INTERVAL = 500;
	private long last = -1;

	public boolean isFastClick() {
		long now = SystemClock.uptimeMillis();
		boolean fast = last >= 0 && now - last < INTERVAL;
		last = now;
		return fast;
	}
}
