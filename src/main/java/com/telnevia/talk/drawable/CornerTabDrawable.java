/*
 * Fills a right triangle whose long edge runs from the top-right corner to the bottom-left corner,
 * with the top-left corner rounded by an arc of the given radius. The path is rebuilt each time
 * the bounds change, and draw only fills it with the inherited paint.
 */
package com.telnevia.talk.drawable;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;

import app.drawable.BasePaintDrawable;

/**
 * 填充区域左上半部分、左上角为圆角的三角形背景
 *
 */
public class CornerTabDrawable  extends BasePaintDrawable {

	
	private float radius = 10.0f;
	private Path path = new Path();
	public CornerTabDrawable(int color , float radius) {
		paint.setColor(color);
		this.radius = radius ;
	}
	
	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		path.reset();
		// The inherited bounds rectangle is reused as the arc's oval, a square of side 2 × radius
		// at the top-left corner. For example, bounds starting at (0,0) with radius 10 give the
		// oval (0,0,20,20).
		this.bounds.set(bounds.left ,bounds.top, bounds.left + radius + radius, bounds.top + radius + radius);
		path.moveTo(bounds.right, bounds.top);
		path.lineTo(bounds.left, bounds.bottom);
		// The straight left edge up to the arc is added only when the height exceeds the radius.
		if( bounds.height() > radius )
		path.lineTo(bounds.left, bounds.bottom - radius);
		// The arc starts at 180° and sweeps 90°. With the oval (0,0,20,20) it runs from (0,10) to
		// (10,0). arcTo first draws a line to the arc start if the pen is elsewhere.
		path.arcTo(this.bounds, 180, 90);
		if(bounds.width() > radius )
		path.lineTo(bounds.right, bounds.top);
		path.close();
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawPath(path, paint);
	}

	
}
