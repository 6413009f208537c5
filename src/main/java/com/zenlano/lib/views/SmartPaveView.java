/*
 * Shows one Smart AdServer banner inside a frame that becomes visible only after that banner has
 * loaded. Each refreshAd call first tears down the previous banner, then hides the frame when the
 * connection is not fast, and otherwise builds a placement from the site id in app config plus the
 * given page and format and starts a new load. The banner listener changes visibility only through
 * showPave, which posts to the view's queue so the change runs on the UI thread.
 */
package com.zenlano.lib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.zenlano.lib.App;
import com.zenlano.lib.tools.Connectivity;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.model.SASAdPlacement;
import com.smartadserver.android.library.ui.SASBannerView;

/**
 * In-feed Smart AdServer pave: holds one banner and hides itself when no ad can be loaded.
 */
public class SmartPaveView extends FrameLayout {

    private static final String TAG = "SmartPaveView";

    private SASBannerView mBannerView;

    public SmartPaveView(Context context) {
        super(context);
    }

    public SmartPaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void refreshAd(String pageId, int formatId) {
        // Only the latest banner stays active
        if (mBannerView != null) {
            // The old banner is destroyed before it is removed, and the field is reset, so a later
            // early return leaves no reference to a dead banner.
            mBannerView.onDestroy();
            removeView(mBannerView);
            mBannerView = null;
        }

        // With no fast connection nothing is requested, and the frame stays hidden until a later
        // refresh succeeds; the old banner is already gone at this point.
        if (!Connectivity.isConnectedFast(getContext())) {
            setVisibility(GONE);
            return;
        }

        // The site id is read from config on every refresh, so a changed value applies to the next
        // call.
        long siteId = App.getInstance().getLongValue("smartad_site_id");
        Log.d(TAG, "refreshAd - siteId/pageId/format : " + siteId + "/" + pageId + "/" + formatId);
        SASAdPlacement adPlacement = new SASAdPlacement(siteId, pageId, formatId, "");

        mBannerView = new SASBannerView(getContext());
        mBannerView.setBannerListener(new SASBannerView.BannerListener() {
            @Override
            public void onBannerAdLoaded(SASBannerView banner, SASAdElement adElement) {
                Log.d(TAG, "refreshAd - Banner loading completed");
                showPave(true);
            }

            @Override
            public void onBannerAdFailedToLoad(SASBannerView banner, Exception e) {
                Log.d(TAG, "refreshAd - Banner loading failed: " + e.getMessage());
                showPave(false);
            }

            @Override
            public void onBannerAdClicked(SASBannerView banner) {
            }

            @Override
            public void onBannerAdExpanded(SASBannerView banner) {
            }

            @Override
            public void onBannerAdCollapsed(SASBannerView banner) {
            }

            @Override
            public void onBannerAdResized(SASBannerView banner) {
            }

            @Override
            public void onBannerAdClosed(SASBannerView banner) {
                // A closed ad hides the whole frame, the same as a failed load.
                showPave(false);
            }

            @Override
            public void onBannerAdVideoEvent(SASBannerView banner, int videoEvent) {
            }
        });
        // The banner is attached before loadAd, and the frame keeps its current visibility until a
        // listener callback reaches showPave.
        addView(mBannerView);
        mBannerView.loadAd(adPlacement);
    }

    private void showPave(final boolean visible) {
        // Listener calls may come from another thread
        post(new Runnable() {
            @Override
            public void run() {
                setVisibility(visible ? VISIBLE : GONE);
            }
        });
    }
}
