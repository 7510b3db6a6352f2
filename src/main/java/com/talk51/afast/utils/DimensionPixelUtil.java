/*
 * Converts dp to pixels and pixels to sp, using the display's density.
 */
package com.talk51.afast.utils;

import android.content.Context;

public class DimensionPixelUtil {
	public static int dip2px(Context context, float dip) {
		// Adding 0.5 before truncating rounds: 3dp at density 1.5 is 4.5, which becomes 5.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static float px2sp(Context context, float px) {
		return px / context.getResources().getDisplayMetrics().scaledDensity;
	}
}
