/*
 * Draws a ring-shaped progress arc that starts at twelve o'clock and runs clockwise. Its
 * sweep-gradient colour goes from startColor to endColor at the progress point, then back to
 * startColor. setProgress animates by running a Scroller over progress scaled to an int (×10000).
 * draw polls the scroller each frame and keeps invalidating until the scroll finishes. Setting
 * gradient to null makes the next draw rebuild the shader and stroke settings.
 */
package com.telnevia.talk.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.widget.Scroller;

import app.drawable.BasePaintDrawable;
import app.frame.Closeables;

public class RingProgressDrawable extends BasePaintDrawable implements Closeables {

	private float strokeRatio;
	private SweepGradient gradient;
	private int startColor ,  endColor;
	private Matrix matrix = new Matrix();
	public float progress = 0f;
	private Scroller scroller;
	public RingProgressDrawable(Context context , int startColor , int endColor , float strokeRatio){
		this.startColor = startColor;
		this.endColor = endColor;
		paint.setAntiAlias(true);
		this.scroller = new Scroller(context);
		this.strokeRatio = strokeRatio;
	}
	@Override
	public void draw(Canvas canvas) {
		float progress = this.progress;
		// While the scroller runs, the interpolated value is drawn instead of the field. The
		// gradient is cleared so its middle colour stop follows the animation.
		if( scroller.computeScrollOffset() ){
			gradient =null;
			progress = fromScaled(scroller.getCurrX());
			invalidateSelf();
		}
		if( gradient == null ){
			// The colour stops are 0, progress and 1. With progress 0.25, endColor is reached at a
			// quarter turn.
			gradient = new SweepGradient(bounds.centerX(), bounds.centerY(), new int[] {startColor,endColor,startColor  },new float[]{0f,progress,1.0f});
			matrix.reset();
			// Rotating by -90° moves the gradient's zero angle to the top, which lines it up with
			// drawArc starting at -90.
			matrix.preRotate(-90,bounds.centerX(),bounds.centerY());
			gradient.setLocalMatrix(matrix);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(bounds.width() * strokeRatio);
			paint.setShader(gradient);
		}
		// Insetting by half the stroke width keeps the round stroke inside the bounds. With width
		// 200 and ratio 0.1, the stroke is 20 and the inset is 10.
		float hinset = bounds.width() * strokeRatio / 2;
			bounds.inset(hinset, hinset);
			canvas.drawArc(bounds, -90, 360f * progress,false, paint);
			// Undoes the inset because the bounds rectangle is shared state.
			bounds.inset(-hinset, -hinset);
		
	}

	public static int toScaled(float progress) {
		// For example, 0.5 becomes 5000 and 0.12345 becomes 1234. Precision below 1/10000 is
		// dropped.
		return (int)(10000*progress);
	}

	public static float fromScaled(int scaledValue) {
		return (scaledValue*1.0f)/10000; 
	}
	/**设置当前进度*/
	public void setProgress(float progress , int duration) {
		if( this.progress != progress){
			// If an animation is running, it restarts from the position currently drawn, so
			// retargeting mid-animation does not jump.
			int oldScaledValue = scroller.computeScrollOffset() ? scroller.getCurrX() : toScaled(this.progress);
			scroller.forceFinished(true);
			scroller.abortAnimation();
			// With a duration of 0 no scroll starts, so the next draw shows the new progress
			// directly.
			if( duration != 0 )
			scroller.startScroll(oldScaledValue, 0, toScaled(progress) - oldScaledValue , 0, duration);
			this.progress = progress;
			gradient = null;
			invalidateSelf();
		}
	}

}
