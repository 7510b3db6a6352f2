package com.telnevia.talk.util;

import android.view.animation.Interpolator;

/** Ease in and out: slow at both ends, fastest in the middle. */
public class EaseInterpolator implements Interpolator {
	@Override
	public float getInterpolation(float t) {
		return (float) (Math.cos((t + 1) * Math.PI) / 2.0) + 0.5f;
	}
}
