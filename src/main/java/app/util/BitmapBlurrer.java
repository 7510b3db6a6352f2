package app.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Blurs a scaled-down copy of a bitmap (a box blur, run across then down); keeps the last result
 * until recycle.
 */
public class BitmapBlurrer {
	private Bitmap last;

	public Bitmap blur(Bitmap src, ImageView target, int radius, float scale) {
		int w = Math.max(1, Math.round(src.getWidth() * scale));
		int h = Math.max(1, Math.round(src.getHeight() * scale));
		Bitmap out = Bitmap.createScaledBitmap(src, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
		int[] pixels = new int[w * h];
		out.getPixels(pixels, 0, w, 0, 0, w, h);
		int r = Math.max(1, Math.round(radius * scale));
		boxBlur(pixels, w, h, r, 1, w);
		boxBlur(pixels, h, w, r, w, 1);
		out.setPixels(pixels, 0, w, 0, 0, w, h);
		if (target != null) {
			target.setImageBitmap(out);
		}
		recycle();
		last = out;
		return out;
	}

	public void recycle() {
		if (last != null) {
			last.recycle();
			last = null;
		}
	}

	/**
	 * Averages each pixel with r neighbours on both sides along lines of length n, step apart,
	 * lines lineStep apart.
	 */
	private static void boxBlur(int[] px, int n, int lines, int r, int step, int lineStep) {
		int[] line = new int[n];
		for (int l = 0; l < lines; l++) {
			int base = l * lineStep;
			for (int i = 0; i < n; i++) {
				line[i] = px[base + i * step];
			}
			for (int i = 0; i < n; i++) {
				int a = 0, red = 0, g = 0, b = 0, count = 0;
				for (int k = Math.max(0, i - r); k <= Math.min(n - 1, i + r); k++, count++) {
					int c = line[k];
					a += c >>> 24;
					red += (c >> 16) & 0xff;
					g += (c >> 8) & 0xff;
					b += c & 0xff;
				}
				px[base + i * step] = (a / count) << 24 | (red / count) << 16 | (g / count) << 8 | (b / count);
			}
		}
	}
}
