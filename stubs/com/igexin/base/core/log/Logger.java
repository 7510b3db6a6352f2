/*
 * Stand-in for the push SDK's log (the push service isn't rebuilt here): writes to the Android log.
 */
package com.igexin.base.core.log;

import android.util.Log;

public class Logger {
    public static void log(String msg) {
        Log.i("igexin", msg);
    }
}
