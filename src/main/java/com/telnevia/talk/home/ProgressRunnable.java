/*
 * Task that TargetFootHolder.refresh posts with a delay; it moves the holder's ring drawable to
 * ratio, passing 1000 along.
 */
package com.telnevia.talk.home;

class ProgressRunnable implements Runnable {

    final TargetFootHolder holder;
    final float ratio;

    ProgressRunnable(TargetFootHolder holder, float ratio) {
        this.holder = holder;
        this.ratio = ratio;
    }

    @Override
    public void run() {
        holder.progressDrawable.setProgress(ratio, 1000);
    }
}
