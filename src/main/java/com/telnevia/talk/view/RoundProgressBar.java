/*
 * Draws a ring-shaped progress indicator: a full circle outline, an arc in a second color covering
 * progress/max from the top going clockwise, and an optional centred percentage. Colors, text
 * size, ring width, text visibility and style come from styled attributes, and the setters only
 * take effect on the next draw. animateProgress stores the target progress in the superclass at
 * once and primes a Scroller, and onDraw draws the Scroller's position while it runs, so the arc
 * sweeps from the old value to the new one.
 */
package com.telnevia.talk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.Scroller;

import com.dashe.tallkk.R;

public class RoundProgressBar extends ProgressBar {

	public static final int STYLE_STROKE = 0;
	public static final int STYLE_FILL = 1;

	private Paint paint;
	private int circleColor;
	private int circleProgressColor;
	private int textColor;
	private float textSize;
	private float roundWidth;
	private boolean showText;
	private int style;
	private Scroller scroller;

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new Scroller(context);

		paint = new Paint();

		TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);

		// Each attribute is read by its position in the RoundProgressBar styleable array, and the
		// second argument is used when the layout does not set it.
		circleColor = mTypedArray.getColor(2, 0xFFFF0000);
		circleProgressColor = mTypedArray.getColor(3, 0xFF00FF00);
		textColor = mTypedArray.getColor(5, 0xFF00FF00);
		textSize = mTypedArray.getDimension(6, 15);
		roundWidth = mTypedArray.getDimension(4, 5);
		showText = mTypedArray.getBoolean(8, true);
		style = mTypedArray.getInt(9, 0);

		mTypedArray.recycle();
	}

	/**
	 * Like the other setters, this only stores the color, because nothing here invalidates the
	 * view.
	 */
	public void setRoundProgressColor(int color) {
		circleProgressColor = color;
	}

	@Override
	public synchronized void setProgress(int progress) {
		// Plain progress updates go through the animation path with zero duration, so they jump
		// straight to the value.
		animateProgress(progress, 0);
	}

	/**
	 * a gradual increase in progress
	 * 
	 * @param progress
	 *            The progress you want to show
	 * @param duration
	 *            The increasing travel time , if 0 will progress without
	 *            progress gradual increase
	 */
	public synchronized void animateProgress(int progress, int duration) {
		int unscaledProgress = progress;
		int currentProgress = getProgress();

		if (currentProgress == unscaledProgress) {
			return;
		}
		// The field is assigned only after super returns, so a setProgress call made from the
		// superclass constructor arrives here with it null and only stores the value.
		if (scroller != null) {
			scroller.startScroll(currentProgress, 0, unscaledProgress - currentProgress, 0, duration);
			// With zero duration the scroll ends at once, so computeScrollOffset in onDraw returns
			// false and the stored progress is drawn directly.
			if (duration == 0) {
				scroller.forceFinished(true);
				scroller.abortAnimation();
			}
		}
		// The target is stored immediately, so getProgress returns the final value even while the
		// arc is still animating.
		super.setProgress(unscaledProgress);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int progress;
		// While the scroll runs, its interpolated value is drawn and another invalidate is posted
		// so the next frame advances it; for example, going from 0 to 80 over 400 ms gives about
		// 40 halfway through.
		if (scroller != null && scroller.computeScrollOffset()) {
			progress = scroller.getCurrX();
			postInvalidate();
		} else {
			progress = getProgress();
		}
		int max = getMax();
		// This guards the divisions below against a zero max.
		if (max == 0) {
			max = 1;
		}
		// The width gives the centre for both axes, so the ring fits only when the view is at
		// least as tall as it is wide.
		int centre = getWidth() / 2; // get mid-point
		// Insetting by half the stroke keeps the outline inside the view: a width of 100 and a
		// roundWidth of 5 give a centre of 50 and a radius of (int) 47.5 = 47.
		int radius = (int) (centre - roundWidth / 2); // radius of the inscribed
														// circle

		/**
		 * Draw a circle
		 */
		paint.setColor(circleColor); // set color of circle
		paint.setStyle(Paint.Style.STROKE); // no fill
		paint.setStrokeWidth(roundWidth); // set width of the circle outline
		paint.setAntiAlias(true); // antialiasing
		canvas.drawCircle(centre, centre, radius, paint); // Draw a circle

		/**
		 * Draw the percentage text
		 */
		paint.setStrokeWidth(0);
		paint.setColor(textColor);
		paint.setTextSize(textSize);
		paint.setTypeface(Typeface.DEFAULT_BOLD); // Set Font

		// The float division is truncated, so a progress of 30 with a max of 120 gives 25.
		int percent = (int) (((float) progress / (float) max) * 100); // percent
		float textWidth = paint.measureText(percent + "%"); // Measured width of
															// the text

		if (showText && percent != 0 && style == STYLE_STROKE) {
			// Adding half the text size to the baseline roughly centres the glyphs vertically.
			canvas.drawText(percent + "%", centre - textWidth / 2, centre + textSize / 2, paint); // Draw
																									// the
																									// text
																									// in
																									// the
																									// middle
		}

		/**
		 * Draw an arc
		 */
		paint.setStrokeWidth(roundWidth); // set width of the arc
		paint.setColor(circleProgressColor); // set the color of arc
		RectF oval = new RectF(centre - radius, centre - radius, centre + radius, centre + radius); // bounds
																									// of
																									// the
																									// arc
		paint.setStrokeCap(Paint.Cap.ROUND);
		switch (style) {
		case STYLE_STROKE:
			paint.setStyle(Paint.Style.STROKE);
			// Integer math gives the sweep: a progress of 30 with a max of 120 sweeps 360*30/120 =
			// 90 degrees, starting at -90, which is the top.
			canvas.drawArc(oval, -90, 360 * progress / max, false, paint); // draw
																			// the
																			// arc
			break;
		case STYLE_FILL:
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			// With useCenter set to true the arc becomes a wedge joined to the centre, and zero
			// progress draws nothing.
			if (progress != 0)
				canvas.drawArc(oval, -90, 360 * progress / max, true, paint); // draw
																				// the
																				// arc
			break;
		}

	}

	public int getCricleColor() {
		return circleColor;
	}

	public void setCricleColor(int cricleColor) {
		this.circleColor = cricleColor;
	}

	public int getCricleProgressColor() {
		return circleProgressColor;
	}

	public void setCricleProgressColor(int cricleProgressColor) {
		this.circleProgressColor = cricleProgressColor;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public float getRoundWidth() {
		return roundWidth;
	}

	public void setRoundWidth(float roundWidth) {
		this.roundWidth = roundWidth;
	}

}
