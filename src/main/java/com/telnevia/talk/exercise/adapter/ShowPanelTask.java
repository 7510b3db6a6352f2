/*
 * Runs 250 ms after the stats start fading in and settles the card on its operation panel through
 * showPanel.
 */
package com.telnevia.talk.exercise.adapter;

import com.telnevia.talk.exercise.adapter.MissionViews.MissionItem;

class ShowPanelTask implements Runnable {

    final MissionItem item;

    ShowPanelTask(final MissionItem item) {
        this.item = item;
    }

    @Override
    public void run() {
        item.showPanel(MissionItem.AVAILABLE);
    }
}
