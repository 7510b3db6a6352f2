package com.telnevia.talk.view;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ProgressBar;

/**
 * Moves a ProgressBar from 0 to its max over a clip's duration while the clip plays. The bar can
 * be swapped (attach/detach) while the time keeps running, as list rows are recycled.
 */
public class ProgressAnimator implements Runnable {
    private static final int TICK_MS = 50;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ProgressBar progressBar;
    private long startTime;
    private int duration;
    private boolean running;

    /** Starts from 0 on the bar over durationMs. */
    public void start(ProgressBar bar, int durationMs) {
        handler.removeCallbacks(this);
        progressBar = bar;
        duration = Math.max(durationMs, 1);
        startTime = SystemClock.uptimeMillis();
        running = true;
        run();
    }

    /** Stops moving and leaves the bar where it is. */
    public void pause() {
        running = false;
        handler.removeCallbacks(this);
    }

    /** Stops moving and empties the bar. */
    public void stop() {
        pause();
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
    }

    /** Shows the running progress on another bar from now on. */
    public void attach(ProgressBar bar) {
        progressBar = bar;
        if (running) {
            run();
        }
    }

    /** Lets go of the bar; the time keeps running. */
    public void detach() {
        progressBar = null;
    }

    @Override
    public void run() {
        if (!running) {
            return;
        }
        long elapsed = SystemClock.uptimeMillis() - startTime;
        if (progressBar != null) {
            progressBar.setProgress((int) (progressBar.getMax() * Math.min(elapsed, duration) / duration));
        }
        handler.removeCallbacks(this);
        if (elapsed < duration) {
            handler.postDelayed(this, TICK_MS);
        } else {
            running = false;
        }
    }
}
