/*
 * Shows playback progress by turning a position and a duration, in the same unit, into
 * position/duration×1000, then either setting that value at once or animating towards it.
 * setProgressAnimating is the entry point and feeds the private two-argument setProgress. That
 * method compares the new position with mLastPosition to choose between a jump and a linear
 * animation lasting the elapsed time. mLastPosition and mDuration are the state that saving packs
 * into a Bundle and restoring replays; resetView cancels a running animation before zeroing the
 * bar.
 */
package tv.melsadex.sdk.adContent.views.componentView;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

import tv.melsadex.adserver.adData.setting.components.ProgressBarMelsadex;
import tv.melsadex.sdk.adContent.video.ui.views.ViewRestorable;

public class MelsadexProgressBarView extends ProgressBar {

    protected float mDuration;
    /**
     * Position from the previous update, stored after the 500 shift; it is the baseline for
     * choosing a jump or an animation and for the animation's length.
     */
    protected long mLastPosition;
    protected ObjectAnimator mAnimation;

    public MelsadexProgressBarView(Context context) {
        super(context);
    }

    public MelsadexProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MelsadexProgressBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MelsadexProgressBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mLastPosition = 0;
        // Calls ProgressBar.setProgress(int), not the two-argument overload below; with
        // mLastPosition at 0, a first update within 1000 animates from here.
        setProgress(1);
    }

    public void setProgressAnimating(long currentPosition, float duration) {
        // positions past the first second are shifted forward by 500ms
        if (currentPosition >= 1000) {
            // The shifted value is what gets compared and stored, so 1000 becomes 1500 and the
            // step from 999 to 1000 counts as 1001.
            currentPosition += 500;
        }

        mDuration = duration;

        // A repeated position returns early so a running animation is not restarted; mDuration is
        // still refreshed first.
        if (mLastPosition == currentPosition) {
            return;
        }

        setProgress(currentPosition, duration);
    }

    private void setProgress(long currentPosition, float duration) {
        // Example: last 2000, now 2500, duration 10000 animates to 250 over 500; a jump from 2000
        // to 4000 sets 400 directly.
        if (currentPosition - mLastPosition > 1000 || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // if the difference is more than 1000ms or build version below api 11
            // we forbid the animation
            setProgress(getProgressFromPlayer(currentPosition, duration));
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mAnimation = ObjectAnimator.ofInt(this, "progress", getProgressFromPlayer(currentPosition, duration));

                // Seeking backwards gives a negative difference, which ValueAnimator rejects as a
                // duration, so the bar snaps with a zero-length animation instead.
                if (currentPosition - mLastPosition >= 0) {
                    mAnimation.setDuration(currentPosition - mLastPosition);
                } else {
                    mAnimation.setDuration(0);
                }
                mAnimation.setInterpolator(new LinearInterpolator());
                mAnimation.start();
            }
        }
        // Updated on both branches so the next call measures from this position.
        mLastPosition = currentPosition;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            mLastPosition = bundle.getLong("mLastPosition");
            mDuration = bundle.getFloat("mDuration");
            // Replays the saved position against itself, so the difference is 0 and a zero-length
            // animation puts the bar on the saved value.
            setProgress(mLastPosition, mDuration);
            // The superclass gets its own state unwrapped from the Bundle; a state that is not a
            // Bundle passes through unchanged.
            state = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        if (ViewRestorable.a) {
            return getSaveInstanteStateBundle();
        } else {
            // Clearing before the superclass saves means its saved progress is 0, and a later
            // restore sees no Bundle.
            setProgress(0);
            setSecondaryProgress(0);
        }
        return super.onSaveInstanceState();
    }

    protected Bundle getSaveInstanteStateBundle() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putLong("mLastPosition", this.mLastPosition);
        bundle.putFloat("mDuration", this.mDuration);
        return bundle;
    }

    public void resetView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Cancelling first keeps the animator from writing progress after the bar is zeroed.
            if (mAnimation != null) {
                mAnimation.cancel();
            }
        }
        setProgress(0);
        // A bar made GONE by configure stays GONE; otherwise it is hidden but keeps its layout
        // space.
        if (getVisibility() != GONE) {
            setVisibility(INVISIBLE);
        }
    }

    public void configure(ProgressBarMelsadex progressBarMelsadex) {
        // A null setting leaves the current visibility as it is.
        if (progressBarMelsadex == null) {
            return;
        }
        setVisibility(progressBarMelsadex.isDisplay() ? VISIBLE : GONE);
    }

    private int getProgressFromPlayer(float currentPosition, float duration) {
        // Float division: 2500 of 10000 gives 250. A zero duration gives NaN (cast to 0) or
        // infinity (cast to Integer.MAX_VALUE).
        return (int) ((currentPosition / duration) * 1000);
    }

}
