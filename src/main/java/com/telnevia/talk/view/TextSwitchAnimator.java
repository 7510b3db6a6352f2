/*
 * Animates three text views as slots, so that each switch moves content up one slot. On a switch,
 * the first view fades out, the second fades in to full opacity and the third fades in only to a
 * dim level, and all three slide from a common offset back into place. Content comes from
 * bindIndex, which does nothing here, so text changes only where a subclass overrides it. bind has
 * to run before any other method, since reset and the animations use the views it stores. A
 * non-null animation field marks a run still in progress; onAnimationEnd and cancelAnimations set
 * them back to null.
 */
package com.telnevia.talk.view;

import android.graphics.Rect;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

public class TextSwitchAnimator implements Animation.AnimationListener {
	private TextView firstText;
	private TextView secondText;
	private TextView thirdText;
	
	/**
	 * currentIndex is shown in the third view and previousIndex in the second.
	 */
	private int currentIndex;
	private int previousIndex;
	
	/**
	 * Alpha at which the third view rests between switches, and which the second view fades in
	 * from.
	 */
	private static final float VISIBLE_ALPHA = 0.1f;

	private static final int ANIMATION_DURATION = 200;
	private AnimationSet fadeOutAnim = null;
	private AnimationSet fadeInAnim = null;
    private AnimationSet dimAnim = null;
	
	public void bind(TextView firstText, TextView secondText, TextView thirdText, ImageView bar) {
		this.firstText = firstText;
		this.secondText = secondText;
		this.thirdText = thirdText;
		reset();
	}
	
	public void setCurrentIndex(int previousIndex, int currentIndex) {
		this.currentIndex = currentIndex;
		this.previousIndex = previousIndex;
		bindIndex(previousIndex, secondText);
		refreshThirdView();
		reset();
	}
	private void refreshThirdView() {
		bindIndex(currentIndex, thirdText);
	}
	
	public void switchTo(int index) {
		animateTo(index);
	}

	public void bindIndex(int index, TextView textview) {}

	public void reset() {
		setViewAlpha(thirdText, VISIBLE_ALPHA);
		firstText.setVisibility(View.VISIBLE);
        secondText.setVisibility(View.VISIBLE);
        thirdText.setVisibility(View.VISIBLE);
	}
	
	private void setViewAlpha(View sv, float alpha) {
    	// View alpha is set through a 10 ms animation held with fillAfter, so any later animation
    	// started on the same view replaces it.
    	AlphaAnimation sa = new AlphaAnimation(0, alpha);
    	sa.setFillAfter(true);
    	sa.setDuration(10);
    	sv.startAnimation(sa);
    }
	
	public void cancelAnimations() {
		if(fadeOutAnim != null) {
			firstText.clearAnimation();
			fadeOutAnim = null;
		}
		
		if(fadeInAnim != null) {
			secondText.clearAnimation();
			fadeInAnim = null;
		}
		
		if(dimAnim != null) {
			thirdText.clearAnimation();
			dimAnim = null;
		}
	}
		
	private AnimationSet createFadeSet(int offset, float alpha_from, float alpha_to, int duration) {
		// Starts offset pixels down from the view's place and ends at it; fillAfter on each part
		// and on the set keeps the end state after the run.
		TranslateAnimation a1 = new TranslateAnimation(0, 0, offset, 0);
        a1.setFillAfter(true);

		AlphaAnimation al1 = new AlphaAnimation(alpha_from, alpha_to);
        al1.setFillAfter(true);
        
        // false lets each child keep its own interpolator, while setDuration on the set applies to
        // both children.
        AnimationSet as = new AnimationSet(false);
        as.setFillAfter(true);
        as.addAnimation(a1);
        as.addAnimation(al1);
        as.setDuration(duration);
        as.setAnimationListener(this);
        return as;
	}
	
	private void animateTo(int index) {
        Rect rect = new Rect();
        secondText.getGlobalVisibleRect(rect);
        int fy = rect.top;
        thirdText.getGlobalVisibleRect(rect);
        int ny = rect.top;
        // Vertical distance between the tops of the second and third views on screen; all three
        // views start shifted by this amount.
        int offset = ny - fy;
        fadeOutAnim = createFadeSet(offset, 1, 0, ANIMATION_DURATION);
        fadeInAnim = createFadeSet(offset, VISIBLE_ALPHA, 1, ANIMATION_DURATION);
        dimAnim = createFadeSet(offset, 0, VISIBLE_ALPHA, ANIMATION_DURATION);
        
        // The first view must get the old previousIndex before the indices move up. With previous
        // 3, current 4 and switchTo(5), the first shows 3 and fades out, the second shows 4 and
        // brightens, and the third shows 5 dimly.
        bindIndex(previousIndex, firstText);
        previousIndex = currentIndex;
        currentIndex = index;
        bindIndex(previousIndex, secondText);
        bindIndex(currentIndex, thirdText);
        
        firstText.startAnimation(fadeOutAnim);
        secondText.startAnimation(fadeInAnim);
        thirdText.startAnimation(dimAnim);
	}

	@Override
	public void onAnimationEnd(Animation arg0) {
		if(arg0 == fadeOutAnim) {
			fadeOutAnim = null;
		}else if(arg0 == fadeInAnim) {
			fadeInAnim = null;
		}else if (arg0 == dimAnim) {
            dimAnim = null;
        }
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {}

	@Override
	public void onAnimationStart(Animation arg0) {}
	
}
