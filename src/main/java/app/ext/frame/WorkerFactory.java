package app.ext.frame;

import android.os.Looper;

/**
 * The looper for results that listeners take on the UI thread.
 */
public class WorkerFactory {
	public static Looper create() {
		return Looper.getMainLooper();
	}
}
