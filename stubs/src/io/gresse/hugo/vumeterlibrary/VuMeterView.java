// Stand-in for io.gresse.hugo VuMeterView (library not available): three bars that bounce to random
// heights while running; stopping lowers them, gradually when animated.
package io.gresse.hugo.vumeterlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class VuMeterView extends View {

    private static final int BARS = 3;
    private final float[] mHeights = new float[BARS];
    private final float[] mTargets = new float[BARS];
    private final Paint mPaint = new Paint();
    private final Random mRandom = new Random();
    private boolean mRunning;

    public VuMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
    }

    // animate: bars rise from where they are rather than jumping.
    public void resume(boolean animate) {
        mRunning = true;
        for (int i = 0; i < BARS; i++) {
            mTargets[i] = mRandom.nextFloat();
            if (!animate) {
                mHeights[i] = mTargets[i];
            }
        }
        invalidate();
    }

    // animate: bars fall gradually rather than at once.
    public void stop(boolean animate) {
        mRunning = false;
        for (int i = 0; i < BARS; i++) {
            mTargets[i] = 0;
            if (!animate) {
                mHeights[i] = 0;
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float barWidth = getWidth() / (BARS * 2f - 1);
        boolean moving = false;
        for (int i = 0; i < BARS; i++) {
            // Each frame a bar covers a fifth of the way to its target; running bars get a new
            // target once they are close.
            mHeights[i] += (mTargets[i] - mHeights[i]) / 5;
            if (Math.abs(mTargets[i] - mHeights[i]) < 0.02f) {
                mHeights[i] = mTargets[i];
                if (mRunning) {
                    mTargets[i] = mRandom.nextFloat();
                }
            }
            moving |= mHeights[i] != mTargets[i];
            float left = i * barWidth * 2;
            canvas.drawRect(left, getHeight() * (1 - mHeights[i]), left + barWidth, getHeight(), mPaint);
        }
        if (mRunning || moving) {
            postInvalidateOnAnimation();
        }
    }
}
