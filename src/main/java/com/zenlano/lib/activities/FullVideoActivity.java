package com.zenlano.lib.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.zenlano.lib.Constant;
import com.zenlano.lib.R;
import com.zenlano.lib.fragments.BaseArticleFragment;
import com.zenlano.lib.managers.SmartAdManager;
import com.zenlano.lib.objects.Insertion;

/**
 * Video screen whose close view is visible only while the video is in fullscreen.
 */
public class FullVideoActivity extends BaseActivity {
    public BaseArticleFragment.VideoListener mVideoListener;
    public View mCloseVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The listener dereferences mCloseVideoView, so setClose must run before the first
        // fullscreen toggle.
        mVideoListener = new BaseArticleFragment.VideoListener() {
            @Override
            public void onToggleFullscreen(boolean isFullscreen) {
                mCloseVideoView.setVisibility(isFullscreen ? View.VISIBLE : View.GONE);
            }
        };
    }

    public void setClose() {
        mCloseVideoView = findViewById(R.id.video_layout_close);
        mCloseVideoView.setVisibility(View.GONE);
    }

    /**
     * Method used to get the prefs of the overlay step in order to display (or not) the ad
     * @param activity the activity in which the ad is displayed
     */
    public void overlayStep(final Activity activity) {
        //getting preferences
        SharedPreferences prefs = activity.getSharedPreferences("app_prefs", Activity.MODE_PRIVATE);

        //Get the current overlay step
        int currentStep = prefs.getInt("overlay_step", 1);

        //Compare
        int adStep = -1;

        // Steps are stored as strings, and Integer.valueOf throws NumberFormatException if one is
        // not numeric. Without an insertion, adStep stays -1 and the counter only grows.
        if (BaseHomeActivity.mInsertion != null) {
            adStep = Constant.IS_TABLET ? Integer.valueOf(BaseHomeActivity.mInsertion.mTabletStep)
                    : Integer.valueOf(BaseHomeActivity.mInsertion.mSmartphoneStep);
        }

        Log.d(TAG, "loadInterstitial onFragmentShown lastArticleOverlay : " + currentStep + " adStep: " + adStep);
        // Example: with adStep 3 and a stored step of 1, two calls raise it to 3. From then on
        // every call takes the ad branch until an interstitial loads: SmartAdManager then sets
        // the stored step back to 1.
        if (adStep == -1 || currentStep < adStep) {
            currentStep++;
        } else {
            Insertion.Display display = null;

            if (BaseHomeActivity.mInsertion != null) {
                display = BaseHomeActivity.mInsertion.mDisplay;
            }

            if (display != null && display.isDisplayable(display.smartad_interstitiel, activity)) {
                SmartAdManager.getInstance().displayAd(activity, null);
            }
        }
        //Store the overlay step
        prefs.edit().putInt("overlay_step", currentStep).apply();
    }

}
