/*
 * Button whose label follows a progress value. setProgress saves the idle text when leaving 0,
 * then shows a check mark at 100, a cross below 0 and an ellipsis for any other value. It restores
 * the saved text on returning to 0 and enables clicks only at 0.
 */
package com.zenlano.lib.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button showing a request's progress: 0 idle (its own text), 50 in progress, 100 complete,
 * -1 error. It only accepts clicks while idle.
 */
public class CircularProgressButton extends AppCompatButton {

    private CharSequence mIdleText;
    private int mProgress;

    public CircularProgressButton(Context context) {
        super(context);
    }

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        // The text is saved only when leaving 0, so a later change from 50 to 100 does not
        // overwrite it with the ellipsis.
        if (mProgress == 0 && progress != 0) {
            mIdleText = getText();
        }
        mProgress = progress;
        if (progress == 0) {
            if (mIdleText != null) {
                setText(mIdleText);
            }
        } else if (progress == 100) {
            setText("\u2713");
        } else if (progress < 0) {
            setText("\u2715");
        } else {
            setText("\u2026");
        }
        // For example 50, then -1, then 0 gives disabled, disabled, and finally enabled with the
        // original text back.
        setEnabled(progress == 0);
    }
}
