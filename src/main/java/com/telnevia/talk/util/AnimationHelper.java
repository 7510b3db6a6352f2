package com.telnevia.talk.util;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

/** Frame animations of icons (animation-list drawables), loading spinners and icon switches. */
public class AnimationHelper {

	/** The view's frame animation: its image, else its background; null if it has none. */
	private static AnimationDrawable frames(View view) {
		if (view == null)
			return null;
		Drawable d = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
		if (!(d instanceof AnimationDrawable))
			d = view.getBackground();
		return d instanceof AnimationDrawable ? (AnimationDrawable) d : null;
	}

	public static void start(View view) {
		AnimationDrawable anim = frames(view);
		if (anim != null) {
			anim.stop();
			anim.start();
		}
	}

	/** Stops on the first frame. */
	public static void stop(View view) {
		AnimationDrawable anim = frames(view);
		if (anim != null) {
			anim.stop();
			anim.selectDrawable(0);
		}
	}

	/** Shows res, and runs it when it is an animation-list. */
	public static void setAnimDrawable(ImageView view, int res) {
		if (view == null)
			return;
		view.setImageResource(res);
		start(view);
	}

	/** Shows the loading view running in place of the content (content may be null). */
	public static void startLoading(View loading, View content) {
		if (loading != null) {
			loading.setVisibility(View.VISIBLE);
			start(loading);
		}
		if (content != null)
			content.setVisibility(View.INVISIBLE);
	}

	public static void stopLoading(View loading, View content) {
		if (loading != null) {
			stop(loading);
			loading.setVisibility(View.GONE);
		}
		if (content != null)
			content.setVisibility(View.VISIBLE);
	}

	/** Shrinks the icon showing from, then grows it back showing to (a like toggled). */
	public static void switchImage(final ImageView view, int from, final int to) {
		if (view == null)
			return;
		view.setImageResource(from);
		ScaleAnimation shrink = new ScaleAnimation(1f, 0.3f, 1f, 0.3f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		shrink.setDuration(150);
		shrink.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setImageResource(to);
				ScaleAnimation grow = new ScaleAnimation(0.3f, 1f, 0.3f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				grow.setDuration(200);
				view.startAnimation(grow);
			}
		});
		view.startAnimation(shrink);
	}

	/** Blinks the view without end; runs beside any view animation it has. */
	public static void startFlash(View view) {
		if (view == null)
			return;
		ObjectAnimator flash = ObjectAnimator.ofFloat(view, "alpha", 1f, 0.3f);
		flash.setDuration(500);
		flash.setRepeatCount(ValueAnimator.INFINITE);
		flash.setRepeatMode(ValueAnimator.REVERSE);
		flash.start();
	}
}
