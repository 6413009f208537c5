/*
 * ScrollView that caps its measured height. onMeasure rewrites the height spec to at most
 * mMaxHeight before measuring as usual, and setMaxHeight triggers a new layout.
 */
package com.zenlano.lib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that never grows taller than the height set with setMaxHeight.
 */
public class MaxHeightScrollView extends ScrollView {

    /**
     * -1 means no cap; any value of 0 or more is applied.
     */
    private int mMaxHeight = -1;

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxHeight(int maxHeight) {
        mMaxHeight = maxHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a cap of 400, an UNSPECIFIED spec, or a size of 600 in any mode, becomes AT_MOST
        // 400. An AT_MOST 300 spec is kept, so the parent's smaller limit wins.
        if (mMaxHeight >= 0 && (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                || MeasureSpec.getSize(heightMeasureSpec) > mMaxHeight)) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
