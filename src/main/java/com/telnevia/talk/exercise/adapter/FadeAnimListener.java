/*
 * Listens to each button's slide-and-fade animation. The button becomes visible as its animation
 * starts. When it ends, old-layout cards fade in their stats and new-layout cards show both
 * arrows.
 */
package com.telnevia.talk.exercise.adapter;

import android.view.View;
import android.view.animation.Animation;

import com.dashe.tallkk.R;
import com.telnevia.talk.exercise.adapter.MissionViews.MissionItem;

import app.frame.Closeables.ViewHelper;

class FadeAnimListener implements Animation.AnimationListener {

    final MissionItem item;
    final View view;

    FadeAnimListener(MissionItem item, View view) {
        this.item = item;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // This runs once for each of the two sliding buttons, so an old-layout card calls
        // fadeInStats twice per start animation.
        if (!item.newLayout)
            item.fadeInStats();
        else {
            ViewHelper.setVisibility(item.rootView, R.id.mIvArrow1, View.VISIBLE);
            ViewHelper.setVisibility(item.rootView, R.id.mIvArrow2, View.VISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
