/*
 * Plays one sound at a time through a process-wide instance that owns a single MediaPlayer,
 * rebuilt for each request, and listens to that player for preparation, completion, errors and
 * seeks. A start method stores the caller's callback, its argument and a position flag, loads the
 * source and prepares it asynchronously; onPrepared then calls onPrepared2 and starts playback.
 * Every ending, whether completion, error, seek or an explicit stop, goes through release, which
 * records the position when tracking is on, frees the player and calls onFinished once. The static
 * stop methods can use that returned position as a played duration.
 */
package com.telnevia.talk.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;

import com.telnevia.talk.net.TimeUtil;

import z.load.LoadConstants;

public class MediaPlayerHelper implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, LoadConstants {
    private PlayCallback callback;
    private Object callbackArg;
    private MediaPlayer player;
    private static MediaPlayerHelper instance;
    /**
     * A value of 0 set at start means the position is recorded on release, and -1 means it is not;
     * after every release it holds -1.
     */
    private int position = 0;

    public static MediaPlayerHelper getInstance() {
        if (instance == null) {
            instance = new MediaPlayerHelper();
        }
        return instance;
    }

    // 播放指定的 raw 资源
    public static MediaPlayer playRaw(Context context, int resid) {
        MediaPlayerHelper player = getInstance();
        // Passes -1, so release returns -1 and no duration is recorded; with no callback,
        // startRawPlayback substitutes the no-op one.
        MediaPlayer mp = player.startRawPlayback(context, resid, null, null, -1);
        return mp;
    }

    // 播放指定的 uri 资源
    public static MediaPlayer playUri(Context context, String audioUrl, PlayCallback callback, Object arg) {
        MediaPlayerHelper player = getInstance();
        MediaPlayer mp = player.startUriPlayback(context, audioUrl, callback, arg, 0);
        return mp;
    }

    // 播放指定的 raw 资源, 设置播放完成的回调函数
    public static MediaPlayer playRawWithCallback(Context context, int resid, PlayCallback callback) {
        MediaPlayerHelper player = getInstance();
        // Passes Integer STATE_INITIALIZED (2) as the argument and 0 as the position flag, so
        // stopWithReport would report the played time under type 2.
        MediaPlayer mp = player.startRawPlayback(context, resid, callback, Integer.valueOf(STATE_INITIALIZED), 0);
        return mp;
    }

    public static MediaPlayer playUriNoResume(Context context, String audioUrl, PlayCallback callback, Object arg) {
        MediaPlayerHelper player = getInstance();
        MediaPlayer mp = player.startUriPlayback(context, audioUrl, callback, arg, -1);
        return mp;
    }
    public static void stopPlayback(boolean removeCallback) {
        MediaPlayerHelper player = instance;
        if (player != null) {
            player.release(removeCallback, 0);
        }
    }
    public static void stopWithReport(boolean quiet) {
        int duration = 0;
        MediaPlayerHelper player = instance;
        Object arg;
        if (player != null) {
            // callbackArg is read before release because release clears it; a report is made only
            // when the returned position is positive and the argument is an Integer, which becomes
            // the report type.
            arg = player.callbackArg;
            duration = player.release(quiet, 0);
            if (duration > 0 && arg != null && arg instanceof Integer) {
                int type = ((Integer) arg).intValue();
                if (duration > 0) {
                    reportDuration(duration, type);
                }
            }
        }
    }
    public int release(boolean removeCallback, int arg) {
        if (removeCallback) {
            callback = null;
        }
        if (player != null) {
            // 记录当前播放位置, 异常值归零
            if (position > -1) {
                position = 0;
                if (state > 5) {
                    position = player.getCurrentPosition();
                    if (position > player.getDuration() || position > 600000) {
                        position = 0;
                    }
                }
            }
            // reset and release run only after the position has been read.
            player.reset();
            player.release();
            state = 0;
            player = null;

        }
        if(callback != null) {
            // The field is cleared before onFinished runs, so the callback fires once per playback
            // even if onFinished leads to another release.
            PlayCallback tmp = callback;
            callback = null;
            tmp.onFinished(callbackArg, arg);
        }

        int pos = position;
        // Returns the old value and then sets -1, so a second release with no new start returns
        // -1.
        position = -1;
        callbackArg = null;
        return pos;
    }

    /**
     * Converts milliseconds to whole seconds, rounding down, with a floor of 1: 2500 gives 2 and
     * 800 gives 1; zero or negative values never reach TimeUtil.
     */
    public static void reportDuration(int duration, int type) {
        if (duration > 0)
        {
            if (duration > 1000) {
                duration /= 1000;
            } else {
                duration = 1;
            }
            TimeUtil.addDuration(String.valueOf(TimeUtil.currentDay()), duration, type);
        }
    }

