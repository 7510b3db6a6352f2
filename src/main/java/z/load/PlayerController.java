package z.load;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Plays one track at a time over MediaPlayer and reports it to its listener under the track's id:
 * MODE_PAUSED while preparing, MODE_SHOW_LOADING while playing, MODE_HIDE when paused, MODE_ABORT
 * at the end, MODE_CANCEL on an error and MODE_LOAD when stopped; progress (position, the part
 * of the track downloaded and the duration, in ms) every 250 ms while playing.
 */
public class PlayerController implements LoadConstants, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, Runnable {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Listener listener;
    private String id;
    private int fraction = FRACTION_ONE;
    private boolean prepared;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Starts the file or url; fraction (of FRACTION_ONE) is the part of it downloaded so far.
     * Gives false when it cannot be opened.
     */
    public boolean play(String path, String id, int fraction) {
        stop(true);
        this.id = id;
        this.fraction = fraction;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (Exception e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return false;
        }
        report(MODE_PAUSED);
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        report(MODE_SHOW_LOADING);
        run();
    }

    @Override
    public void run() {
        handler.removeCallbacks(this);
        if (player != null && prepared && listener != null) {
            int duration = player.getDuration();
            listener.onProgress(id, player.getCurrentPosition(), Fractions.scaleToFraction(fraction, duration), duration);
        }
        if (isPlaying() && player.isPlaying()) {
            handler.postDelayed(this, 250);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        run();
        stop(false);
        report(MODE_ABORT);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop(false);
        report(MODE_CANCEL);
        return true;
    }

    public void pause() {
        if (prepared && player.isPlaying()) {
            player.pause();
            report(MODE_HIDE);
        }
    }

    public void resume() {
        if (prepared && !player.isPlaying()) {
            player.start();
            report(MODE_SHOW_LOADING);
            run();
        }
    }

    /**
     * Ends the track and frees the player; notify reports MODE_LOAD.
     */
    public void stop(boolean notify) {
        handler.removeCallbacks(this);
        if (player != null) {
            player.release();
            player = null;
            prepared = false;
            if (notify) {
                report(MODE_LOAD);
            }
        }
    }

    /**
     * A track is loaded, playing or paused.
     */
    public boolean isPlaying() {
        return player != null;
    }

    /**
     * The track is still being prepared.
     */
    public boolean isBusy() {
        return player != null && !prepared;
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public void setFraction(int fraction) {
        this.fraction = fraction;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    /**
     * The download being played is complete: its file moves to dest, which the player keeps
     * reading through its open file.
     */
    public void finishDownload(File downloaded, File dest, int fraction) {
        downloaded.renameTo(dest);
        this.fraction = fraction;
    }

    private void report(int status) {
        if (listener != null) {
            listener.onStatus(id, status);
        }
    }
}
