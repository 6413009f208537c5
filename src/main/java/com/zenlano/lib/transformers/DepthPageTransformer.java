package com.zenlano.lib.transformers;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Depth animation: the page leaving to the left stays in place, the next page fades in and grows
 * from behind it.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View view, float position) {
        if (position < -1 || position > 1) {
            // Off screen
            view.setAlpha(0f);
        } else if (position <= 0) {
            // Current page moving to the left: default slide
            view.setAlpha(1f);
            view.setTranslationX(0f);
            view.setScaleX(1f);
            view.setScaleY(1f);
        } else {
            // Next page: fade in, counter the slide and scale up
            view.setAlpha(1 - position);
            view.setTranslationX(view.getWidth() * -position);
            float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
        }
    }
}
