// Stand-in for Smart AdServer's SASBannerView (the ad SDK is not served): a plain placeholder view;
// with no ad network, loadAd reports a failed load to the listener on the main thread.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.model.SASAdPlacement;

public class SASBannerView extends View {

    private BannerListener mBannerListener;

    public SASBannerView(Context context) {
        super(context);
    }

    public void setBannerListener(BannerListener listener) {
        mBannerListener = listener;
    }

    /**
     * This stub makes no request and always posts onBannerAdFailedToLoad to the main thread, while
     * the Smart AdServer view fetches and displays an ad for the placement.
     */
    public void loadAd(final SASAdPlacement placement) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mBannerListener != null) {
                    mBannerListener.onBannerAdFailedToLoad(SASBannerView.this, new Exception("No ad for " + placement + ": ad server not reachable"));
                }
            }
        });
    }

    public void onDestroy() {
        mBannerListener = null;
    }

    public interface BannerListener {

        void onBannerAdLoaded(SASBannerView banner, SASAdElement adElement);

        void onBannerAdFailedToLoad(SASBannerView banner, Exception e);

        void onBannerAdClicked(SASBannerView banner);

        void onBannerAdExpanded(SASBannerView banner);

        void onBannerAdCollapsed(SASBannerView banner);

        void onBannerAdResized(SASBannerView banner);

        void onBannerAdClosed(SASBannerView banner);

        void onBannerAdVideoEvent(SASBannerView banner, int videoEvent);
    }
}
