/*
 * Draws only the shadow of a rounded rectangle. onDraw clips away the inside of the shape and then
 * paints the path with a shadow layer, so only the glow around it shows. setRoundRectShadow
 * supplies the shape and the blur radius.
 */
package com.telnevia.talk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

public class RoundedShadowView extends View {
    private Paint paint;
    private Path path;

    public RoundedShadowView(Context context) {
        this(context, null);
    }

    public RoundedShadowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedShadowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setRoundRectShadow(RectF rect, int radius, int shadow) {
        // Adds to the existing path, so each call adds another rounded rectangle rather than
        // replacing the last.
        this.path.addRoundRect(rect, (float) radius, (float) radius, Path.Direction.CCW);
        // White shadow (-1 is 0xFFFFFFFF) with no offset, spread evenly on all sides.
        this.paint.setShadowLayer((float) shadow, 0.0f, 0.0f, -1);
    }

    private void init() {
        this.path = new Path();
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setColor(-1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.clipPath(this.path, Region.Op.DIFFERENCE);
        canvas.drawPath(this.path, this.paint);
    }
}
