// Stand-in for Smart AdServer's SASInterstitialManager (the ad SDK is not served): with no ad
// network, loadAd reports a failed load and show a failed show, on the main thread.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.model.SASAdPlacement;

public class SASInterstitialManager {

    private final SASAdPlacement mPlacement;
    private InterstitialListener mInterstitialListener;

    /**
     * The context is ignored in this stub.
     */
    public SASInterstitialManager(Context context, SASAdPlacement placement) {
        mPlacement = placement;
    }

    public void setInterstitialListener(InterstitialListener listener) {
        mInterstitialListener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialAdFailedToLoad(SASInterstitialManager.this, new Exception("No ad for " + mPlacement + ": ad server not reachable"));
                }
            }
        });
    }

    /**
     * This stub never loads an ad, so loadAd always posts a load failure. show() always posts
     * onInterstitialAdFailedToShow, even after loadAd, while the SDK displays a loaded
     * interstitial.
     */
    public void show() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialAdFailedToShow(SASInterstitialManager.this, new Exception("No ad loaded"));
                }
            }
        });
    }

    public void onDestroy() {
        mInterstitialListener = null;
    }

    public interface InterstitialListener {

        void onInterstitialAdLoaded(SASInterstitialManager interstitialManager, SASAdElement adElement);

        void onInterstitialAdFailedToLoad(SASInterstitialManager interstitialManager, Exception cause);

        void onInterstitialAdShown(SASInterstitialManager interstitialManager);

        void onInterstitialAdFailedToShow(SASInterstitialManager interstitialManager, Exception cause);

        void onInterstitialAdClicked(SASInterstitialManager interstitialManager);

        void onInterstitialAdDismissed(SASInterstitialManager interstitialManager);

        void onInterstitialAdVideoEvent(SASInterstitialManager interstitialManager, int videoEvent);
    }
}
