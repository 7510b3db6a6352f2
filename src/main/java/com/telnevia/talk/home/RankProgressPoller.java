/*
 * Polls the fragment's pending download every 500 ms on the progress view's queue and shows its
 * progress there; at 100 it clears the download and starts the next mission.
 */
package com.telnevia.talk.home;

import app.download.DownloadController;
import com.talk51.afast.log.Logger;

/**
 * Polls the pending download every 500 ms and starts the next mission
 * once it has completed.
 */
class RankProgressPoller implements Runnable {

    final PassedFragment owner;

    RankProgressPoller(PassedFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // A null path ends the loop, so clearing it stops further polling.
        if (owner.pendingDownloadPath == null) {
            return;
        }
        int progress = DownloadController.getProgress(owner.pendingDownloadPath);
        // Negative progress means failure: polling stops and the bar resets to 0.
        if (progress < 0) {
            Logger.i(PassedFragment.TAG, "下载失败");
            owner.showToast("下载失败");
            owner.progressNext.setProgress(0);
        } else {
            owner.progressNext.setProgress(progress);
            if (progress < 100) {
                owner.progressNext.postDelayed(this, 500L);
            } else {
                DownloadController.remove(owner.pendingDownloadPath);
                owner.pendingDownloadPath = null;
                owner.startNextMission();
            }
        }
    }
}
