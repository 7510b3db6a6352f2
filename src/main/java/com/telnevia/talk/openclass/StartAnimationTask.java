/*
 * A Runnable, delivered through the host's messages, that starts the live-header icon animation on
 * the given image view.
 */
package com.telnevia.talk.openclass;

import android.widget.ImageView;

import com.telnevia.talk.util.AnimationHelper;

class StartAnimationTask implements Runnable {

    final LiveTitleHeader owner;
    final ImageView icon;
    StartAnimationTask(LiveTitleHeader owner,ImageView icon) {
        this.owner = owner;
        this.icon = icon;
    }


    @Override
    public void run() {
        AnimationHelper.start(icon);
    }
}
