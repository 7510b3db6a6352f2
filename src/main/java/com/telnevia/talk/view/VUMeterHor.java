/*
 * Shows a level indicator made of up to three nested half-arcs opening to the right, and the
 * current value picks how many are drawn. setValue stores a number and redraws. ValueCycler,
 * started by startCycling, feeds the fixed values 41, 50 and 100 in turn every 500 ms through the
 * view's message queue until stopCycling removes it.
 */
package com.telnevia.talk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dashe.tallkk.R;
import com.talk51.afast.log.Logger;
import com.talk51.afast.utils.DimensionPixelUtil;

/**
 * 输入音量指示器，按数值绘制一到三条弧线
 * 
 */
public class VUMeterHor extends View {
	private static final String TAG = VUMeterHor.class.getSimpleName();
	Paint grayPaint;
	Paint arcPaint;
	private double value;
	private RectF arcRectOne;
	private RectF arcRectTwo;
	private RectF arcRectThree;
	public ValueCycler cycleTask;
	private int originX;
	private Context context;

	public VUMeterHor(Context context) {
		super(context);
		init(context);
	}

	public VUMeterHor(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	void init(Context context) {
		this.setBackgroundResource(android.R.color.transparent);
		this.context = context;
		grayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		grayPaint.setColor(Color.GRAY);
		grayPaint.setStyle(Paint.Style.STROKE);
		grayPaint.setStrokeWidth(DimensionPixelUtil.dip2px(this.context, 2));
		grayPaint.setAntiAlias(true);

		arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setColor(getResources().getColor(R.color.bg_ty_yellow_deep));
		arcPaint.setStrokeWidth(DimensionPixelUtil.dip2px(this.context, 2));
		arcPaint.setAntiAlias(true);

		originX = 0;
		// Each rectangle is larger and further right than the one before it, so the half-arcs form
		// widening curves; the sizes are dp values converted to pixels.
		arcRectOne = new RectF((float) originX, (float) DimensionPixelUtil.dip2px(this.context, 10), (float) (originX + DimensionPixelUtil.dip2px(
				this.context, 3)), (float) DimensionPixelUtil.dip2px(this.context, 16));
		arcRectTwo = new RectF((float) (originX + DimensionPixelUtil.dip2px(this.context, 3)), (float) DimensionPixelUtil.dip2px(
				this.context, 7), (float) (originX + DimensionPixelUtil.dip2px(this.context, 8)), (float) DimensionPixelUtil.dip2px(this.context,
				20));
		arcRectThree = new RectF((float) (originX + DimensionPixelUtil.dip2px(this.context, 4)), (float) DimensionPixelUtil.dip2px(this.context,
				3), (float) (originX + DimensionPixelUtil.dip2px(this.context, 13)), (float) DimensionPixelUtil.dip2px(this.context, 23));
		// The value starts at 100, so all three arcs show before any value arrives.
		value = 100;

	}

	public void setArcColorId(int colorId) {
		arcPaint.setColor(getResources().getColor(colorId));
		invalidate();
	}

	/**
	 * 周期性切换数值的任务
	 * 
	 */
	public class ValueCycler implements Runnable {
		int step = 1;

		@Override
		public void run() {
			// The step wraps back to the first value after the third, giving the repeating order
			// 41, 50, 100.
			if (step > 3) {
				step = 1;
			}
			if (step == 1) {
				setValue(41);
			} else if (step == 2) {
				setValue(50);
			} else if (step == 3) {
				setValue(100);
			}
			step++;
			// The task reposts itself on the view, so the cycle continues until the callback is
			// removed.
			postDelayed(cycleTask, 500);
		}
	}

	public void setValue(double value) {
		this.value = value;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The bounds are exclusive: 60 < value < 300 gives three arcs, 45 to 60 gives two and 40
		// to 45 gives one. Exactly 45 or 60, anything at or below 40 and anything at or above 300
		// draw nothing, while the cycler's 41, 50 and 100 give one, two and three arcs.
		if (value < 300 && value > 60) {
			Logger.i(TAG, "画三弧线 >>>");
			// Each arc starts at 270 degrees, the top, and sweeps 180 degrees clockwise, tracing
			// the right half of its oval.
			canvas.drawArc(arcRectOne, 270, 180, false, arcPaint);
			canvas.drawArc(arcRectTwo, 270, 180, false, arcPaint);
			canvas.drawArc(arcRectThree, 270, 180, false, arcPaint);
		} else if (value < 60 && value > 45) {
			Logger.i(TAG, "画二弧线 >>>");
			canvas.drawArc(arcRectOne, 270, 180, false, arcPaint);
			canvas.drawArc(arcRectTwo, 270, 180, false, arcPaint);
		} else if (value < 45 && value > 40) {
			Logger.i(TAG, "画一弧线 >>>");
			canvas.drawArc(arcRectOne, 270, 180, false, arcPaint);
		}
	}

	private void drawGrayArcs(Canvas canvas) {
		canvas.drawArc(arcRectOne, 270, 180, false, grayPaint);
		canvas.drawArc(arcRectTwo, 270, 180, false, grayPaint);
		canvas.drawArc(arcRectThree, 270, 180, false, grayPaint);
	}

	/**
	 * 开始周期性更新值
	 */
	public void startCycling() {
		// Removing the previous task first keeps two self-reposting chains from running at once;
		// the first step comes after 1000 ms.
		removeCallbacks(cycleTask);
		cycleTask = new ValueCycler();
		postDelayed(cycleTask, 1000);
	}

	/**
	 * 停止周期性更新值
	 */
	public void stopCycling() {
		removeCallbacks(cycleTask);
	}
}
