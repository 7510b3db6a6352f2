/*
 * Shows a loaded image as a drawable with its own radius per corner and an optional inset margin.
 * The image loader calls display, which wraps each bitmap in a new RoundedDrawable. That drawable
 * paints the bitmap through a clamped BitmapShader. Whenever its bounds change, it rebuilds a
 * center-crop shader matrix and a rounded-rect path, and draw then fills that path.
 */
package com.telnevia.talk.view;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import app.drawable.BasePaintDrawable;

public class RoundedBitmapDisplayer implements BitmapDisplayer {
	private int topLeftRadius;
	private int topRightRadius;
	private int bottomRightRadius;
	private int bottomLeftRadius;
	protected final int margin;

	public RoundedBitmapDisplayer(int topLeftRadius , int topRightRadius , int bottomRightRadius ,
			int bottomLeftRadius ) {
		this(topLeftRadius, topRightRadius, bottomRightRadius, bottomLeftRadius,0);
	}

	public RoundedBitmapDisplayer(int topLeftRadius, int topRightRadius, int bottomRightRadius,
			int bottomLeftRadius, int marginPixels) {
		this.topLeftRadius = topLeftRadius;
		this.topRightRadius = topRightRadius;
		this.bottomRightRadius = bottomRightRadius;
		this.bottomLeftRadius = bottomLeftRadius;

		margin = marginPixels;
	}

	@Override
	public void display(Bitmap bitmap, ImageAware imageView,
                        LoadedFrom parmas) {
		// A new drawable is made per bitmap, because the shader, matrix and path belong to one
		// bitmap and one set of bounds.
		imageView.setImageDrawable(new RoundedDrawable(bitmap, topLeftRadius, topRightRadius, bottomRightRadius, bottomLeftRadius, margin));
	}

	public static class RoundedDrawable extends BasePaintDrawable {

		protected final int margin;
		/**
		 * Path.addRoundRect reads eight values as x/y radius pairs, clockwise from the top-left
		 * corner; each corner's radius fills both slots of its pair, so every corner is circular.
		 */
		public float[] radii = new float[8];
		protected final BitmapShader bitmapShader;
		protected final RectF bitmapRect;
		public Path path;

		public RoundedDrawable(Bitmap bitmap, int topLeftRadius, int topRightRadius, int bottomRightRadius,
				int bottomLeftRadius, int margin) {
			this.margin = margin;
			radii[0] = radii[1] = topLeftRadius;
			radii[2] = radii[3] = topRightRadius;
			radii[4] = radii[5] = bottomRightRadius;
			radii[6] = radii[7] = bottomLeftRadius;
			bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			// The bitmap's source area with margin trimmed from every side: a 100x200 bitmap with
			// margin 10 gives an 80x180 rectangle, which the scale ratios are based on.
			bitmapRect = new RectF(margin, margin, bitmap.getWidth() - margin, bitmap.getHeight() - margin);

			paint.setAntiAlias(true);
			paint.setShader(bitmapShader);
			paint.setFilterBitmap(true);
			paint.setDither(true);

			path = new Path();
		}

		@Override
		protected void onBoundsChange(Rect bounds) {
			super.onBoundsChange(bounds);
			// The inherited bounds field becomes the drawing area, inset by margin and measured
			// from the origin using only the new width and height.
			this.bounds.set(margin, margin, bounds.width() - margin, bounds.height() - margin);

			Matrix shaderMatrix = new Matrix();
			float scale = 1;

			float scaleX = 1;
			float scaleY = 1;

			scaleX = this.bounds.width() / bitmapRect.width();
			scaleY = this.bounds.height() / bitmapRect.height();
			// Center-crop: the larger ratio is used so the image covers both axes, and the
			// overflowing axis is shifted back by half its overflow. For an 80x180 source in a
			// 300x300 area, scaleX is 3.75 and scaleY is about 1.67, so scale is 3.75, the scaled
			// height is 675 and the y shift is -187.5.
			if (scaleX >= scaleY) {
				scale = scaleX;
				shaderMatrix.setScale(scale, scale);
				shaderMatrix.postTranslate(0, -(scale * bitmapRect.height() - this.bounds.height()) * 0.5f);
			} else {
				scale = scaleY;
				shaderMatrix.setScale(scale, scale);
				shaderMatrix.postTranslate(-(scale * bitmapRect.width() - this.bounds.width()) * 0.5f, 0);
			}

			bitmapShader.setLocalMatrix(shaderMatrix);

			path.reset();
			// The path is rebuilt on every bounds change so that draw only has to fill it, with
			// the shader painting the bitmap inside the rounded outline.
			path.addRoundRect(this.bounds, radii, Path.Direction.CCW);
		}

		@Override
		public void draw(Canvas canvas) {
			canvas.drawPath(path, paint);
		}

	}

}
