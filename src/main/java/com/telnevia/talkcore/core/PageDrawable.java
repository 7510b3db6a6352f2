/*
 * Draws a page bitmap, then has the shared CursorRenderer paint markers over the same bounds,
 * passing the page index so the renderer can tell which markers belong on this page.
 */
package com.telnevia.talkcore.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

public class PageDrawable extends BitmapDrawable {
	public int pageIndex;
	public CursorRenderer renderer;
	
	public PageDrawable(Bitmap bmp, int idx, CursorRenderer renderer) {
		super(bmp);
		this.pageIndex = idx;
		this.renderer = renderer;
	}
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		renderer.drawMarkers(canvas, getBounds(), pageIndex);
	}
}
