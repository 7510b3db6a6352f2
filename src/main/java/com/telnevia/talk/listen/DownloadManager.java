/*
 * Manages a download queue of album audio files and their lyric files, running at most two
 * DownloadTask instances at once, with at most one of them for a lyric. Items move between the
 * pending queue and the inherited completed list audios. DownInfo.mState holds either a
 * non-negative retry count or one of the negative state constants. startDownloads fills free
 * slots, onTaskFinished records each outcome and refills them, and setNetworkMode decides whether
 * any of this runs. Files are named by the MD5 of their URL, kept fresh by touchFile, and deleted
 * by cleanOldFiles once older than a cutoff; the queue and the last cleanup time persist through
 * persistExtras.
 */
package com.telnevia.talk.listen;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Formatter;

import app.database.LocalDb;
import app.download.DownloadController;
import app.download.DownloadPolicy;
import app.download.DownloadTask;
import app.util.HashUtils;
import app.util.PropertyCache;

import com.telnevia.talk.bean.listen.AlbumInfo.Audio;
import com.telnevia.talk.bean.listen.AlbumInfo.DownInfo;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;

public class DownloadManager extends AlbumDataStore implements FileFilter, DownloadPolicy {
   /**
    * The state constants are negative so they never collide with the non-negative retry counts
    * kept in the same mState field.
    */
   public static final int STATE_PAUSED = -1;
   public static final int STATE_FAILED_RETRY = -2;
   public static final int STATE_COMPLETE = -3;

   /**
    * An item whose mState reaches this count is skipped by nextPending; onTaskFinished turns it
    * into STATE_PAUSED.
    */
   public static final int MAX_RETRY_COUNT = 20;
   public static final int MODE_OFF = 0;
   public static final int MODE_PAUSED = 1;
   public static final int MODE_WIFI_ONLY = 2;
   public static final String EMPTY_STRING = "";
   public interface StateListener {
      void onStateChanged();
   }

   /**
    * Time of the last cleanOldFiles run, persisted so cleanups stay at least an hour apart across
    * restarts.
    */
   private long lastCleanTime = 0;
   /**
    * Cutoff time read by accept while cleanOldFiles lists cacheDir; files modified before it are
    * deleted.
    */
   private long expireBefore = 0;
   public static final int ONE_HOUR_MS = (60 * 60 * 1000);
   public File cacheDir, lyricDir = null;
   public ArrayList<Audio> queue = new ArrayList<Audio>(8);
   public ArrayList<String> lyricQueue = new ArrayList<String>(8);
   /**
    * URL of the lyric download in flight, or null; this is how lyric tasks are told apart from
    * audio tasks in activeTasks.
    */
   private String currentUrl = null;
   public ArrayList<DownloadTask> activeTasks = new ArrayList<DownloadTask>(2/*max*/);
   public StateListener listener;
   public int networkMode = MODE_OFF;

   @Override
   protected void persistExtras(PropertyCache pc, boolean load) {
      // On load a missing list clears the queue instead of leaving it null, and a missing cleanup
      // time defaults to now, so the first cleanup waits an hour.
      if (load) {
         ArrayList<Audio> temp = pc.getList("in_progress", Audio.class);
         lastCleanTime = pc.getLong("last_del_ime", System.currentTimeMillis());
         if (temp == null) {
            queue.clear();
         } else {
            queue = temp;
         }
      } else {
         pc.put("in_progress", queue);
         pc.put("last_del_ime", lastCleanTime);
      }
   }

   public void onTaskFinished(PostDownloadListener postListener, DownloadTask task, boolean success) {
      boolean saveAndNotify = false;
      long now = System.currentTimeMillis();

      if (task != null) {
         // 任务已完成
         activeTasks.remove(task);

         // A lyric task that failed is added back to the end of lyricQueue for a later try; a
         // successful one needs no bookkeeping.
         if (currentUrl != null && currentUrl.equals(task.getUrl())) {
            if (!success) {
               lyricQueue.add(currentUrl);
            }
            currentUrl = null;
         } else {
            Audio temp = findAudioByUrl(queue, task.getUrl());
            if (temp != null) {
               DownInfo info = temp.makeDownInfo();
               info.lastFail = now;
               if (success) {
                  LocalDb.LocalValues.putBoolean("mp3down", "mp3down", true);
                  info.mCur = info.mTotal = task.getTotal();
                  info.mState = STATE_COMPLETE;
                  info.mMobile = 0;
                  queue.remove(temp);
                  audios.add(temp);
                  saveAndNotify = true;
               } else {
                  // Failure bumps the retry count, and every fourth value (count & 3 == 0, e.g. 3
                  // becoming 4) moves the item to the end of the queue so other items get a turn.
                  info.mState++;
                  if ((info.mState & 0x3) == 0) {
                     queue.remove(temp);
                     queue.add(temp);
                     saveAndNotify = true;
                  }
                  // Once the count reaches 20 the item is parked as paused with its mobile flag
                  // cleared, so nextPending stops picking it.
                  if (info.mState == MAX_RETRY_COUNT) {
                     info.mState = STATE_PAUSED;
                     info.mMobile = 0; // cancel this
                  }
               }
            }
         }
      }

      // A finished task frees a slot, so new downloads are started before deciding whether to save
      // and notify.
      saveAndNotify |= startDownloads(postListener);
      if (saveAndNotify) {
         save();
         if (listener != null) {
            listener.onStateChanged();
         }
      }
   }

