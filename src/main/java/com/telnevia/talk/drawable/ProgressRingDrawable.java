/*
 * Draws a progress ring: a full background circle, an arc in another colour running clockwise from
 * the top over a fraction of the ring, a marker at the top and a marker at the arc's end.
 * animateTo either jumps to the new fraction or starts a Scroller from the previous target to the
 * new one. While the scroller runs, draw shows its position and invalidates itself, so the arc
 * advances each frame.
 */
package com.telnevia.talk.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.widget.Scroller;

import app.drawable.BasePaintDrawable;

/**
 * A ring with an arc from 12 o'clock over the given share of it, a point marking the start and
 * one riding the arc's end; animateTo moves the arc.
 */
public class ProgressRingDrawable extends BasePaintDrawable {
    private final int ringColor, arcColor;
    private final Drawable startPoint, endPoint;
    private final Scroller scroller;
    private float fraction;

    public ProgressRingDrawable(Context context, int ringColor, int arcColor, int startPointRes, int endPointRes) {
        this.ringColor = ringColor;
        this.arcColor = arcColor;
        startPoint = context.getResources().getDrawable(startPointRes);
        endPoint = context.getResources().getDrawable(endPointRes);
        scroller = new Scroller(context);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Moves the arc to fraction (0..1) of the ring in durationMs (0: at once). */
    public void animateTo(float fraction, int durationMs) {
        // Stopping the running animation first means a new call starts from the last target
        // fraction, not from the value shown mid-animation.
        scroller.forceFinished(true);
        if (durationMs > 0) {
            // The Scroller works on ints, so fractions pass through RingProgressDrawable's scaled
            // integer form, and draw converts them back.
            int from = RingProgressDrawable.toScaled(this.fraction);
            scroller.startScroll(from, 0, RingProgressDrawable.toScaled(fraction) - from, 0, durationMs);
        }
        // The target is stored at once; draw uses it whenever no scroll is running.
        this.fraction = fraction;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        float shown = fraction;
        if (scroller.computeScrollOffset()) {
            shown = RingProgressDrawable.fromScaled(scroller.getCurrX());
            invalidateSelf();
        }
        // Sizes come from the start marker's width, at least 1 px. The stroke is half of it, and
        // the radius is pulled in by half of it so markers centred on the ring stay inside the
        // bounds. For example, 100x100 bounds with a 20 px marker give stroke 10 and radius 40.
        int point = Math.max(startPoint.getIntrinsicWidth(), 1);
        float stroke = point / 2f;
        float radius = Math.min(bounds.width(), bounds.height()) / 2f - point / 2f;
        float cx = bounds.centerX(), cy = bounds.centerY();
        paint.setStrokeWidth(stroke);
        paint.setColor(ringColor);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(arcColor);
        // Canvas angles grow clockwise from 3 o'clock, so -90 starts the sweep at 12 o'clock.
        canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, -90, 360 * shown, false, paint);
        drawPoint(canvas, startPoint, cx, cy - radius);
        // The end marker sits on the same circle at the sweep's end. For example, shown 0.25 gives
        // 0°, which places it at (cx + radius, cy), the 3 o'clock point.
        double angle = Math.toRadians(360 * shown - 90);
        drawPoint(canvas, endPoint, cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)));
    }

    private static void drawPoint(Canvas canvas, Drawable d, float x, float y) {
        // Centres the drawable on (x, y) at its intrinsic size.
        int hw = d.getIntrinsicWidth() / 2, hh = d.getIntrinsicHeight() / 2;
        d.setBounds((int) x - hw, (int) y - hh, (int) x + hw, (int) y + hh);
        d.draw(canvas);
    }
}
