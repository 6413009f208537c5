/*
 * Autocomplete field whose end compound drawable works as a clear button. showClearButton and
 * hideClearButton add or remove the system clear icon and set a flag. onTouchEvent checks that
 * flag and the touch position. On release over the icon it empties the text, calls the listener
 * and reports a click, and touches elsewhere are handled as usual.
 */
package com.zenlano.lib.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.content.ContextCompat;

/**
 * An AutoCompleteTextView with a clear button at its end: a tap on it empties the field and calls
 * the OnClearListener.
 */
public class ClearableAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    public interface OnClearListener {
        void onClear();
    }

    private OnClearListener mOnClearListener;
    private Drawable mClearDrawable;
    /**
     * Set only by showClearButton and hideClearButton; touches are intercepted only while it is
     * true.
     */
    private boolean mClearShown;

    public ClearableAutoCompleteTextView(Context context) {
        super(context);
        init();
    }

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mClearDrawable = ContextCompat.getDrawable(getContext(), android.R.drawable.ic_menu_close_clear_cancel);
    }

    public void setOnClearListener(OnClearListener listener) {
        mOnClearListener = listener;
    }

    public void showClearButton() {
        setClearDrawable(mClearDrawable);
        mClearShown = true;
    }

    public void hideClearButton() {
        setClearDrawable(null);
        mClearShown = false;
    }

    private void setClearDrawable(Drawable end) {
        Drawable[] drawables = getCompoundDrawables();
        // Keeps the drawables already in slots 0, 1 and 3 and replaces only slot 2, the right-hand
        // one, with end.
        setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], end, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mClearShown && mClearDrawable != null
                && event.getX() >= getWidth() - getPaddingRight() - mClearDrawable.getIntrinsicWidth()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setText("");
                if (mOnClearListener != null) {
                    mOnClearListener.onClear();
                }
                // Reports the click so accessibility click handling matches the touch this view
                // consumed.
                performClick();
            }
            // Down and move events inside the area are consumed as well, so the field does not
            // react to them, for example by moving the cursor.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
