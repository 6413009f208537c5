/*
 * Wraps a Taboola widget as a MoPub custom banner and relays widget events as MoPub banner
 * callbacks. loadBanner builds one string map from server extras and then local extras, and strips
 * MoPub's own bookkeeping keys. It then lets MediationUtils apply the known settings before
 * pushing the leftover entries as commands and fetching content. The listener and container saved
 * in loadBanner are what the later callbacks report to, so loadBanner must come first.
 */
package com.cyratra.android;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;
import com.cyratra.android.listeners.MediationEventListener;
import com.cyratra.android.utils.Logger;
import com.cyratra.android.utils.MediationUtils;

import java.util.HashMap;
import java.util.Map;

public class MoPubCustomEventBanner extends CustomEventBanner implements MediationEventListener {
    private static final String TAG = MoPubCustomEventBanner.class.getSimpleName();
    private static final String MEDIATED_VIA_VALUE_MOPUB = "mopub";
    /**
     * MoPub-supplied keys that are deleted from the merged map so they are never pushed to the
     * widget as commands.
     */
    private static final String[] IGNORED_PARAMETERS = {
            "Clickthrough-Url",
            "mopub-intent-ad-report",
            "com_mopub_ad_width", "com_mopub_ad_height",
            "broadcastIdentifier"
    };
    private CustomEventBannerListener mCustomEventBannerListener;
    private LinearLayout mTaboolaContainer;

    @Override
    protected void loadBanner(Context context, CustomEventBannerListener customEventBannerListener, Map<String, Object> serverExtras, Map<String, String> localExtras) {
        Logger.d(TAG, "loadBanner :: creating ad view");

        this.mCustomEventBannerListener = customEventBannerListener;

        Map<String, String> properties = new HashMap<>();
        // Server extra values of any type become strings via toString; null values are dropped.
        for (String key : serverExtras.keySet()) {
            Object value = serverExtras.get(key);
            if (value != null) properties.put(key, value.toString());
        }
        // Local extras are merged second, so they override server extras that share a key.
        for (String key : localExtras.keySet()) {
            String value = localExtras.get(key);
            if (value != null) properties.put(key, value);
        }
        // Removal happens after both merges, so these keys are stripped whichever source supplied
        // them.
        for (String param : IGNORED_PARAMETERS) {
            properties.remove(param);
        }

        TaboolaWidget taboolaWidget = new TaboolaWidget(context);
        taboolaWidget.setMediationEventListener(this);
        taboolaWidget.setMediatedVia(MEDIATED_VIA_VALUE_MOPUB);
        MediationUtils.fillProperties(taboolaWidget, properties);

        taboolaWidget.pushCommands(properties);
        taboolaWidget.fetchContent();
        Logger.d(TAG, "loadBanner :: ad view created, waiting to load");

        mTaboolaContainer = new LinearLayout(context);
        mTaboolaContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mTaboolaContainer.addView(taboolaWidget);
    }

    @Override
    public void onAdLoaded() {
        Logger.d(TAG, "ad successfully loaded");
        mCustomEventBannerListener.onBannerLoaded(mTaboolaContainer);
    }

    @Override
    public void onAdFailedToLoad(String reason) {
        Logger.e(TAG, "Failed to load Taboola ad. reason: " + reason);
        // The reason string is only logged; MoPub always gets UNSPECIFIED.
        mCustomEventBannerListener.onBannerFailed(MoPubErrorCode.UNSPECIFIED);
    }

    @Override
    public void onAdClicked() {
        mCustomEventBannerListener.onBannerClicked();
    }

    @Override
    public void onAdOpened() {
        // Widget open and close are reported to MoPub as banner expand and collapse.
        mCustomEventBannerListener.onBannerExpanded();
    }

    @Override
    public void onAdClosed() {
        mCustomEventBannerListener.onBannerCollapsed();
    }

    @Override
    public void onAdLeftApplication() {
        mCustomEventBannerListener.onLeaveApplication();
    }

    @Override
    protected void onInvalidate() {
        // Do nothing
    }
}
