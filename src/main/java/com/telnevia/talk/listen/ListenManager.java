/*
 * Coordinates playback of an album playlist by mapping each track URL to a cached file named by
 * its MD5 hash. A cached file is played at once; otherwise a download starts and playback begins
 * once enough bytes have arrived. Player callbacks, download completions, network-change events
 * and notification actions all lead back to this object, and its deferred steps run as messages on
 * a main-looper Handler. The shared state is currentFileName (non-null while a track is loaded),
 * pendingDownload (the download for that track) and retryCount, which also marks a download that a
 * network change halted. getInstance keeps one instance in ServiceRegistry, and close detaches the
 * player and the network listener.
 */
package com.telnevia.talk.listen;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telnevia.talk.activity.SentenceAct;
import com.telnevia.talk.bean.listen.AlbumInfo;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.net.TimeUtil;
import com.dashe.tallkk.R;
import com.talk51.afast.log.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import app.download.DownloadController;
import app.download.DownloadPolicy;
import app.download.DownloadTask;
import app.ext.frame.EventDispatcher;
import app.ext.utils.ServiceRegistry;
import app.frame.BaseAct;
import app.frame.Closeables;
import app.frame.DialogManager;
import app.frame.NetLis;
import z.load.LoadConstants;
import z.load.MultiListener;
import z.load.PlayerController;
import app.util.HashUtils;

/**
 * Extends MultiListener, so onProgress and onStatus are passed to super before or after local
 * handling, and the inherited state object holds the progress that stopCurrent reads and resets.
 */
public class ListenManager extends MultiListener implements Handler.Callback, Closeable, Observer, DownloadPolicy.PostDownloadListener, Closeables, LoadConstants {
    private static final int MSG_CHECK_DOWNLOAD = 101;
    private static final int MSG_AUDIO_FOCUS = 102;
    private static final int MSG_DOWNLOAD_DONE = 103;
    private static final int MSG_PERIODIC_UPDATE = 105;
    private static final int MSG_STOP = 106;
    /**
     * Limit on retries for a failed download of the current track. retryCount is also set to
     * exactly this value when a network change cancels the download, and resumePlayback and
     * onProgress read that value as "download halted".
     */
    private static final int MAX_RETRY_COUNT = 300;
    /**
     * Also used as the dialog id, so showRetryDialog can tell whether a retry dialog is already
     * open.
     */
    public static final int REQUEST_CODE_DIALOG = 10412;
    private File dataDir;
    private Handler handler;
    /**
     * Wall-clock time in milliseconds at which onProgress stops playback; -1 disables the timer.
     */
    public long sleepDeadline;
    public PlayerNotification notifier;
    public DownloadManager downloadManager;
    public AlbumPlaylist playlist;
    public File cacheDir;
    /**
     * Answer to the retry dialog: 0 means no answer yet, 1 is the right button and 2 is the left
     * button. Only 2 lets playUrl and update start downloads while the network mode is 2.
     */
    public int retryChoice;
    private PlayerController player;
    private int retryCount;
    /**
     * MD5 name of the loaded track's cache file. A null value means no track is loaded, and pause,
     * getPosition and stopCurrent check for that.
     */
    private String currentFileName;
    private String currentAudioId;
    private long lastProgressTime;
    private AudioFocusListener audioFocusListener;
    private AudioManager audioManager;
    /**
     * Download feeding the loaded track. handleMessage compares finished tasks against this field
     * to decide whether they belong to the current track.
     */
    private DownloadTask pendingDownload;

