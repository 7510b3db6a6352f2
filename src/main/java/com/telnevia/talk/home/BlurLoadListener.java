/*
 * Handles image-load events for a LessonDetailFragment cover image. When loading starts, the root
 * view gets a solid placeholder background colour. When loading completes, the bitmap is blurred
 * into coverImage, which is then center-cropped, and the placeholder background is removed. Both
 * steps do nothing once the fragment's rootView is null.
 */
package com.telnevia.talk.home;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

class BlurLoadListener extends SimpleImageLoadingListener {

    final LessonDetailFragment root;

    BlurLoadListener(LessonDetailFragment root) {
        this.root = root;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if (root.rootView != null) {
            root.blurrer.blur(loadedImage, root.coverImage, 10, 0.2f);
            root.coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            root.rootView.setBackgroundDrawable(null);
        }
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        if (root.rootView != null) {
            root.rootView.setBackgroundColor(0xffb4b4b4);
        }
    }
}
