/*
 * Draws a white rounded card inset from the bounds. It then paints the card's top band in the
 * given colour, with only the band's top corners rounded, so the band meets the white body with a
 * straight edge.
 */
package com.telnevia.talk.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;

import app.drawable.BasePaintDrawable;

/**
 * A white card with rounded corners inset from the bounds, whose top band (bandHeight) is filled
 * with the given colour.
 */
public class RoundedBorderDrawable extends BasePaintDrawable {
    private final int inset;
    private final float radius, bandHeight;
    private final int color;
    private final Path path = new Path();
    private final RectF card = new RectF();

    public RoundedBorderDrawable(int inset, float radius, float bandHeight, int color) {
        this.inset = inset;
        this.radius = radius;
        this.bandHeight = bandHeight;
        this.color = color;
        paint.setAntiAlias(true);
    }

    @Override
    public void draw(Canvas canvas) {
        card.set(bounds);
        card.inset(inset, inset);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(card, radius, radius, paint);
        path.reset();
        // The radii array lists x,y pairs for top-left, top-right, bottom-right and bottom-left,
        // so only the top two corners are rounded. The band stops at the card's bottom when
        // bandHeight is taller than the card.
        path.addRoundRect(new RectF(card.left, card.top, card.right, Math.min(card.bottom, card.top + bandHeight)),
                new float[] { radius, radius, radius, radius, 0, 0, 0, 0 }, Path.Direction.CW);
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }
}