    /**
     * release treats any state above 5 (started, paused, completed, released) as having played.
     */
    public static final int STATE_IDLE = 1;
    public static final int STATE_INITIALIZED = 2;
    public static final int STATE_PREPARING = 3;
    public static final int STATE_ERROR = 4;
    public static final int STATE_PREPARED = 5;
    public static final int STATE_STARTED = 6;
    public static final int STATE_PAUSED = 7;
    public static final int STATE_COMPLETED = 8;
    public static final int STATE_RELEASED = 9;
    private int state = 0;

    public MediaPlayer startUriPlayback(Context context, String uri, MediaPlayerHelper.PlayCallback callback,
                                        Object arg, int dty) {
        MediaPlayer mp = null;

        if (!TextUtils.isEmpty(uri)) {
            this.callback = callback;
            this.callbackArg = arg;
            this.position = dty;
            try {

                resetPlayer();
                try {
                    this.state = STATE_INITIALIZED;
                    // With no context the string goes to the player as given; with a context it is
                    // first parsed as a Uri.
                    if (context == null) {
                        player.setDataSource(uri);
                    } else {
                        Uri u = Uri.parse(uri);
                        player.setDataSource(context, u);
                    }
                    player.prepareAsync();
                } catch (Exception e) {
                    // A bad source ends in release with code -100001, which reaches onFinished
                    // because the callback is kept, and the method returns null.
                    state = STATE_ERROR;
                    release(false, -100001);
                    return mp;
                }
            } catch (Exception e) {
                state = STATE_ERROR;
                e.printStackTrace();
            }
            mp = player;
        }
        return mp;
    }

    public MediaPlayer startRawPlayback(Context context, int resid, PlayCallback callback,
                                        Object arg, int dty) {

        this.callback = callback;
        this.callbackArg = arg;
        this.position = dty;

        try {
            resetPlayer();
            try {
                // Find the specified resource
                final AssetFileDescriptor afd = context.getResources().openRawResourceFd(resid);
                if (afd == null) {
                    return null;
                }
                state = STATE_INITIALIZED;
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor is closed once the player has taken its data source.
                afd.close();

                // 没有回调时使用空回调, 准备完成后才会开始播放
                if (this.callback == null) {
                    this.callback = new NoOpPlayCallback();
                }
                player.prepareAsync();
            } catch (Exception e) {
                state = STATE_ERROR;
                release(false, -100001);
                return null;
            }
        } catch (Exception e) {
            state = STATE_ERROR;
            e.printStackTrace();
        }
        return player;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Any completed seek ends playback and releases the player.
        release(false, 0);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        MediaPlayerHelper.PlayCallback localCallback = callback;
        if (localCallback != null) {
            localCallback.onPrepared2(mp, callbackArg);
            // onPrepared2 runs before start, so the callback sees a prepared player that is not
            // yet playing.
            this.state = STATE_STARTED;
            player.start();

        } else {
            // Without a callback the prepared sound is never played; release(true, 0) frees it.
            state = STATE_PREPARED;
            release(true, 0);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        state = STATE_ERROR;
        // The MediaPlayer what code is passed to onFinished as the error code; false is returned
        // after the player has already been released.
        release(false, what);
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        state = STATE_COMPLETED;
        release(false, 0);
    }


    /**
     * Reset (or initialize) the media player for local playback. Any existing player is destroyed and a new instance
     * created.
     */
    private void resetPlayer() {
        if (player == null) {
            player = new MediaPlayer();
        } else {
            // A new MediaPlayer is created every time rather than reusing the old one after reset.
            player.reset();
            player.release();
            player = null;
            player = new MediaPlayer();
        }
        state = 0;
        // The listeners are attached again because each new player starts without them.
        player.setOnSeekCompleteListener(this);
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        player.setOnCompletionListener(this);
    }


    /**
     * onPrepared2 is called just before playback starts; onFinished receives the start argument,
     * plus 0 on a normal end or a stop, the MediaPlayer error code, or -100001 when loading fails.
     */
    public interface PlayCallback {
        void onPrepared2(MediaPlayer mp, Object arg);

        void onFinished(Object arg, int errCode);
    }

    public static class NoOpPlayCallback implements PlayCallback {
        @Override
        public void onFinished(Object arg, int errCode) {
        }

        @Override
        public void onPrepared2(MediaPlayer mp, Object arg) {
        }
    }
}
