// Stand-in for baoyz SwipeMenuListView's SwipeMenuItem (library not available): one menu button.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Unlike the library's item, this one keeps no title, only a background, an icon and a width.
 */
public class SwipeMenuItem {

    private final Context mContext;
    Drawable mBackground;
    Drawable mIcon;
    int mWidth;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public void setBackground(int resId) {
        mBackground = mContext.getResources().getDrawable(resId);
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public void setIcon(int resId) {
        mIcon = mContext.getResources().getDrawable(resId);
    }
}
