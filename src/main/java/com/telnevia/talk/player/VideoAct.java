/*
 * Plays a video whose playable address is first resolved from a source id. onCreate downloads a
 * signed XML reply to a file, and onPostUI reads the first text node from it as the stream URL and
 * starts asynchronous preparation. Playback starts only when the surface exists and preparation
 * has finished, so whichever of surfaceCreated and onPrepared arrives second starts the player,
 * unless mIsPaused holds it back. While the player exists, an action reposts itself each second to
 * refresh the seek bar. Errors and completion both close the screen.
 */
package com.telnevia.talk.player;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.core.AppCore;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app.download.DownloadController;
import app.download.DownloadPolicy;
import app.download.DownloadTask;
import app.frame.BaseAct;
import app.util.HashUtils;

/**
 * 视频播放Activity；
 * 通过Intent传递视频名称，视频id；（KEY_VIDEO_TITLE,...KEY_VIDEO_SOURCE）
 */
public class VideoAct extends BaseAct implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        SurfaceHolder.Callback, View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        DownloadPolicy.PostUiListener {

    public static final String KEY_VIDEO_TITLE = "key_video_title";
    public static final String KEY_VIDEO_SOURCE = "key_video_source";

    private static final String CC_APP_KEY = "";
    private static final String CC_USER_ID = "";

    private static final int ACTION_ID_UPDATE_SEEKBAR = 10000;

    /**
     * Passed to DownloadController.create as the id of the XML download.
     */
    private static final String ID_VIDEO_URL = "id_video_url";
    private File mXmlFile;

    private SurfaceView mSurfaceView;
    private SeekBar mSeekBar;
    private View mLlBottom;
    private TextView mTvTitle;
    private TextView mTvTimeTotal;
    private TextView mTvTimeNow;
    private ImageView mIvPlay;

    private String mTitle;
    private String mSource;// source id，非播放用地址
    private String mRealUrl;

    private MediaPlayer mMediaPlayer;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Set by onPrepared; together with mSurfaceCreated it gates starting playback, resuming after
     * a drag and the play button.
     */
    private boolean mUrlReady;
    private boolean mSurfaceCreated;
    /**
     * User's pause choice, flipped only by the play button; it survives surface loss, so a
     * recreated surface does not restart a paused video.
     */
    private boolean mIsPaused;
    /**
     * Position saved in surfaceDestroyed; onPrepared seeks to it, and it is 0 on a first
     * preparation.
     */
    private int mCurrentProgress;
    private int mDurationInMillis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        mSurfaceView = (SurfaceView) findViewById(R.id.video_surfaceview);
        mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
        mSeekBar.setOnSeekBarChangeListener(this);
        mTvTimeNow = (TextView) findViewById(R.id.tv_progress_time);
        mTvTimeTotal = (TextView) findViewById(R.id.tv_max_time);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mIvPlay = (ImageView) findViewById(R.id.iv_play);
        mLlBottom = findViewById(R.id.ll_bottom_view);

        mIvPlay.setSelected(mIsPaused);

        Intent intent = getIntent();
        mTitle = intent.getStringExtra(KEY_VIDEO_TITLE);
        mSource = intent.getStringExtra(KEY_VIDEO_SOURCE);

        mTvTitle.setText(TextUtils.isEmpty(mTitle) ? "" : mTitle);

        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(this);

        // The player gets no data source here; that happens only after the XML reply has been
        // parsed in onPostUI.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);

