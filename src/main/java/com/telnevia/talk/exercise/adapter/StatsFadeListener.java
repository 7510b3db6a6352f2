package com.telnevia.talk.exercise.adapter;

import android.view.animation.Animation;

import com.telnevia.talk.exercise.adapter.MissionViews.MissionItem;

/** When the card's stats have faded in, they let go of the shared fade. */
class StatsFadeListener implements Animation.AnimationListener {

    final MissionItem item;

    StatsFadeListener(MissionItem item) {
        this.item = item;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        item.coinText.clearAnimation();
        item.scoreText.clearAnimation();
        item.pkText.clearAnimation();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
