/*
 * Shows the current time as "kk:mm" text, refreshed once per second by ClockTicker while the view
 * is attached. The fields detached, calendar, format, handler and ticker are package-private so
 * that ClockTicker can read them.
 */
package com.telnevia.talk.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Calendar;

public class ClockTextView extends TextView {
    private static final String TIME_FORMAT = "kk:mm";
    Calendar calendar;
    boolean detached = false;
    String format;
    Handler handler;
    Runnable ticker;

    public ClockTextView(Context context) {
        super(context);
        initClock(context);
    }

    public ClockTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClock(context);
    }

    private void initClock(Context context) {
        if (this.calendar == null) {
            this.calendar = Calendar.getInstance();
        }
        setDefaultFormat();
    }

    @Override
    protected void onAttachedToWindow() {
        // Cleared before the first tick, so that ClockTicker's check lets it run and reschedule
        // itself.
        this.detached = false;
        super.onAttachedToWindow();
        // Created on attach, so ticks are posted to the looper of the thread that attaches the
        // view.
        this.handler = new Handler();
        this.ticker = new ClockTicker(this);
        this.ticker.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the loop: the next tick sees the flag and does not post another one.
        this.detached = true;
    }

    private void setDefaultFormat() {
        this.format = TIME_FORMAT;
    }
}
