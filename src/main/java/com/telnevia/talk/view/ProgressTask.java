/*
 * Polls DownloadController for one task key's percent on the main thread and hands it to
 * updateProgress, reposting itself while the value is between 0 and 99. start stores the key and
 * runs at once. A negative percent resets, while 100 or more removes the download entry and calls
 * onFinished. cancel stops polling and, when asked, removes the download too. ProgressBarTask is
 * the concrete form that writes the percent into a ProgressBar.
 */
package com.telnevia.talk.view;

import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import app.download.DownloadController;

public abstract class ProgressTask implements Runnable {
    /**
     * Shared by every task; removeCallbacks(this) drops only this instance's runs, so each task
     * keeps at most one queued.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    public String taskKey = null;

    public static class ProgressBarTask extends ProgressTask {
        protected ProgressBar progressBar;

        public ProgressBarTask attachProgressBar(String taskKey, ProgressBar progressBar) {
            super.start(taskKey);
            this.progressBar = progressBar;
            return this;
        }

        @Override
        protected boolean updateProgress(int percent) {
            // Returns false, and leaves the bar alone, when no bar is attached or the value is
            // unchanged.
            if (this.progressBar == null || this.progressBar.getProgress() == percent) {
                return false;
            }
            this.progressBar.setProgress(percent);
            return true;
        }
    }

    protected abstract boolean updateProgress(int i);

    protected void postUpdate(int delayTime) {
        // A negative delay only cancels; zero posts at once; any positive value posts after 500
        // ms, so run's call with 100 polls every 500 ms.
        mainHandler.removeCallbacks(this);
        if (delayTime >= 0) {
            if (delayTime > 0) {
                mainHandler.postDelayed(this, 500);
            } else {
                mainHandler.post(this);
            }
        }
    }

    public void start(String taskKey) {
        this.taskKey = taskKey;
        postUpdate(0);
    }

    public void cancel(boolean cancel) {
        if (this.taskKey != null) {
            if (cancel) {
                DownloadController.remove(this.taskKey);
            }
            this.taskKey = null;
            postUpdate(-1);
        }
    }

    @Override
    public void run() {
        if (this.taskKey != null) {
            int percent = DownloadController.getProgress(this.taskKey);
            onProgress(percent);
            if (percent > -1 && percent < 100) {
                postUpdate(100);
            }
        }
    }

    protected void onProgress(int percent) {
        if (percent < 0) {
            onReset();
            // Clearing the key turns any queued run into a no-op.
            this.taskKey = null;
            return;
        }
        updateProgress(percent);
        if (percent >= 100) {
            if (this.taskKey != null) {
                // Removed before onFinished, so a subclass's onFinished sees taskKey as null.
                DownloadController.remove(this.taskKey);
                this.taskKey = null;
            }
            onFinished();
        }
    }

    protected void onFinished() {
    }

    protected void onReset() {
        updateProgress(0);
    }
}
