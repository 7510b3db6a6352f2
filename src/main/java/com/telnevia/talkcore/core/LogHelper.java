/*
 * Sends each message to Logcat at error level when enabled is true, and separately to fileLogger
 * whenever one is set, so file logging works even with enabled false. configure returns this for
 * chaining.
 */
package com.telnevia.talkcore.core;

import android.util.Log;

public class LogHelper {
   public FileLogger fileLogger;
   public boolean enabled = false;
   public String tag = "LogMgr";

   public LogHelper configure(boolean enabled, FileLogger fileLogger, String tag) {
      this.enabled = enabled;
      this.fileLogger = fileLogger;
      this.tag = tag;
      return this;
   }

   public void log(String msg) {
      log(msg, null);
   }

   public void log(String msg, Throwable err) {
      if (enabled) {
         Log.e(tag, msg, err);
      }
      if (fileLogger != null) {
         fileLogger.writeLog(tag, msg, err);
      }
   }
}
