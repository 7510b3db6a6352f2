/*
 * Runs after the start text animation ends and removes the start panel from the layout with GONE.
 */
package com.telnevia.talk.exercise.adapter;

import android.view.View;

class HideStartTask implements Runnable {

    final StartAnimListener listener;

    HideStartTask(StartAnimListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.item.startLayout.setVisibility(View.GONE);
    }
}
