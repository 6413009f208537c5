// Stand-in for the Yahoo search SDK's LocalInfoUtils (SDK not available): fills the local result views.
package com.yahoo.mobile.client.share.search.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.yahoo.mobile.client.android.yahoosearchlibrary.R;
import com.yahoo.mobile.client.share.search.ui.view.RatingView;

public class LocalInfoUtils {

    public static void setYahooRating(RatingView view, String rating, Context context) {
        view.setRating(Float.parseFloat(rating));
    }

    // Yelp ratings are drawn in Yelp red.
    public static void setYelpRating(RatingView view, String rating, Context context) {
        view.setRating(Float.parseFloat(rating));
        view.setTextColor(context.getResources().getColor(R.color.yssdk_local_red));
    }

    // isOpen is "true"/"1" when open, "false"/"0" when closed; absent hides the view.
    public static void setOpenStatus(TextView view, String isOpen, Context context) {
        if (TextUtils.isEmpty(isOpen)) {
            view.setVisibility(View.GONE);
        } else if ("true".equalsIgnoreCase(isOpen) || "1".equals(isOpen)) {
            view.setText(R.string.yssdk_local_open);
            view.setTextColor(context.getResources().getColor(android.R.color.holo_green_dark));
        } else {
            view.setText(R.string.yssdk_local_closed);
        }
    }

    public static String formatPrice(int price) {
        StringBuilder dollars = new StringBuilder();
        for (int i = 0; i < price; i++) {
            dollars.append('$');
        }
        return dollars.toString();
    }

    // Hours come as ranges separated by ',' or ';': one range a line.
    public static String formatHours(String hours) {
        if (hours == null) {
            return "";
        }
        return TextUtils.join("\n", hours.trim().split("\\s*[,;]\\s*"));
    }
}