   /**
    * Returns true when saved state changed, so callers know whether to save and notify.
    */
   public boolean startDownloads(PostDownloadListener postListener) {
      boolean saveAndNotify = false;

      if (networkMode != MODE_OFF) {
         // Start a download task (if available)
         long now = System.currentTimeMillis();

         // At most one lyric runs at a time, and it only starts while a slot is free; queued
         // lyrics whose file already exists are dropped without a task.
         if (currentUrl == null && activeTasks.size() < 2) {
            // skip lyrics whose file already exists
            while (lyricQueue.size() > 0) {
               currentUrl = lyricQueue.remove(0);
               String md5 = HashUtils.md5(currentUrl) + ".txt";
               File file = new File(lyricDir, md5);
               if (!file.exists()) {
                  DownloadTask task = DownloadController.create(md5, currentUrl, file.getAbsoluteFile(), postListener);
                  activeTasks.add(task);
                  saveAndNotify |= false; // do not modify saved state, only the task runner
                  break;
               }
               currentUrl = null;
            }
         }

         // Audio items fill the remaining slots up to two, taking them in queue order through
         // nextPending.
         while (activeTasks.size() < 2) {
            Audio next = nextPending();
            if (next == null) {
               break;
            }

            DownInfo info = next.makeDownInfo();
            info.lastFail = now;

            // Setting the count to MAX_RETRY_COUNT makes nextPending skip this item, so the loop
            // cannot pick it again and keep spinning.
            if (TextUtils.isEmpty(next.mp3Url)) {
               // 未完成状态，但是没有可用的地址...
               info.mState = MAX_RETRY_COUNT;
               info.mMobile = 0;
               queue.remove(next);
               queue.add(next);
               continue;
            }

            final String md5 = HashUtils.md5(next.mp3Url) + EMPTY_STRING;
            final File file = new File(cacheDir, md5);

            // A file already in the cache completes the item at once with its current length and
            // no task is created.
            if (file.exists()) {
               // 音频文件是否已存在？
               info.mCur = info.mTotal = file.length();
               info.mState = STATE_COMPLETE;
               info.mMobile = 0;
               queue.remove(next);
               audios.add(next);
               saveAndNotify |= true;
               continue;
            }

            // Start a new download task
            final DownloadTask task = DownloadController.create(md5, next.mp3Url, file, postListener);
            // The task is only added when activeTasks does not already contain an equal one;
            // STATE_FAILED_RETRY then marks it as running, so nextPending skips it.
            if (!activeTasks.contains(task)) {
               info.mState = STATE_FAILED_RETRY;
               activeTasks.add(task);
               saveAndNotify |= true;
            }
         } // while
      }

      return saveAndNotify;
   }

   /**
    * Cancels the task of each item marked STATE_FAILED_RETRY, since that is the running state,
    * then pauses every queued item and saves.
    */
   public void pauseAll() {
      for (Audio temp : queue) {
         DownInfo info = temp.dinfo;
         if (info.mState == STATE_FAILED_RETRY) {
            cancelTask(temp);
         }
         info.mState = STATE_PAUSED;
         info.mMobile = 0;
      }
      save();
   }

   /**
    * Returns true only when the lyric URL was newly queued: no cached .txt file exists under
    * lyricDir and the URL is not already waiting.
    */
   public boolean queueLyric(Audio audio) {
      boolean added = false;
      final String md5 = HashUtils.md5(audio.lrcUrl);
      if (!new File(lyricDir, md5 + ".txt").exists() && !lyricQueue.contains(audio.lrcUrl)) {
         lyricQueue.add(audio.lrcUrl);
         added = true;
      }
      return added;
   }

