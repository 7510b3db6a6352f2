/*
 * Static wrappers over android.util.Log; the info call without a tag logs under the fixed tag
 * "talk".
 */
package com.talk51.afast.log;

import android.util.Log;

public class Logger {
	private static final String TAG = "talk";

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
