/*
 * An image-loader target that puts a loaded image into a TextView as a compound drawable of fixed
 * size. Position 0 is left, 1 top, 2 right and 3 bottom. A view that is not a TextView gets the
 * image as its background instead. Loaded bitmaps are wrapped in a BitmapDrawable and go down the
 * same path.
 */
package com.telnevia.talk.textdrawable;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.imageaware.ViewAware;

public class CompoundDrawableSetter extends ViewAware{

	public int drawablePosition = 0;
	
	public int drawableWidth = 100;
	public int drawableHeight = 100;
	
	public CompoundDrawableSetter(View imageView, int drawableindex , int width , int height) {
		super(imageView, false);
		this.drawablePosition = drawableindex;
		this.drawableWidth = width;
		this.drawableHeight = height;
	}

	@Override
	protected void setImageDrawableInto(Drawable drawable, View imageView) {
		if( imageView == null || drawable == null)
			return ;
		if (imageView instanceof TextView) {
			// setCompoundDrawables uses the drawable's own bounds, so they must be set first.
			// Without them the image has no size.
			drawable.setBounds(0,0, drawableWidth, drawableHeight);
			TextView tv = ((TextView) imageView);
			// Each case sets the other three sides to null. A position outside 0–3 leaves the
			// TextView unchanged.
			switch (drawablePosition) {
			case 0:
				tv.setCompoundDrawables(drawable, null, null, null);
				break;
			case 1:
				tv.setCompoundDrawables(null, drawable, null, null);
				break;
			case 2:
				tv.setCompoundDrawables(null, null, drawable, null);
				break;
			case 3:
				tv.setCompoundDrawables(null, null, null, drawable);
			default:
				break;
			}
		}else{
			// Non-TextView views are not sized with width and height; the background stretches to
			// the view.
			imageView.setBackgroundDrawable(drawable);
		}
	}

	@Override
	protected void setImageBitmapInto(Bitmap loadedBitmap, View imageView) {
		this.setImageDrawableInto(new BitmapDrawable( loadedBitmap ), imageView );
	}
}
