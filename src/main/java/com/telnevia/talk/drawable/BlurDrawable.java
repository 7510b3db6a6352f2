/*
 * Draws a bitmap scaled to fill the bounds with a centre crop, so the picture keeps its aspect
 * ratio and the overflowing sides are cut, then draws the overlay over the same bounds. Either
 * setter swaps its part and asks for a redraw.
 */
package com.telnevia.talk.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.drawable.BasePaintDrawable;

/** A blurred picture filling the bounds (cropped to keep its shape), under an overlay. */
public class BlurDrawable extends BasePaintDrawable {
    private Bitmap bitmap;
    private Drawable overlay;
    private final Rect src = new Rect();

    public void setOverlay(Drawable overlay) {
        this.overlay = overlay;
        invalidateSelf();
    }

    public void setBlurBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect dst = getBounds();
        if (bitmap != null && dst.width() > 0 && dst.height() > 0) {
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            // Compares aspect ratios by cross-multiplying. For example, a 400x200 bitmap in
            // 100x100 bounds gives 400*100 > 200*100, so cw = 200 and src spans x 100..300, which
            // is the centre square.
            if (w * dst.height() > h * dst.width()) {
                int cw = h * dst.width() / dst.height();
                src.set((w - cw) / 2, 0, (w + cw) / 2, h);
            } else {
                int ch = w * dst.height() / dst.width();
                src.set(0, (h - ch) / 2, w, (h + ch) / 2);
            }
            canvas.drawBitmap(bitmap, src, dst, paint);
        }
        if (overlay != null) {
            overlay.setBounds(dst);
            overlay.draw(canvas);
        }
    }
}
