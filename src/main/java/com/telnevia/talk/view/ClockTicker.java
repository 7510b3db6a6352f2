/*
 * Runnable that writes ClockTextView's current time and reposts itself until the view is detached.
 */
package com.telnevia.talk.view;

import android.os.SystemClock;
import android.text.format.DateFormat;

class ClockTicker implements Runnable {
    final ClockTextView clock;

    ClockTicker(ClockTextView clockTextView) {
        this.clock = clockTextView;
    }

    @Override
    public void run() {
        if (!this.clock.detached) {
            this.clock.calendar.setTimeInMillis(System.currentTimeMillis());
            this.clock.setText(DateFormat.format(this.clock.format, this.clock.calendar));
            this.clock.invalidate();
            long now = SystemClock.uptimeMillis();
            // Aims at the next whole second of uptime: now = 12345 gives 12345 + (1000 - 345) =
            // 13000.
            this.clock.handler.postAtTime(this.clock.ticker, now + (1000 - (now % 1000)));
        }
    }
}
