// Stand-in for the video-ad SDK's AttachedCountdownView (not served): a container whose button
// (mButton) is hidden by initCountdown and faded in by showButton once the countdown has passed.
package tv.melsadex.sdk.adContent.views.componentView;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class AttachedCountdownView extends FrameLayout {

    protected View mButton;
    protected int mAnimationDuration;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mShowButton = new Runnable() {
        @Override
        public void run() {
            showButton(mAnimationDuration);
        }
    };

    public AttachedCountdownView(Context context) {
        super(context);
    }

    public AttachedCountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AttachedCountdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Hides the button and shows it after countdown milliseconds.
     */
    protected void initCountdown(int countdown) {
        mHandler.removeCallbacks(mShowButton);
        if (mButton != null) {
            mButton.setVisibility(INVISIBLE);
        }
        mHandler.postDelayed(mShowButton, countdown);
    }

    protected void showButton(int animationDuration) {
        if (mButton != null) {
            mButton.setAlpha(0f);
            mButton.setVisibility(VISIBLE);
            mButton.animate().alpha(1f).setDuration(animationDuration);
        }
    }
}
