/*
 * Posted when a looping item is deactivated; it logs and switches to paused, which keeps playIndex
 * unchanged.
 */
package com.telnevia.talk.home;

class PlaybackInterruptedTask implements Runnable {
    final PlaybackCompleteListener owner;

    PlaybackInterruptedTask(PlaybackCompleteListener listener) {
        this.owner = listener;
    }

    @Override
    public void run() {
        owner.owner.log("录音播放一遍  被中断停止>>>> ");
        owner.owner.setPlayState(2);
    }
}
