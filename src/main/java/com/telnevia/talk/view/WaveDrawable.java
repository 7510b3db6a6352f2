/*
 * Drawable of twelve vertical bars whose heights show recent volume levels. pushLevel shifts the
 * levels left and appends at the right, and prependLevel shifts them right and inserts at the
 * left. Both quantize the level first, and both drop calls that the ClickGuard throttle flags as
 * too fast.
 */
package com.telnevia.talk.view;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.drawable.BasePaintDrawable;
import app.frame.ClickGuard;

/**
 * 声音的图标
 */
public class WaveDrawable extends BasePaintDrawable {

	/**
	 * Every bar starts at 45, the lowest quantized level.
	 */
	private int[] levels = new int[]{45,45,45,45,45,45,45,45,45,45,45,45};
	//限制更新的频率
	private ClickGuard throttle = new ClickGuard();
	private int barColor = 0xffff7000;
	private int cursor;
	public int totalWidth = 0;

	public WaveDrawable() {
		initPaint();
	}
	
	private void initPaint() {
		throttle.setInterval(100);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(barColor);
		paint.setStrokeWidth(0.5f);
		paint.setStrokeCap(Paint.Cap.ROUND);
		cursor = 0;
		// Twelve bars, each 5 wide on a pitch of 10, minus the trailing gap: 12*10-5 = 115.
		totalWidth =  levels.length*10-5;
	}
	
	public void reset(){
		// Unlike the push methods, reset is not throttled.
		levels = new int[]{45,45,45,45,45,45,45,45,45,45,45,45};
		invalidateDrawable(this);
	}
	
	public void pushLevel(int level) {
		if (throttle.isFastClick())
			return;
		
		level = quantizeLevel(level);
		int[] newLevels = new int[levels.length];
		for (int i = 0; i < newLevels.length - 1; ++i) {
			newLevels[i] = levels[i + 1];
		}
		newLevels[newLevels.length - 1] = level;
		levels = newLevels;
		invalidateDrawable(this);	
	}
	
	public void prependLevel(int level) {
		if (throttle.isFastClick())
			return;
		level = quantizeLevel(level);
		int[] newLevels = new int[levels.length];
		for (int i = newLevels.length - 1; i > 0; --i)
			newLevels[i] = levels[i - 1];
		newLevels[0] = level;
		levels = newLevels;
		invalidateDrawable(this);
	}
	
	public int quantizeLevel(int level) {
		// Maps any level to one of six steps from 45 to 55; for example, 62 becomes 53.
		if (level < 45) {
			level = 45;
		} else if (level < 50) {
			level = 47;
		} else if (level < 55) {
			level = 49;
		} else if (level < 60) {
			level = 51;
		} else if (level < 65) {
			level = 53;
		} else if (level >= 65) {
			level = 55;
		}
		return level;
	}
	
	@Override
	public void draw(Canvas canvas) {
		int halfHeight = (int) bounds.height() / 2;
		for (int i = 0; i < levels.length; ++i) {
			// The half-height is the level minus 43, so 45 gives 2 and 55 gives 12; each bar is
			// drawn around the vertical middle of the bounds.
			int level = levels[i] - 43; 
			canvas.drawRect(i * 10, halfHeight - level, i * 10 + 5, halfHeight + level, paint);
		}
	}


}