        requestRealVideoUrl(mSource, CC_APP_KEY, CC_USER_ID);
        // The loading indicator stays up until onPrepared hides it; the failure paths finish the
        // activity instead.
        showLoading(true);
    }

    // ========== xml -> 真实视频ID ==========
    private void requestRealVideoUrl(String videoId, String appKey, String userId) {
        // Time in whole seconds; the same value goes into both the hashed string and the query.
        long time = System.currentTimeMillis() / 1000;
        // The MD5 covers userid, videoid, time and the app key as salt; the key itself is not
        // placed in the URL, only the hash.
        String hash = HashUtils.md5("userid=" + userId + "&videoid=" + videoId + "&time=" + time + "&salt="
                + appKey);
        String url = AppCore.getString(AppCore.getConfig(), "cc", "http://union.bokecc.com/api") + "/mobile?userid=" + userId + "&videoid=" + videoId + "&time=" + time
                + "&hash=" + hash;

        // The reply is written to a file named xml in the app data dir; parseRealVideoId deletes
        // it after reading.
        mXmlFile = new File(AppCore.getDataDir(), "xml");
        DownloadController.create(ID_VIDEO_URL, url, mXmlFile, this);
    }

    @Override
    public boolean onPostDownload(DownloadTask data, boolean isSuccess) {
        if (isSuccess) {
            DownloadPolicy.RenameDownloadListener.moveToTarget(data);
        }
        return isSuccess;
    }

    @Override
    public boolean onPostUI(DownloadTask data, boolean isSuccess) {
        if (isSuccess) {
            mRealUrl = parseRealVideoId(data.file2);
            if (TextUtils.isEmpty(mRealUrl) || !mRealUrl.startsWith("http://")) {
                isSuccess = false;
            } else {
                try {
                    mMediaPlayer.setDataSource(mRealUrl);
                    // prepareAsync returns at once; duration, seeking and the start of playback
                    // are handled in onPrepared.
                    mMediaPlayer.prepareAsync();
                } catch (Exception e) {
                    e.printStackTrace();
                    isSuccess = false;
                }
            }
        }

        if (!isSuccess) {
            showToast("");
            finish();
        }

        return isSuccess;
    }

    /**
     * Returns the text of the first TEXT event, an empty string if the document has none, or null
     * if opening or parsing throws. onPostUI treats both empty and null as failure.
     */
    private String parseRealVideoId(File file) {
        FileInputStream fis = null;
        try {
            XmlPullParser pullParser = XmlPullParserFactory.newInstance().newPullParser();
            fis = new FileInputStream(file);
            pullParser.setInput(fis, "UTF-8");
            String result = "";
            int eventType = pullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.TEXT) {
                    result = pullParser.getText();
                    break;
                }
                eventType = pullParser.next();
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // mXmlFile is deleted only if the stream was opened and closing it did not throw.
            if (fis != null) {
                try {
                    fis.close();
                    mXmlFile.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // ========== Handler ==========
    @Override
    public void handleAction(int actionId, int taskId, Object extra) {
        // Runs for actions committed through commitAction; only the seek-bar refresh is handled,
        // and other ids are ignored.
        switch (actionId) {
            case ACTION_ID_UPDATE_SEEKBAR:
                updateSeekBar();
                break;
            default:
                break;
        }
    }

    private void updateSeekBar() {
        if (mMediaPlayer != null) {
            int currentPosition = mMediaPlayer.getCurrentPosition();
            mTvTimeNow.setText(millisToString(currentPosition));
            mSeekBar.setProgress(currentPosition);

            // Both surfaceCreated and onPrepared can call this. Removing any pending copy before
            // committing keeps a single refresh chain instead of stacking several.
            removeActionById(ACTION_ID_UPDATE_SEEKBAR);
            // Reposts itself 1000 ms later, so the time label and bar update once per second until
            // mMediaPlayer becomes null.
            commitAction(ACTION_ID_UPDATE_SEEKBAR, 0, null, 1000);
        }
    }

    // ========== MediaPlayer ==========
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The display is attached on every creation because the surface is recreated after each
        // destroy.
        mMediaPlayer.setDisplay(mSurfaceHolder);
        mSurfaceCreated = true;
        // Covers the case where preparation finished before the surface existed.
        if (mUrlReady && !mIsPaused) {
            startMediaPlayer();
            updateSeekBar();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // 非暂停情况下的退出
        if (mUrlReady && !mIsPaused && mMediaPlayer != null) {
            mCurrentProgress = mMediaPlayer.getCurrentPosition();
            mMediaPlayer.pause();
        }
        mSurfaceCreated = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the player also stops the updateSeekBar loop, which checks for null before
        // rescheduling.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        showToast("视频地址失效，请稍后重试");
        finish();
        // Returning false makes MediaPlayer call onCompletion too, which also calls finish.
        return false;
    }

    /**
     * The long cast keeps duration times percent from overflowing int. For example, 120000 ms at
     * 25 percent gives 30000.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // percent is 0-100, the seek bar max is the duration in millis
        mSeekBar.setSecondaryProgress((int) ((long) mDurationInMillis * percent / 100));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mDurationInMillis = mp.getDuration();
        // The bar's max is the duration in milliseconds, so bar progress equals player position; a
        // 125000 ms clip gives max 125000.
        mSeekBar.setMax(mDurationInMillis);
        String time = millisToString(mDurationInMillis);
        mTvTimeTotal.setText(time);
        mMediaPlayer.seekTo(mCurrentProgress);

        hideLoading();

        mUrlReady = true;
        if (mSurfaceCreated && !mIsPaused) {
            startMediaPlayer();
            updateSeekBar();
            // The bottom controls are made visible only when playback starts from this method.
            mLlBottom.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The play icon's selected state marks playing; pauseMediaPlayer clears it.
     */
    private void startMediaPlayer() {
        mMediaPlayer.start();
        mIvPlay.setSelected(true);
    }

    private void pauseMediaPlayer() {
        mMediaPlayer.pause();
        mIvPlay.setSelected(false);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finish();
    }

    // ========== Seekbar ==========
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek. The setProgress calls from updateSeekBar also arrive here with
        // fromUser false and are ignored.
        if (fromUser) {
            mMediaPlayer.seekTo(progress);
            mTvTimeNow.setText(millisToString(progress));
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mSurfaceCreated && mUrlReady && !mIsPaused) {
            mMediaPlayer.start();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Playback pauses for the drag and onStopTrackingTouch resumes it, but only if it was
        // playing, so a user-paused video stays paused.
        if (mSurfaceCreated && mUrlReady && !mIsPaused) {
            mMediaPlayer.pause();
        }
    }

    /**
     * Splits milliseconds into whole minutes and remaining seconds: 125000 ms gives 125 s, so 2
     * and 5.
     */
    private static String millisToString(int millis) {
        int totalSeconds = millis / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return String.format(Locale.getDefault(), "", minutes, seconds);
    }

    // ========== Performs ==========
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_play:
                // Clicks are ignored until the surface exists and the player is prepared, so
                // mIsPaused cannot change while nothing is playing.
                if (mSurfaceCreated && mUrlReady) {
                    mIsPaused = !mIsPaused;
                    if (mIsPaused) {
                        pauseMediaPlayer();
                    } else {
                        startMediaPlayer();
                    }
                }
                break;
            case R.id.iv_video_left_back:
                pop(true);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

}
