package com.telnevia.talk.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

/** Draws a view as it stands on screen into a bitmap, for sharing. */
public class ScreenCapture {
	/** Null when the view has not been laid out yet. */
	public static Bitmap capture(View view) {
		if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0)
			return null;
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		view.draw(canvas);
		return bitmap;
	}
}
