/*
 * Advances the start animation when the primary button begins growing: it posts a SlideButtonsTask
 * 10 ms later, so the secondary and tertiary buttons slide in while the primary is still scaling.
 */
package com.telnevia.talk.exercise.adapter;

import android.view.animation.Animation;

import com.telnevia.talk.exercise.adapter.MissionViews.MissionItem;

class ButtonsAnimListener implements Animation.AnimationListener {

    final MissionItem item;

    ButtonsAnimListener(MissionItem item) {
        this.item = item;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        item.primaryButton.postDelayed(new SlideButtonsTask(this), 10);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
