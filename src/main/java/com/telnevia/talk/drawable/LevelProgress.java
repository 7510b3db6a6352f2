/*
 * Draws a round tank. A light ring fills the outer half of the padding band, and darker water
 * fills the inner circle from the bottom up to a height set by the drawable's level. The splash
 * animation sits on the water line. init sets the padding and anti-aliasing; before it runs,
 * padding is 0, so the ring has no width and there is no gap.
 */
package com.telnevia.talk.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.AnimationDrawable;

import app.drawable.BasePaintDrawable;

/**
 * A round tank whose water stands at the drawable's level (0..10000 of the inner height), inside
 * a ring getPadding() wide; the splash animation plays on the water's surface.
 */
public class LevelProgress extends BasePaintDrawable {
    private int padding;
    private AnimationDrawable splash;
    private final Path clip = new Path();

    public void init(Resources res) {
        // Six density-independent pixels, for example 18 px at density 3.
        padding = (int) (6 * res.getDisplayMetrics().density);
        paint.setAntiAlias(true);
    }

    public int getPadding() {
        return padding;
    }

    public void setAnimationDrawable(AnimationDrawable splash) {
        this.splash = splash;
        // Making this drawable the animation's callback routes the splash's frame invalidations
        // here, so the tank is redrawn as the splash moves.
        splash.setCallback(this);
        invalidateSelf();
    }

    @Override
    protected boolean onLevelChange(int level) {
        // Returning true tells Drawable that the new level changes what is drawn.
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        float cx = bounds.centerX(), cy = bounds.centerY();
        float outer = Math.min(bounds.width(), bounds.height()) / 2f;
        float inner = outer - padding;
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is padding/2 wide and centred at outer - padding/4, so it covers outer -
        // padding/2 to outer. This leaves a padding/2 gap before the water's circle at outer -
        // padding.
        paint.setStrokeWidth(padding / 2f);
        paint.setColor(Color.rgb(0x8f, 0xd0, 0xf0));
        canvas.drawCircle(cx, cy, outer - padding / 4f, paint);
        // Level 0 puts the surface at the circle's bottom (cy + inner) and level 10000 at its top
        // (cy - inner). For example, level 5000 with inner 50 gives cy, which is half full.
        float surface = cy + inner - 2 * inner * getLevel() / 10000f;
        canvas.save();
        clip.reset();
        clip.addCircle(cx, cy, inner, Path.Direction.CW);
        // Clipping to the inner circle turns a plain rectangle from the surface downwards into the
        // water's shape. Restoring afterwards drops the clip, so the splash can rise above the
        // circle.
        canvas.clipPath(clip);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(0x3a, 0xa8, 0xe0));
        canvas.drawRect(bounds.left, surface, bounds.right, bounds.bottom, paint);
        canvas.restore();
        if (splash != null) {
            int w = splash.getIntrinsicWidth(), h = splash.getIntrinsicHeight();
            splash.setBounds((int) cx - w / 2, (int) surface - h, (int) cx + w / 2, (int) surface);
            splash.draw(canvas);
        }
    }
}
