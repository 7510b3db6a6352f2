package com.talk51.afast.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * An ImageView that shows a URL through Universal-Image-Loader (set up by
 * the application, see Closeables.AppHolder.start), or a drawable resource.
 */
public class RecycleImageView extends ImageView {

	public RecycleImageView(Context context) {
		super(context);
	}

	public RecycleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Loads url with the options; a null url shows the options' empty-URI image. */
	public void init(String url, DisplayImageOptions options) {
		ImageLoader.getInstance().displayImage(url, this, options);
	}

	/** Shows the drawable resource. */
	public void init(int drawableRes, DisplayImageOptions options) {
		ImageLoader.getInstance().cancelDisplayTask(this);
		setImageResource(drawableRes);
	}
}
