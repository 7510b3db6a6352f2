/*
 * Writes timestamped, tab-separated log entries to one file. open closes any current stream before
 * replacing it, and writeLog does nothing until an open has succeeded. All methods are
 * synchronized, which also guards the shared Date and SimpleDateFormat.
 */
package com.telnevia.talkcore.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger {
   private PrintStream writer;
   private Date lastDate = new Date();
   private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

   public synchronized boolean open(String file) {
      close();
      try {
         File f = new File(file);
         File dir = f.getParentFile();
         // A path with no parent directory makes getParentFile return null. The resulting
         // exception is caught, and open returns false.
         if (!dir.exists()) {
            dir.mkdirs();
         }
         // Truncates an existing file rather than appending to it.
         FileOutputStream fout = new FileOutputStream(f);
         writer = new PrintStream(fout);
      }
      catch (Throwable err) {
         err.printStackTrace();
      }
      return writer != null;
   }

   public synchronized void close() {
      if (writer != null) {
         try {
            writer.flush();
            writer.close();
         }
         catch (Throwable err) {
            err.printStackTrace();
         }
         writer = null;
      }
   }

   public synchronized void writeLog(String tag, String msg, Throwable err) {
      if (writer != null) {
         lastDate.setTime(System.currentTimeMillis());
         // Entry layout is a 14-digit timestamp, then pid/tid, then the tag, then the message line
         // and any stack trace.
         writer.print(dateFormat.format(lastDate));
         writer.print('\t');
         writer.print(android.os.Process.myPid());
         writer.print('/');
         writer.print(android.os.Process.myTid());
         writer.print('\t');
         writer.print(tag);
         writer.print('\t');
         if (msg != null) {
            writer.println(msg);
         }
         if (err != null) {
            err.printStackTrace(writer);
         }
         writer.flush();
      }
   }
}
