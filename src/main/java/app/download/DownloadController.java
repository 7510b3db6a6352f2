package app.download;

import android.os.Handler;
import android.os.Looper;

import app.ext.frame.ExecutorProvider;
import app.http.HttpCenter;
import app.http.HttpConstants;
import app.http.HttpItem;
import app.http.ProgressFile;

import java.io.File;
import java.util.HashMap;

/**
 * Downloads by name. A finished download goes to its listener's onPostDownload off the UI
 * thread, then to onPostUI on the UI thread; progress is polled by name.
 */
public class DownloadController implements HttpConstants, DownloadPolicy {
	private static final HashMap<String, Entry> tasks = new HashMap<>();

	/**
	 * Starts downloading url into file, or gives the task already running under this name.
	 */
	public static DownloadTask create(String name, String url, File file, PostDownloadListener listener) {
		Entry entry;
		synchronized (tasks) {
			entry = tasks.get(name);
			if (entry != null && entry.state == STATE_RUNNING) {
				return entry.task;
			}
			entry = new Entry(new DownloadTask(name, url, file).setPostListener(listener));
			tasks.put(name, entry);
		}
		entry.task.setExecutor(HttpCenter.getHandler()).setListener(entry);
		entry.task.start();
		return entry.task;
	}

	/**
	 * 0..100 while running or done (100 also for a name that is not known), -1 once failed or
	 * cancelled.
	 */
	public static int getProgress(String name) {
		Entry entry;
		synchronized (tasks) {
			entry = tasks.get(name);
		}
		if (entry == null || entry.state == STATE_FINISHED) {
			return 100;
		}
		return entry.state == STATE_RUNNING ? entry.task.scaleProgress(100) : -1;
	}

	/**
	 * A HttpConstants.STATE_* value, or -1 for a name that is not known.
	 */
	public static int getState(String name) {
		synchronized (tasks) {
			Entry entry = tasks.get(name);
			return entry != null ? entry.state : -1;
		}
	}

	/**
	 * Cancels the download if it still runs and forgets it; what it wrote stays for a resume.
	 */
	public static void remove(String name) {
		Entry entry;
		synchronized (tasks) {
			entry = tasks.remove(name);
		}
		if (entry != null && entry.state == STATE_RUNNING) {
			entry.state = STATE_CANCELLED;
			entry.task.cancel(true);
		}
	}

	/**
	 * Like remove, and deletes the partly downloaded file with its progress.
	 */
	public static void removeFile(String name) {
		Entry entry;
		synchronized (tasks) {
			entry = tasks.get(name);
		}
		remove(name);
		if (entry != null) {
			entry.task.getFile().delete();
			ProgressFile.deleteStateFile(entry.task.getFile());
		}
	}

	private static class Entry implements HttpConstants.StringCallback, Runnable {
		final DownloadTask task;
		volatile int state = STATE_RUNNING;
		boolean ok;

		Entry(DownloadTask task) {
			this.task = task;
		}

		@Override
		public void onString(HttpItem item, int code, String str, Exception error) {
			ok = error == null && code >= 200 && code < 300;
			new Handler(ExecutorProvider.getWorkerLooper()).post(this);
		}

		/**
		 * On the worker: the listener's post-download work, then the UI part on the main thread.
		 */
		@Override
		public void run() {
			if (task.postListener != null) {
				ok = task.postListener.onPostDownload(task, ok) && ok;
			}
			if (state == STATE_RUNNING) {
				state = ok ? STATE_FINISHED : STATE_FAILED;
			}
			if (task.postListener instanceof PostUiListener) {
				new Handler(Looper.getMainLooper()).post(() -> ((PostUiListener) task.postListener).onPostUI(task, ok));
			}
		}
	}
}
