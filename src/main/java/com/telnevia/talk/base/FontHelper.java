/*
 * Applies one shared Typeface, loaded from the app's assets on first use, to any TextView passed
 * in.
 */
package com.telnevia.talk.base;

import android.graphics.Typeface;
import android.widget.TextView;

public class FontHelper {
	public static FontHelper instance = new FontHelper();
	public Typeface typeface;

	public static void applyFont(TextView tv) {
		try {
			// the typeface is loaded once and shared
			if (instance.typeface == null) {
				instance.typeface = Typeface.createFromAsset(tv.getContext()
						.getAssets(), "fonts/arial.ttf");
			}

			tv.setTypeface(instance.typeface);
		} catch (Exception e) {
			// If loading fails, the field stays null, so the next call tries again and the view
			// keeps its current typeface.
			e.printStackTrace();
		}
	}
}
