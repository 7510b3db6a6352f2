package com.telnevia.talk.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that counts a whole number up or down to a new value. Text that is not a whole
 * number is shown at once.
 */
public class AnimTextView extends TextView implements ValueAnimator.AnimatorUpdateListener {
    private ValueAnimator animator;

    public AnimTextView(Context context) {
        super(context);
    }

    public AnimTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Counts from one number to the other in about 0.8 s; from is shown first. */
    public void animateText(String from, String to) {
        cancelAnimation();
        int start, end;
        try {
            start = Integer.parseInt(from.trim());
            end = Integer.parseInt(to.trim());
        } catch (NumberFormatException e) {
            setText(to);
            return;
        }
        setText(from);
        animator = ValueAnimator.ofInt(start, end);
        animator.setDuration(800);
        animator.addUpdateListener(this);
        animator.start();
    }

    /** Shows text, counting up to it from 0 when animate is set. */
    public void showText(String text, boolean animate) {
        if (animate) {
            animateText("0", text);
        } else {
            cancelAnimation();
            setText(text);
        }
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        setText(String.valueOf(animation.getAnimatedValue()));
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelAnimation();
        super.onDetachedFromWindow();
    }
}
