/*
 * Behaves as a DrawerLayout but catches any Throwable thrown during touch interception or child
 * drawing, printing its stack trace instead of letting it propagate.
 */
package com.telnevia.talk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 重写了drawChild()和onInterceptTouchEvent()，捕获父类抛出的异常
 */

public class TryDrawerLayout extends DrawerLayout {

	public TryDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TryDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TryDrawerLayout(Context context) {
		super(context);
	}

	/**
	 * 出现异常时不拦截事件
	 * 
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// On a failure false is returned, so the touch goes on to the children instead of being
		// intercepted.
		boolean result = false;
		try {
			result = super.onInterceptTouchEvent(ev);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// A child whose drawing throws is skipped for this frame and reported as false.
		boolean result = false;
		try {
			result = super.drawChild(canvas, child, drawingTime);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

}