   /**
    * Makes the two lists agree with the cache directory: completed items without a file go back to
    * the queue with state 0, and queued items with a file become complete.
    */
   public void reconcile() {
      long now = System.currentTimeMillis();
      // Items that lost their file are collected here and appended after the queue pass, so that
      // pass only looks at items that were already queued.
      ArrayList<Audio> movedToQueue = new ArrayList<Audio>();
      boolean saveChangedList = false;
      Iterator<Audio> iter = audios.iterator();
      Audio audio;
      DownInfo info;
      File file;
      String md5;
      // Check all COMPLETE items to ensure the backing file exists
      while (iter.hasNext()) {
         audio = iter.next();
         if (audio == null) {
            iter.remove();
            continue;
         }

         info = audio.makeDownInfo();
         audio.mp3Url = audio.mp3Url.trim(); // 掉地址的空白字符，反斜杠之间有空格等
         audio.lrcUrl = audio.lrcUrl.trim();
         md5 = HashUtils.md5(audio.mp3Url);
         file = new File(cacheDir, md5 + "");
         if (!file.exists()) {
            // 本地文件不存在
            info.mState = 0;
            info.mCur = 0L;
            movedToQueue.add(audio);
            iter.remove();
            // Refreshes the modified time of a partial file, if one exists, so cleanOldFiles does
            // not delete it.
            touchNamedFile(now, cacheDir, md5);
            saveChangedList = true;
         } else {
            // 本地文件存在
            info.mState = STATE_COMPLETE;
            info.mCur = info.mTotal = file.length();
            touchFile(file, now);
            queueLyric(audio);
         }
      }

      // Check all PAUSED/INCOMPLETE items -- if there's a backing file, mark COMPLETE
      iter = queue.iterator();
      while (iter.hasNext()) {
         audio = iter.next();
         if (audio == null) {
            iter.remove();
            continue;
         }

         info = audio.makeDownInfo();
         audio.mp3Url = audio.mp3Url.trim(); // 掉地址的空白字符，反斜杠之间有空格等
         audio.lrcUrl = audio.lrcUrl.trim();
         md5 = HashUtils.md5(audio.mp3Url);
         file = new File(cacheDir, md5 + "");
         if (file.exists()) {
            // Completed but not moved into main completed list yet!
            info.mState = STATE_COMPLETE;
            info.mCur = info.mTotal = file.length();
            audios.add(audio);
            iter.remove();
            touchFile(file, now);
            saveChangedList = true;
         } else {
            // Partial download in target queue
            touchNamedFile(now, cacheDir, md5);
            queueLyric(audio);
         }
      }

      // Anything moved to this list still is not complete!
      queue.addAll(movedToQueue);
      if (saveChangedList) {
         save();
      }

   }

   /**
    * Refreshes the modified time of the cache file named md5 under parent, if it exists.
    */
   private static void touchNamedFile(long now, File parent, String md5) {
      File file = new File(parent, md5 + "");
      if (file.exists()) {
         touchFile(file, now);
      }
      file = new File(parent, md5 + "");
      if (file.exists()) {
         touchFile(file, now);
      }
   }

   public void enqueue(Audio audio, PostDownloadListener postListener) {
      // Does nothing when either URL is null or the id is already queued or completed, so an item
      // is never queued twice.
      if (audio.mp3Url != null && audio.lrcUrl != null && !isQueued(audio.id)) {
         LocalDb.LocalValues.putBoolean("mp3down", "mp3down", true);
         audio.mp3Url = audio.mp3Url.trim();
         audio.lrcUrl = audio.lrcUrl.trim();
         DownInfo info = audio.makeDownInfo();
         info.mState = 0;
         // In Wi-Fi-only mode the item gets mMobile 1, which lets nextPending pick it while that
         // mode is on.
         info.mMobile = (networkMode == MODE_WIFI_ONLY) ? 1 : 0; // flag for GPRS
         queue.add(audio);
         queueLyric(audio);
         startDownloads(postListener);
         if (listener != null) {
            listener.onStateChanged();
         }
         save();
      }
   }

   /**
    * Matches tasks by comparing their URL with mp3Url, cancels them and deletes the file named
    * after the task; the iterator removal keeps the loop over activeTasks valid.
    */
   public void cancelTask(Audio temp) {
      Iterator<DownloadTask> iter = activeTasks.iterator();
      while (iter.hasNext()) {
         final DownloadTask task = iter.next();
         if (task.getUrl().equals(temp.mp3Url)) {
            iter.remove();
            task.cancel(true);
            DownloadController.removeFile(task.name);
         }
      }
   }

   /**
    * Returns the first queued item in queue order that is not complete, running or paused and is
    * below the retry limit, or null if none.
    */
   private Audio nextPending() {
      if (queue == null || queue.size() == 0) {
         return null;
      }

      Audio next = null;
      for (Audio temp : queue) {
         final DownInfo info = temp.makeDownInfo();
         switch (info.mState) {
         case STATE_COMPLETE:
         case STATE_FAILED_RETRY: // could be IN-PROGRESS
         case STATE_PAUSED:
            continue;
         }

         // sanity test for removal...
         if (info.mState >= MAX_RETRY_COUNT) {
            continue;
         }

         // 灵活性处理
         if (networkMode != MODE_WIFI_ONLY || info.mMobile == 1) {
            next = temp;
            break;
         }
      }
      return next;
   }

