/*
 * Page transformer for ViewPagerEx that shrinks side pages and shifts them toward the centre; the
 * shift is scaled by offsetFactor, which starts at initialOffset.
 */
package com.telnevia.talk.view;

import android.annotation.TargetApi;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * 滑动viewpager的动画
 */
class ScalePageTransformer implements ViewPager.PageTransformer {
    private float offsetFactor;

    final ViewPagerEx pager;

    final float initialOffset;

    ScalePageTransformer(ViewPagerEx aPager, float theInitialOffset) {

        this.pager = aPager;
        this.initialOffset = theInitialOffset;
        offsetFactor = initialOffset;
    }

    @TargetApi(11)
    @Override
    public void transformPage(View view, float position) {
        {
            // 离当前页太远的页面不处理
            if (position > 1.3F || position < -1.3F)
                return;

            // Pages one full page or more away are fixed at 0.9 scale and shifted toward the
            // centre by offsetFactor page widths.
            if (position <= -1.0F || position >= 1.0F) {

                final int width = view.getWidth();

                view.setScaleY(0.9f);
                view.setScaleX(0.9f);

                view.setTranslationX(width * (position > 0 ? -offsetFactor : offsetFactor));

            } else {
                final int width = view.getWidth();

                // Closer pages shrink by about 0.1 per page of distance, so position 0.5 gives
                // about 0.95, and their shift grows linearly with position.
                float scale = 1-0.100000024f * (position > 0 ? position : -position);
                view.setScaleX(scale );
                view.setScaleY(scale );
                view.setTranslationX(offsetFactor * position * -width);

            }
        }
    }
}
