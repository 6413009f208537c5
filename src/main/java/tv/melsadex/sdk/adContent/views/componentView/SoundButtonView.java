/*
 * Provides a sound control that shows either a mute/unmute icon or an equalizer meter, both found
 * by resource name when inflated. The inherited mButton points at whichever child is active, and
 * setMuted, showButton and setVumeterPlayback branch on whether it is a VuMeterView. configure
 * applies the ad's settings: it shows or hides the view, switches to the meter for the "equalizer"
 * type and starts the inherited countdown. The change methods swap which child is visible and
 * active, and they rely on onFinishInflate having stored both children.
 */
package tv.melsadex.sdk.adContent.views.componentView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import io.gresse.hugo.vumeterlibrary.VuMeterView;

import tv.melsadex.adserver.adData.setting.components.SoundButton;
import tv.melsadex.utils.MelsadexRes;

public class SoundButtonView extends AttachedCountdownView {

    private View mEqualizer;
    private View mMuteButton;

    public SoundButtonView(Context context) {
        super(context);
    }

    public SoundButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SoundButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mEqualizer = findViewById(MelsadexRes.getResId(getContext(), "id", "melsadex_vumeter"));
        mMuteButton = findViewById(MelsadexRes.getResId(getContext(), "id", "melsadex_ic_image"));
        //if button cannot be found, it doesn't set the defaut skin type
        mButton = mMuteButton;

        // A layout without the icon skips setting the starting drawable, leaving mButton null.
        if (mButton != null) {
            ((ImageView) mButton).setImageResource(MelsadexRes.getResId(getContext(), "drawable", "ic_melsadex_sdk_unmute"));
        }
        mAnimationDuration = 500;
    }

    public void setMuted(boolean shouldMute) {
        // In meter mode, unmuting hides the whole view and muting changes nothing; in icon mode
        // only the drawable changes.
        if (mButton instanceof VuMeterView) {
            if (!shouldMute) {
                setVisibility(GONE);
            }
        } else {

            // The cast expects the active child to be an ImageView.
            if (shouldMute) {
                ((ImageView) mButton).setImageResource(MelsadexRes.getResId(getContext(), "drawable", "ic_melsadex_sdk_mute"));
            } else {
                ((ImageView) mButton).setImageResource(MelsadexRes.getResId(getContext(), "drawable", "ic_melsadex_sdk_unmute"));
            }
        }
    }

    public void changeToVumeterType() {
        View muteButton = findViewById(MelsadexRes.getResId(getContext(), "id", "melsadex_ic_image"));
        muteButton.setVisibility(GONE);
        // The meter's own visibility is not changed here; isVumeterType is true only if the stored
        // view really is a VuMeterView.
        mButton = mEqualizer;
    }

    public void changeToMuteType(boolean isMuted) {
        View equalizer = findViewById(MelsadexRes.getResId(getContext(), "id", "melsadex_vumeter"));

        equalizer.setVisibility(GONE);
        mButton = mMuteButton;
        // The icon is shown again, and the selector background comes back because meter mode does
        // not set it.
        mButton.setVisibility(VISIBLE);
        setBackgroundResource(MelsadexRes.getResId(getContext(), "drawable", "melsadex_button_selector"));

        setMuted(isMuted);
    }

    @Override
    protected void showButton(int animationDuration) {
        super.showButton(animationDuration);

        // A meter restarts its animation on each show, while the icon gets the selector
        // background.
        if (mButton instanceof VuMeterView) {
            ((VuMeterView) mButton).resume(true);
        } else {
            setBackgroundResource(MelsadexRes.getResId(getContext(), "drawable", "melsadex_button_selector"));
        }
    }

    public void setVumeterPlayback(boolean play) {
        if (isVumeterType()) {
            if (play) {
                ((VuMeterView) mButton).resume(true);
            } else {
                ((VuMeterView) mButton).stop(true);
            }
        }
    }

    public void configure(SoundButton soundButton) {
        if (soundButton == null) {
            return;
        }

        if (soundButton.isDisplay()) {
            setVisibility(View.VISIBLE);

            // Any other type keeps the current mode and does not switch back to the icon.
            if (soundButton.getType().equals("equalizer")) {
                changeToVumeterType();
            }

            // The countdown is given in seconds and passed on in thousandths, so 5 becomes 5000.
            initCountdown(soundButton.getCountdown() * 1000);
        } else {
            setVisibility(View.GONE);
        }
    }

    public boolean isVumeterType() {
        return mButton instanceof VuMeterView;
    }

    public boolean muteBtnIsVisible() {
        // This checks the icon found by id, not mButton, so it is false after changeToVumeterType
        // hides the icon.
        return (findViewById(MelsadexRes.getResId(getContext(), "id", "melsadex_ic_image"))).getVisibility() == VISIBLE;
    }
}
