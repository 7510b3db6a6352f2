/*
 * Advances sequential playback by one sentence after a segment finishes; PlaybackCompleteListener
 * posts it to run later on the view's queue.
 */
package com.telnevia.talk.home;

class PlayNextSegmentTask implements Runnable {
    final PlaybackCompleteListener owner;

    PlayNextSegmentTask(PlaybackCompleteListener listener) {
        this.owner = listener;
    }

    @Override
    public void run() {
        // 1: 正在循环播放
        if (owner.owner.playState == 1) {
            // The state is rechecked at run time because it may have changed after posting. With 3
            // sentences, index 2 becomes 3, so playback stops, and the idle state resets the index
            // to 0.
            owner.owner.playIndex++;
            if (owner.owner.playIndex >= owner.owner.exerciseManager.getSentenceCount()) {
                owner.owner.log("录音播放一遍  播完停止>>>> ");
                owner.owner.setPlayState(0);
            } else {
                owner.owner.log("播放第" + owner.owner.playIndex + "段录音  >>>> ");
                owner.owner.playSegment(owner.owner.playIndex);
            }
        }
    }
}