    public ListenManager(Context context) {
        // Bound to the main looper, so every message posted here, including download results, is
        // handled by handleMessage on the main thread.
        this.handler = new Handler(Looper.getMainLooper(), this);
        this.sleepDeadline = -1L;
        this.currentFileName = null;
        this.currentAudioId = null;
        this.lastProgressTime = 0L;
        this.pendingDownload = null;
        this.retryChoice = 0;
        this.retryCount = 0;
        this.player = new PlayerController();
        this.player.setListener(this);
        this.dataDir = AppCore.getDataDir();
        this.downloadManager = new DownloadManager();
        // Persisted download state is read from download.ch before the directories are set and
        // before reconcile runs.
        this.downloadManager.setCacheFile(new File(this.dataDir, "download.ch"));
        this.downloadManager.load();
        this.downloadManager.cacheDir = new File(this.dataDir, "res");
        this.downloadManager.lyricDir = new File(this.dataDir, "");
        this.playlist = new AlbumPlaylist();
        // The playing position is restored from playing.ch, so the constructor can show the last
        // track in the notification.
        this.playlist.setCacheFile(new File(this.dataDir, "playing.ch"));
        this.playlist.load();
        this.playlist.ensureDefaultAlbum();
        this.playlist.refreshShuffleOrder();
        this.downloadManager.reconcile();
        this.downloadManager.cleanOldFiles(72);
        this.cacheDir = new File(this.dataDir, "cache");
        // update() receives int[] {what, mode} from this event; close removes the registration.
        EventDispatcher.register("network_changed", this);
        int networkMode = NetLis.getNetworkType(context);
        // Seeds the current network mode, so the first playUrl call chooses its branch from a real
        // value.
        this.downloadManager.setNetworkMode(networkMode, this);
        this.notifier = new PlayerNotification(context);
        // Other audio features stop listening through a ListenReceiver broadcast.
        IntentFilter filter = new IntentFilter(ListenReceiver.ACTION);
        // From API 33 a runtime receiver must declare whether it is exported; NOT_EXPORTED accepts
        // only broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(new ListenReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(new ListenReceiver(), filter);
        }
        AlbumInfo.Audio currentAudio = this.playlist.getAudio(this.playlist.currentPosition);
        if (currentAudio != null) {
            this.notifier.updateSong(currentAudio.nameCn, currentAudio.coverImage);
        }
    }

    /**
     * Creates the manager lazily on the first call and registers it. That first call also starts a
     * service with notification event 6, and later calls return the registered instance.
     */
    public static ListenManager getInstance() {
        ListenManager manager = (ListenManager) ServiceRegistry.get("ListenMgr");
        if (manager == null) {
            Context context = (Context) ServiceRegistry.get("app");
            manager = new ListenManager(context);
            ServiceRegistry.register("ListenMgr", manager);
            context.startService(PlayerNotification.buildEventIntent(context, 6));
        }
        return manager;
    }

    public PlayerController getPlayer() {
        return this.player;
    }

    /**
     * Detaches and stops the player, unregisters the network listener and cancels any download.
     * Afterwards player is null.
     */
    @Override
    public void close() throws IOException {
        if (this.player != null) {
            this.player.setListener((Listener) null);
            this.player.stop(false);
            this.player = null;
        }
        EventDispatcher.unregister("network_changed", this);
        this.cancelPendingDownload();
    }

    /**
     * Clears an expired sleep deadline first; otherwise the first progress tick of the chosen
     * track would hit it and stop playback.
     */
    public boolean playAt(int position) {
        if (this.sleepDeadline != -1L && this.sleepDeadline < System.currentTimeMillis()) {
            this.sleepDeadline = -1L;
        }
        return this.playIndex(position);
    }

    /**
     * Returns false only when the position has no audio. Otherwise it saves the position, records
     * a start event, loads the URL and updates the notification, and returns true even when
     * playUrl could not start anything.
     */
    public boolean playIndex(int position) {
        AlbumInfo.Audio audio = this.playlist.getAudio(position);
        if (audio == null) {
            return false;
        } else {
            this.playlist.currentPosition = position;
            this.playlist.save();
            this.currentAudioId = audio.id;
            if (!TextUtils.isEmpty(this.currentAudioId)) {
                TimeUtil.record(this.currentAudioId, 1, 1);
            }

            ListenReceiver.sendCommand(AppHolder.context, 3);
            if (this.playUrl(audio.mp3Url)) {
                // Audio focus is requested only if playUrl accepted the track. The 100 ms delay
                // replaces any queued focus message, so rapid play and stop calls settle on the
                // last one.
                this.sendDelayedMessage(true, MSG_AUDIO_FOCUS, 1, 100);
            }

            this.notifier.updateSong(audio.nameCn, audio.coverImage);
            return true;
        }
    }

    public void stopPlayback() {
        this.stopCurrent(true);
    }

    /**
     * When a track is loaded, records the seconds heard and unloads it. For example, progress
     * 65400 ms is recorded as 65. Progress is reset and the pending download is cancelled in every
     * case, even when nothing was loaded.
     */
    private void stopCurrent(boolean stop) {
        if (this.currentFileName != null) {
            // Progress is in milliseconds, so listens of one second or less are not recorded.
            if (this.state.progress > 1000) {
                TimeUtil.record(this.currentAudioId, this.state.progress / 1000, 3);
            }

            this.currentFileName = null;
            this.player.stop(stop);
        }

        this.state.secondary = 0;
        this.state.progress = 0;
        this.cancelPendingDownload();
    }

    public void pause() {
        if (this.currentFileName != null) {
            this.player.pause();
        }

    }

    /**
     * Resumes the loaded track in place when the player reports isPlaying; otherwise the current
     * playlist position is loaded again from the start.
     */
    public void resumePlayback() {
        if (this.sleepDeadline != -1L && this.sleepDeadline < System.currentTimeMillis()) {
            this.sleepDeadline = -1L;
        }

        if (this.currentFileName != null && this.player.isPlaying()) {
            this.sendDelayedMessage(true, MSG_AUDIO_FOCUS, 1, 100);
            this.player.resume();
            // A value of exactly MAX_RETRY_COUNT means a network change halted the download, so it
            // is recreated with the same name, URL and target, and the counter is reset.
            if (this.pendingDownload != null && this.retryCount >= MAX_RETRY_COUNT) {
                this.retryCount = 0;
                this.pendingDownload = DownloadController.create(this.pendingDownload.name, this.pendingDownload.getUrl(), this.pendingDownload.file2, this);
            }
        } else {
            this.playIndex(this.playlist.currentPosition);
        }

    }

    public int getPosition() {
        return this.currentFileName != null ? this.player.getPosition() : 0;
    }

    public AlbumPlaylist getPlaylist() {
        return this.playlist;
    }

    public DownloadManager getDownloadManager() {
        return this.downloadManager;
    }

    /**
     * The field is cleared before the task is handled, so a later MSG_DOWNLOAD_DONE for this task
     * no longer matches pendingDownload and takes the non-current branch. With errorCount 2 or 4
     * the file is moved to its target instead of being cancelled.
     */
    public void cancelPendingDownload() {
        if (this.pendingDownload != null) {
            DownloadTask task = this.pendingDownload;
            this.pendingDownload = null;
            if (task.errorCount != 2 && task.errorCount != 4) {
                task.cancel(true);
                DownloadController.remove(task.name);
            } else {
                DownloadPolicy.RenameDownloadListener.moveToTarget(task);
            }

            this.retryCount = 0;
        }
    }

    /**
     * Unloads the previous track without the full stop, then picks one of four paths: play the
     * cached file; fail when offline; start a download when mode is 1, or 2 with retryChoice 2; or
     * ask the user. It returns false only in the offline case.
     */
    public boolean playUrl(String url) {
        this.logDebug("playMp3:" + url);
        this.stopCurrent(false);
        // Equal URLs always map to the same cache file, so a file downloaded earlier is found
        // again here.
        this.currentFileName = HashUtils.md5(url) + "";
        File cachedFile = new File(this.downloadManager.cacheDir, this.currentFileName);
        if (cachedFile.exists()) {
            // Sets the file's timestamp to now, so the file counts as recently used.
            DownloadManager.touchFile(cachedFile, System.currentTimeMillis());
            this.player.play(cachedFile.getAbsolutePath(), this.currentAudioId, FRACTION_ONE);
        } else if (this.downloadManager.networkMode == 0) {
            this.onStatus(this.currentAudioId, 4);
            this.currentFileName = null;
            return false;
        } else if (this.downloadManager.networkMode == 1 || this.downloadManager.networkMode == 2 && this.retryChoice == 2) {
            this.onStatus(this.currentAudioId, 9);
            this.onProgress(this.currentAudioId, 0, 0, 1);
            this.retryCount = 0;
            this.pendingDownload = DownloadController.create(this.currentFileName, url, cachedFile, this);
            // Starts polling after 20 ms for enough downloaded bytes to begin playback.
            this.scheduleCheck(this.pendingDownload, 20);
        } else {
            this.onStatus(this.currentAudioId, 9);
            this.onProgress(this.currentAudioId, 0, 0, 1);
            // Playback waits for the user's answer in LeftRightDialog, which may start the
            // download itself.
            this.showRetryDialog(url, cachedFile);
        }

        return true;
    }

    /**
     * The dialog is shown only from a resumed BaseAct with a dialog host and only if none with
     * this code is open. Otherwise, when a URL was given, the track is unloaded so nothing stays
     * marked as loaded. A null URL, passed from update, leaves the state unchanged.
     */
    private void showRetryDialog(String url, File file) {
        DialogManager dialogManager = getActiveDialogs();
        if (dialogManager != null && dialogManager.get(REQUEST_CODE_DIALOG) == null) {
            (new LeftRightDialog()).showDialog(dialogManager, url, file);
        } else if (url != null) {
            this.currentFileName = null;
        }

    }

    public void stopAndNotify(boolean playing, boolean stop) {
        if (stop) {
            this.stopPlayback();
        }

        this.notifier.updateActive(playing);
    }

    /**
     * Returns the top activity only when it is a BaseAct that is currently resumed; otherwise it
     * returns null.
     */
    private static BaseAct getResumedAct() {
        Activity current = AppHolder.activityStack.top();
        return current != null && current instanceof BaseAct && ((BaseAct) current).mIsResume ? (BaseAct) current : null;
    }

    private static DialogManager getActiveDialogs() {
        BaseAct act = getResumedAct();
        return act != null ? (act.mDlgs != null && act.mDlgs.host != null ? act.mDlgs : null) : null;
    }

    /**
     * The message is dropped when no BaseAct is resumed.
     */
    private void showToast(String msg) {
        BaseAct act = getResumedAct();
        if (act != null) {
            Toast.makeText(act, msg, 0).show();
        }

    }

    /**
     * Removing earlier messages first keeps at most one check queued, always for the newest task.
     */
    private void scheduleCheck(DownloadTask task, int delay) {
        this.handler.removeMessages(MSG_CHECK_DOWNLOAD);
        this.handler.sendMessageDelayed(Message.obtain(this.handler, MSG_CHECK_DOWNLOAD, task), delay);
    }

    /**
     * During a download, the player is told what share of the file exists. For example, 300 KB of
     * 1200 KB gives the ratio 1/4. If the download is halted and playback is within 5 s of the
     * end, the track stops with status 4 because the rest cannot arrive.
     */
    @Override
    public boolean onProgress(String id, final int position, final int duration, int secondary) {
        long uptimeMillis = SystemClock.uptimeMillis();
        if (uptimeMillis - this.lastProgressTime > 500L) {
            this.lastProgressTime = uptimeMillis;
        }

        if (this.pendingDownload != null && !this.player.isBusy()) {
            this.player.setFraction(Fractions.ratioToFraction(this.pendingDownload.getDownloaded(), this.pendingDownload.getTotal()));
            if (duration - position <= 5000 && this.retryCount >= MAX_RETRY_COUNT) {
                this.stopCurrent(false);
                this.onStatus(id, 4);
                this.retryCount = 0;
                return true;
            }
        }

        // The deadline is reset before stopping, so the timer fires once. The stop is posted
        // rather than run inline, so it happens after this callback returns.
        if (this.sleepDeadline > 0L && System.currentTimeMillis() >= this.sleepDeadline) {
            this.sleepDeadline = -1L;
            this.handler.sendMessageDelayed(Message.obtain(this.handler, MSG_STOP), 0L);
        }

        return super.onProgress(id, position, duration, secondary);
    }

    private void logDebug(String msg) {
        Log.e("ListenMgr", msg);
    }

    @Override
    public boolean onStatus(String id, int status) {
        // Super is notified first, and its result is returned unchanged after the local reaction.
        boolean result = super.onStatus(id, status);
        this.logDebug("onPlayStateChange:id=" + id + ",state=" + status);
        switch (status) {
            // Status 4 has no break: after the unload and the toast, it also releases focus and
            // marks the notification as not playing.
            case 4:
                this.stopCurrent(false);
                this.showToast("播放出错了,请重试");
            case 1:
            case 2:
            case 7:
                this.sendDelayedMessage(true, MSG_AUDIO_FOCUS, 0, 100);
                this.notifier.setPlaying(false);
                break;
            case 3:
            case 5:
            default:
                break;
            case 6:
                this.sendDelayedMessage(true, MSG_AUDIO_FOCUS, 1, 100);
                this.notifier.setPlaying(true);
                break;
            // Records a finish event and advances one step in the playlist's own order.
            case 8:
                if (!TextUtils.isEmpty(this.currentAudioId)) {
                    TimeUtil.record(this.currentAudioId, 1, 2);
                }

                this.playRelative(1);
                break;
            // playUrl emits this status when a download starts, so the notification shows playing
            // while the file is still loading.
            case 9:
                this.notifier.setPlaying(true);
        }

        return result;
    }

    public void playRelative(int offset) {
        this.playIndex(this.playlist.getIndexAt(offset));
    }

    /**
     * While enabled, the download manager syncs once a second. Passing false only removes the
     * queued message.
     */
    public void setPeriodicUpdate(boolean enabled) {
        this.sendDelayedMessage(enabled, MSG_PERIODIC_UPDATE, 0, 1000);
    }

    /**
     * Posts message what with arg1 = msg after time ms when where is true. The removal always
     * runs, so at most one message of each kind is queued, and where = false cancels it.
     */
    private void sendDelayedMessage(boolean where, int what, int msg, int time) {
        this.handler.removeMessages(what);
        if (where) {
            this.handler.sendMessageDelayed(Message.obtain(this.handler, what, msg, 0), time);
        }

    }

    @Override
    public boolean onPostDownload(DownloadTask task, boolean success) {
        // Only posts the result, with arg1 set to 1 on success, so all completion handling runs in
        // handleMessage on the main looper.
        this.handler.sendMessage(Message.obtain(this.handler, MSG_DOWNLOAD_DONE, success ? 1 : 0, 0, task));
        return true;
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            // Checks every 100 ms until more than 102400 bytes have arrived, or the whole file
            // has, and the player accepts the partial file. For example, 50 KB of 3 MB
            // reschedules, while 120 KB plays with a ratio of about 0.04.
            case MSG_CHECK_DOWNLOAD:
                DownloadTask task = (DownloadTask) message.obj;
                if ((task.getDownloaded() > 102400L || task.getDownloaded() == task.getTotal()) && this.player.play(task.getFile().getAbsolutePath(), this.currentAudioId, Fractions.ratioToFraction(task.getDownloaded(), task.getTotal()))) {
                    break;
                }

                this.scheduleCheck(task, 100);
                break;
            case MSG_AUDIO_FOCUS:
                // A non-null audioFocusListener means focus is held, so repeated requests do
                // nothing and release happens only once.
                if (message.arg1 == 1) {
                    if (this.audioFocusListener == null) {
                        this.audioFocusListener = new AudioFocusListener();
                        if (this.audioManager == null) {
                            this.audioManager = (AudioManager) ((Context) ServiceRegistry.get("app")).getSystemService("audio");
                        }

                        // Requests lasting focus on the music stream (AudioManager stream 3,
                        // AUDIOFOCUS_GAIN).
                        this.audioManager.requestAudioFocus(this.audioFocusListener, 3, 1);
                    }
                } else if (this.audioFocusListener != null) {
                    AudioFocusListener listener = this.audioFocusListener;
                    this.audioFocusListener = null;
                    this.audioManager.abandonAudioFocus(listener);
                }
                break;
            case MSG_PERIODIC_UPDATE:
                // Reschedules itself after the sync, so updates continue until
                // setPeriodicUpdate(false) removes the message.
                this.downloadManager.syncProgress();
                this.sendDelayedMessage(true, MSG_PERIODIC_UPDATE, 0, 1000);
                break;
            case MSG_STOP:
                this.stopPlayback();
                break;
            case MSG_DOWNLOAD_DONE:
                task = (DownloadTask) message.obj;

                // The task is removed from the controller on every outcome.
                DownloadController.remove(task.name);
                if (message.arg1 == 1) {
                    // A file that completes after the user has switched tracks is only moved to
                    // its cache target.
                    if (task != this.pendingDownload) {
                        DownloadPolicy.RenameDownloadListener.moveToTarget(task);
                    } else {
                        // Polling stops and any old target file is deleted. The player then
                        // switches from the partial file to the final one, and starts it only if
                        // it is not already playing.
                        this.handler.removeMessages(MSG_CHECK_DOWNLOAD);
                        File dest = task.file2;
                        if (dest.exists()) {
                            dest.delete();
                        }

                        this.player.finishDownload(task.getFile(), task.file2, FRACTION_ONE);
                        if (!this.player.isPlaying())
                            this.player.play(task.file2.getAbsolutePath(), this.currentAudioId, FRACTION_ONE);
                        this.pendingDownload = null;
                        this.retryCount = 0;
                    }
                } else if (task == this.pendingDownload) {
                    // A failed current download reports status 4 when the player is at position 1.
                    // Otherwise the same URL is downloaded again, up to MAX_RETRY_COUNT times.
                    if (this.player.getPosition() == 1) {
                        this.handler.removeMessages(MSG_CHECK_DOWNLOAD);
                        this.stopCurrent(false);
                        this.onStatus(this.currentAudioId, 4);
                    } else if (++this.retryCount < MAX_RETRY_COUNT) {
                        this.pendingDownload = DownloadController.create(this.pendingDownload.name, this.pendingDownload.getUrl(), this.pendingDownload.file2, this);
                    }
                }

                // The download manager is informed of every result, whether or not the task was
                // current.
                this.downloadManager.onTaskFinished(this, task, message.arg1 == 1);
        }

        return true;
    }

    public File getDataDirFile() {
        return this.cacheDir;
    }

    /**
     * Only the mode at index 1 is used. Mode 0 and mode 2 cancel the current download and mark it
     * halted, and mode 1 restarts it. In mode 2, retryChoice 0 shows the dialog without a URL, 2
     * restarts the download, and 1 leaves it halted. Any non-zero mode flushes the records held by
     * TimeUtil.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data != null && data instanceof int[]) {
            int[] dataValues = (int[]) data;
            if (dataValues.length >= 2) {
                int what = dataValues[0];
                int mode = dataValues[1];
                this.downloadManager.setNetworkMode(mode, this);
                DownloadTask task;
                if (this.pendingDownload != null) {
                    switch (mode) {
                        case 0:
                            task = this.pendingDownload;
                            task.cancel(true);
                            DownloadController.remove(task.name);
                            this.retryCount = MAX_RETRY_COUNT;
                            break;
                        case 1:
                            this.retryCount = 0;
                            this.pendingDownload = DownloadController.create(this.pendingDownload.name, this.pendingDownload.getUrl(), this.pendingDownload.file2, this);
                            break;
                        case 2:
                            task = this.pendingDownload;
                            task.cancel(true);
                            DownloadController.remove(task.name);
                            this.retryCount = MAX_RETRY_COUNT;
                            if (this.retryChoice == 0) {
                                this.showRetryDialog((String) null, (File) null);
                            } else if (this.retryChoice != 1 && this.retryChoice == 2) {
                                this.retryCount = 0;
                                this.pendingDownload = DownloadController.create(this.pendingDownload.name, this.pendingDownload.getUrl(), this.pendingDownload.file2, this);
                            }
                    }
                }

                if (mode != 0) {
                    TimeUtil.flush();
                }
            }
        }

    }

    /**
     * Returns a boundary message when no move is possible and null when playback was started. A
     * one-track list always refuses. Loop mode 1 is bounded: with five tracks at position 4 and
     * offset 1, the new index 5 is not below 5, so the last-track message is returned. Other modes
     * use playRelative.
     */
    public String skipTrack(int offset) {
        if (this.playlist.audios.size() == 1) {
            return offset < 0 ? "已经是第一个曲目" : "已经是最后一个曲目";
        } else {
            String result;
            if (this.playlist.loopMode == 1) {
                int newIdx = this.playlist.currentPosition + offset;
                if (newIdx < 0) {
                    result = "已经是第一个曲目";
                    return result;
                }

                if (newIdx >= this.playlist.audios.size()) {
                    result = "已经是最后一个曲目";
                    return result;
                }

                this.playAt(newIdx);
            } else {
                this.playRelative(offset);
            }

            result = null;
            return result;
        }
    }

    /**
     * Counts below 10000 are shown as they are. Larger counts are shown in units of ten thousand
     * with one truncated decimal digit: 12345 gives "1.2", and 10500 gives "1" because the
     * thousands digit is 0.
     */
    public static void setCountText(TextView into, int count) {
        StringBuilder sb = new StringBuilder(32);
        if (count < 10000) {
            sb.append(count);
        } else {
            sb.append(count / 10000);
            int add = count % 10000 / 1000;
            if (add > 0) {
                sb.append('.').append(add);
            }

            sb.append("");
        }

        into.setText(sb.toString());
    }

    /**
     * Every action except 1 first marks the notification active. Action 1 opens SentenceAct
     * through an immutable PendingIntent; 2 and 4 stop playback; 3 resumes; and 5 pauses.
     */
    public void handleNotificationAction(Context context, Intent intent) {
        switch (intent.getIntExtra(PlayerNotification.ACTION_EXTRA_KEY, 0)) {
            case 1:
                Intent intent1 = new Intent(context, SentenceAct.class);
                intent1.putExtra("kFID", 5400);
                intent1.setFlags(335544320);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent1, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                try {
                    pendingIntent.send();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
            case 4:
                this.notifier.setActive(true);
                this.stopAndNotify(false, true);
                break;
            case 3:
                this.notifier.setActive(true);
                this.notifier.setPlaying(true);
                this.resumePlayback();
                break;
            case 5:
                this.notifier.setActive(true);
                this.notifier.setPlaying(false);
                this.pause();
        }

    }

    /**
     * Retry dialog for a download on network mode 2. showDialog stores its arguments and posts run
     * after 100 ms. The right button sets retryChoice to 1 and unloads a track waiting on a URL.
     * The left button sets it to 2 and, if a track is still loaded, either starts the download as
     * playUrl would or, when there is no URL, recreates the halted pending download.
     */
    private class LeftRightDialog implements View.OnClickListener, Runnable {
        private DialogManager dialogs = null;
        private String url = null;
        private File file = null;

        private void showDialog(DialogManager dialogs, String url, File file) {
            this.dialogs = dialogs;
            this.url = url;
            this.file = file;
            ListenManager.this.handler.postDelayed(this, 100);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.mBtnDlgRight:
                    ListenManager.this.retryChoice = 1;
                    this.dialogs.dismiss(REQUEST_CODE_DIALOG);
                    if (this.url != null) {
                        ListenManager.this.currentFileName = null;
                    }
                    break;
                case R.id.mBtnDlgLeft:
                    ListenManager.this.retryChoice = 2;
                    this.dialogs.dismiss(REQUEST_CODE_DIALOG);
                    if (ListenManager.this.currentFileName != null) {
                        if (this.url != null) {
                            ListenManager.this.onStatus(ListenManager.this.currentAudioId, 9);
                            ListenManager.this.onProgress(ListenManager.this.currentAudioId, 0, 0, 1);
                            ListenManager.this.retryCount = 0;
                            ListenManager.this.pendingDownload = DownloadController.create(ListenManager.this.currentFileName, this.url, this.file, ListenManager.this);
                            ListenManager.this.scheduleCheck(ListenManager.this.pendingDownload, 20);
                        } else {
                            ListenManager.this.retryCount = 0;
                            if (ListenManager.this.pendingDownload != null) {
                                ListenManager.this.pendingDownload = DownloadController.create(ListenManager.this.currentFileName, ListenManager.this.pendingDownload.getUrl(), ListenManager.this.pendingDownload.file2, ListenManager.this);
                            }
                        }
                    }
            }

        }

        @Override
        public void run() {
            View v = this.dialogs.inflate(R.layout.dlg_left_right);
            Button mBtnDlgRight = (Button) ViewHelper.find(v, R.id.mBtnDlgRight, false);
            Button mBtnDlgLeft = (Button) ViewHelper.find(v, R.id.mBtnDlgLeft, false);
            ViewHelper.setText(v, R.id.mTvContent, R.string.wifi_error_hide);
            mBtnDlgRight.setOnClickListener(this);
            mBtnDlgLeft.setOnClickListener(this);
            this.dialogs.show(REQUEST_CODE_DIALOG, v, false, R.style.SpecialDialog);
        }
    }

    /**
     * Callbacks from a listener that has since been released are ignored. On any focus loss (-1,
     * -2 or -3, including a transient loss that allows ducking), focus is given up and playback
     * stops completely instead of pausing or lowering volume.
     */
    private class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        private AudioFocusListener() {
        }

        @Override
        public void onAudioFocusChange(int focus) {
            Logger.i("ListenMgr", "onAudioFocusChange >>>> " + focus + "," + ListenManager.this.audioFocusListener + "," + this);
            if (ListenManager.this.audioFocusListener == this) {
                switch (focus) {
                    case -3:
                    case -2:
                    case -1:
                        ListenManager.this.audioFocusListener = null;
                        ListenManager.this.audioManager.abandonAudioFocus(this);
                        ListenManager.this.stopPlayback();
                    default:
                }
            }
        }
    }
}
