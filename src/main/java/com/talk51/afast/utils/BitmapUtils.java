/*
 * Saves a bitmap to a file as a JPEG, and returns a scaled copy of a bitmap.
 */
package com.talk51.afast.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {
	/**
	 * Writes the bitmap as a JPEG.
	 */
	public static void saveBitmap2Local(File file, Bitmap bitmap) throws IOException {
		// Missing parent folders are made first; an IOException from opening the file reaches the
		// caller.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	public static Bitmap zoom(Bitmap bitmap, float scale) {
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		// The whole bitmap is redrawn through the matrix with filtering, so scale 0.5 on a 200x100
		// bitmap gives 100x50.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
