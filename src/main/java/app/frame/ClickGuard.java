package app.frame;

import android.os.SystemClock;

/**
 * Drops repeated taps: isFastClick is true when it was last asked less than the interval
 * (500 ms unless set) ago.
 */
public class ClickGuard {
	private long interval = 500, last = -1;

	public boolean isFastClick() {
		long now = SystemClock.uptimeMillis();
		boolean fast = last >= 0 && now - last < interval;
		last = now;
		return fast;
	}

	public void setInterval(long ms) {
		interval = ms;
	}
}
