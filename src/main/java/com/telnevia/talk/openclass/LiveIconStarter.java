/*
 * Runnable that starts the animation on the live icon of the row holder it is given; timetable
 * rows post it with a 50 ms delay below API 21.
 */
package com.telnevia.talk.openclass;

import com.telnevia.talk.util.AnimationHelper;

class LiveIconStarter implements Runnable {
    final BuyRecordFragment.ClassListAdapter.ClassItemHolder holder;

    LiveIconStarter(BuyRecordFragment.ClassListAdapter.ClassItemHolder classitemholder) {
        holder = classitemholder;
    }

    @Override
    public void run() {
        AnimationHelper.start(holder.liveIcon);
    }
}