   /**
    * Runs at most once an hour; with daysOld 3 the cutoff is now minus 3 × 3,600,000 ms, and older
    * files in cacheDir are deleted through accept.
    */
   public void cleanOldFiles(int daysOld) {
      long now = System.currentTimeMillis();
      if (cacheDir != null && now - lastCleanTime > ONE_HOUR_MS) {
         // Check at most every 1-hour
         expireBefore = now - (ONE_HOUR_MS * (long) daysOld);
         cacheDir.listFiles(this /*FileFilter*/);
         lastCleanTime = now;
         save();
      }
   }

   /** Looks up the Audio with the given id in the download queue (or null) */
   public Audio findByUrl(String token) {
      Audio audio = findAudioById(queue, token);
      return audio;
   }

   /** Returns true if the audio with the given id is in any download stage */
   public boolean isQueued(String url) {
      Audio audio = getAudioById(url);
      if (audio != null) {
         return true;
      }
      return findByUrl(url) != null;
   }

   /**
    * Copies byte progress from each audio task into its DownInfo and skips the lyric task; a task
    * whose audio is no longer queued has its file deleted and is dropped.
    */
   public void syncProgress() {
      Iterator<DownloadTask> iter = activeTasks.iterator();
      while (iter.hasNext()) {
         DownloadTask task = iter.next();
         if (currentUrl == null || !currentUrl.equals(task.getUrl())) {
            Audio temp = findAudioByUrl(queue, task.getUrl());
            if (temp == null) {
               // AUDIO MISSING: delete as well
               DownloadController.removeFile(task.name);
               iter.remove();
            } else {
               DownInfo info = temp.makeDownInfo();
               // Progress is only copied when getTotal() returns more than 1; otherwise the stored
               // values stay as they are.
               if (task.getTotal() > 1) {
                  info.mCur = task.getDownloaded();
                  info.mTotal = task.getTotal();
               }
            }
         }
      }
   }

   /**
    * Sums mTotal over completed items, so three files of 1,000,000 bytes give 3,000,000 before
    * formatting.
    */
   public String formatCacheSize(Context context) {
      long sum = 0;
      for (Audio audio : audios) {
         if (audio != null && audio.dinfo != null) {
            sum += audio.dinfo.mTotal;
         }
      }
      return Formatter.formatFileSize(context, sum);
   }

   /**
    * Removes each active task and deletes its file, setting the matching audio back to state 0
    * with its last progress; a lyric in flight goes back to the end of lyricQueue.
    */
   public void stopAll() {
      Iterator<DownloadTask> iter = activeTasks.iterator();
      while (iter.hasNext()) {
         DownloadTask task = iter.next();
         Audio temp = findAudioByUrl(queue, task.getUrl());
         if (temp != null) {
            DownInfo info = temp.makeDownInfo();
            info.mState = 0;
            info.mCur = task.getDownloaded();
            info.mTotal = task.getTotal();
            info.lastFail = System.currentTimeMillis();
         }
         iter.remove();
         DownloadController.removeFile(task.name);
      }
      if (currentUrl != null) {
         lyricQueue.add(currentUrl);
         currentUrl = null;
      }
   }

   /**
    * Acts only when the mode changes: any new mode except MODE_PAUSED stops all tasks first, and
    * any mode except MODE_OFF then starts downloads, so switching to MODE_OFF stops everything and
    * starts nothing.
    */
   public void setNetworkMode(int mode, PostDownloadListener postListener) {
      if (networkMode != mode) {
         networkMode = mode;
         if (networkMode != MODE_PAUSED) {
            stopAll();
         }
         if (networkMode != MODE_OFF) {
            startDownloads(postListener);
         }
      }
   }

   // FileFilter callback to enable cleanup
   @Override
   public boolean accept(File file) {
      // Deletion is a side effect of listing the directory; returning false means listFiles
      // collects no entries.
      if (file.lastModified() < expireBefore) {
         file.delete();
      }
      return false;
   }

   // static helper method...
   public static void touchFile(File file, long now) {
      // Only files not modified in the last 10 minutes (600,000 ms) are touched; the first byte is
      // read and written back in place so the modified time updates without changing the content.
      if (file.lastModified() < now - (1000 * 60 * 10)) {
         RandomAccessFile raf = null;
         try {
            raf = new RandomAccessFile(file, "rw");
            int val = raf.read();
            raf.seek(0);
            raf.write(val);
            raf.close();
            raf = null;
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            // The close in the try block sets raf to null, so this close only runs when an
            // exception was thrown before it.
            if (raf != null) {
               try {
                  raf.close();
               } catch (IOException e) {
                  e.printStackTrace();
               }
            }
         }
      }
   }


}
