/*
 * Listens to the start text's shrink animation, which drives the change from the start panel to
 * the buttons.
 */
package com.telnevia.talk.exercise.adapter;

import android.view.View;
import android.view.animation.Animation;

import com.telnevia.talk.exercise.adapter.MissionViews.MissionItem;

class StartAnimListener implements Animation.AnimationListener {

    final MissionItem item;

    StartAnimListener(MissionItem item) {
        this.item = item;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // The icons become visible as the animation starts. 50 ms later ShowButtonsTask starts
        // growing the buttons, so the two stages overlap.
        item.startLeftIcon.setVisibility(View.VISIBLE);
        item.startRightIcon.setVisibility(View.VISIBLE);
        // Scroll in two buttons
        item.startLayout.postDelayed(new ShowButtonsTask(this), 50);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Hide start
        item.startLayout.post(new HideStartTask(this));
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
