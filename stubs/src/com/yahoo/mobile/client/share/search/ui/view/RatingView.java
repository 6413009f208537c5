// Stand-in for the Yahoo search SDK's RatingView (SDK not available): shows a 0-5 rating as stars.
package com.yahoo.mobile.client.share.search.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class RatingView extends TextView {

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Whole stars, a half star from .5 up, then empty stars up to 5.
    public void setRating(float rating) {
        StringBuilder stars = new StringBuilder();
        for (int i = 1; i <= 5; i++) {
            stars.append(rating >= i ? '\u2605' : rating >= i - 0.5f ? '\u00bd' : '\u2606');
        }
        setText(stars);
    }
}
