// Stand-in for baoyz SwipeMenuListView (library not available): a ListView where a horizontal swipe
// on a row, in the set direction, shows that row's menu (made by the creator) as buttons over the
// row's end in a PopupWindow; tapping a button calls the listener.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * Unlike the library, which wraps each adapter row in a layout carrying its menu, this stub leaves
 * the rows untouched and asks the creator for a new menu each time one opens.
 */
public class SwipeMenuListView extends ListView {

    public static final int DIRECTION_LEFT = 1;

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private int mDirection = DIRECTION_LEFT;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    /**
     * Any value other than DIRECTION_LEFT acts as a right swipe.
     */
    public void setSwipeDirection(int direction) {
        mDirection = direction;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return trackSwipe(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return trackSwipe(ev) || super.onTouchEvent(ev);
    }

    // True while a horizontal swipe is under way (the list then neither scrolls nor clicks).
    private boolean trackSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSwiping = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                if (!mSwiping && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    mSwiping = true;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                return mSwiping;
            case MotionEvent.ACTION_UP:
                if (!mSwiping) {
                    return false;
                }
                mSwiping = false;
                float upDx = ev.getX() - mDownX;
                // Any release after a swipe past the slop in the set direction opens the menu,
                // whereas the library opens it only past half the menu's width or on a fling.
                if (mDirection == DIRECTION_LEFT ? upDx < 0 : upDx > 0) {
                    openMenu(pointToPosition((int) mDownX, (int) mDownY));
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                mSwiping = false;
                return false;
            default:
                return mSwiping;
        }
    }

    private void openMenu(final int position) {
        View row = getChildAt(position - getFirstVisiblePosition());
        if (position == INVALID_POSITION || row == null || mMenuCreator == null) {
            return;
        }
        final SwipeMenu menu = new SwipeMenu();
        mMenuCreator.create(menu);
        LinearLayout buttons = new LinearLayout(getContext());
        final PopupWindow popup = new PopupWindow(buttons, 0, row.getHeight(), true);
        int width = 0;
        for (int i = 0; i < menu.mItems.size(); i++) {
            SwipeMenuItem item = menu.mItems.get(i);
            ImageView button = new ImageView(getContext());
            button.setImageDrawable(item.mIcon);
            button.setBackground(item.mBackground);
            button.setScaleType(ImageView.ScaleType.CENTER);
            final int index = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener returns true to keep the menu open.
                    if (mOnMenuItemClickListener == null || !mOnMenuItemClickListener.onMenuItemClick(position, menu, index)) {
                        popup.dismiss();
                    }
                }
            });
            buttons.addView(button, new LinearLayout.LayoutParams(item.mWidth, row.getHeight()));
            width += item.mWidth;
        }
        popup.setWidth(width);
        popup.showAsDropDown(row, mDirection == DIRECTION_LEFT ? row.getWidth() - width : 0, -row.getHeight());
    }
}
