package app.frame;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the statistics SDK the app reported to (no such service here): events are written
 * to the log. The WeChat check is real.
 */
public class Analytics {

	/** A user action (event) on a page (tag). */
	public static void onEvent(String tag, String event) {
		Log.i("Analytics", tag + ": " + event);
	}

	public static void reportError(String error) {
		Log.w("Analytics", error);
	}

	public static boolean isWechatInstalled(Context context) {
		try {
			return context.getPackageManager().getPackageInfo("com.tencent.mm", 0) != null;
		} catch (Exception e) {
			return false;
		}
	}
}
