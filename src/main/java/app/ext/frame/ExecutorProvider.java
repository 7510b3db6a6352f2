package app.ext.frame;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * One shared background thread for work that must stay off the UI thread.
 */
public class ExecutorProvider {
	private static HandlerThread worker;

	public static synchronized Looper getWorkerLooper() {
		if (worker == null) {
			worker = new HandlerThread("worker");
			worker.start();
		}
		return worker.getLooper();
	}
}
