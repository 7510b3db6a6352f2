package com.telnevia.talk.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.telnevia.talk.view.RoundedBitmapDisplayer;

/**
 * Display options for the image loader: one placeholder (or three: loading, failed, empty url)
 * and corner radii in px. A radius of 300 makes a small avatar round.
 */
public class ImageLoaderHelper {
	public static final ImageLoader imageLoader = ImageLoader.getInstance();

	public static DisplayImageOptions buildOptions(int res) {
		return buildOptions(res, res, res, 0, 0, 0, 0);
	}

	public static DisplayImageOptions buildOptions(int res, int radius) {
		return buildOptions(res, res, res, radius, radius, radius, radius);
	}

	public static DisplayImageOptions buildOptions(int loading, int fail, int empty, int radius) {
		return buildOptions(loading, fail, empty, radius, radius, radius, radius);
	}

	public static DisplayImageOptions buildOptions(int res, int topLeft, int topRight, int bottomRight, int bottomLeft) {
		return buildOptions(res, res, res, topLeft, topRight, bottomRight, bottomLeft);
	}

	/** A resource id of 0 shows nothing in that state; corners of 0 leave the image square. */
	public static DisplayImageOptions buildOptions(int loading, int fail, int empty, int topLeft, int topRight,
			int bottomRight, int bottomLeft) {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().showImageOnLoading(loading)
				.showImageOnFail(fail).showImageForEmptyUri(empty).cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565);
		if (topLeft > 0 || topRight > 0 || bottomRight > 0 || bottomLeft > 0)
			builder.displayer(new RoundedBitmapDisplayer(topLeft, topRight, bottomRight, bottomLeft));
		return builder.build();
	}

	public static void display(String url, ImageView view, DisplayImageOptions options) {
		imageLoader.displayImage(url, view, options);
	}

	public static void display(int res, ImageView view, DisplayImageOptions options) {
		imageLoader.displayImage("drawable://" + res, view, options);
	}

	/** Fades an image in once it has loaded. */
	public static class FadeInListener extends SimpleImageLoadingListener {
		@Override
		public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
			if (view instanceof ImageView && bitmap != null)
				FadeInBitmapDisplayer.animate(view, 500);
		}
	}
}
