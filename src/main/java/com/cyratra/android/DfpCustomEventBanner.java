/*
 * Wraps a Taboola widget as a banner for Google Mobile Ads custom-event mediation and forwards the
 * widget's events to the mediation listener. requestBannerAd merges the string values from the
 * extras bundle with the keys of the JSON server parameter into one property map. MediationUtils
 * consumes the known keys into widget setters, the rest are pushed as commands, and the fetch
 * starts. The widget is then wrapped in a LinearLayout. Later MediationEventListener callbacks use
 * the listener and container stored by that request, so requestBannerAd must run before any
 * callback arrives.
 */
package com.cyratra.android;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.cyratra.android.listeners.MediationEventListener;
import com.cyratra.android.utils.Logger;
import com.cyratra.android.utils.MediationUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DfpCustomEventBanner implements CustomEventBanner, MediationEventListener {
    private static final String TAG = DfpCustomEventBanner.class.getSimpleName();
    private static final String MEDIATED_VIA_VALUE_DFP = "dfp";
    /**
     * Set on each request; every forwarding callback below dereferences it.
     */
    private CustomEventBannerListener mCustomEventBannerListener;
    /**
     * Holds the view handed to the mediation listener once the widget reports a load.
     */
    private LinearLayout mTaboolaContainer;

    @Override
    public void requestBannerAd(
            Context context,
            CustomEventBannerListener customEventBannerListener,
            String serverParameter,
            AdSize size,
            MediationAdRequest mediationAdRequest,
            Bundle customEventExtras
    ) {
        Logger.d(TAG, "requestBannerAd :: creating ad view");

        this.mCustomEventBannerListener = customEventBannerListener;
        Map<String, String> properties = new HashMap<>();


        // Only bundle entries whose value is a String are kept; any other type yields null from
        // getString and is skipped.
        if (customEventExtras != null) {
            for (String key : customEventExtras.keySet()) {
                final String value = customEventExtras.getString(key);
                if (value != null) {

                    properties.put(key, value);
                }
            }
        } else {
            Logger.d(TAG, "requestBannerAd :: Bundle is null");
        }

        // JSON keys are applied after the bundle, so a key present in both takes the server
        // parameter's value.
        try {
            JSONObject jsonObject = new JSONObject(serverParameter);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = jsonObject.getString(key);
                properties.put(key, value);
            }
        } catch (JSONException e) {
            // Bad JSON is only logged; the request goes on with whatever the bundle supplied.
            Logger.e(TAG, "invalid JSON passed in the \"serverParameter\"");
        }

        TaboolaWidget taboolaWidget = new TaboolaWidget(context);
        taboolaWidget.setMediationEventListener(this);
        taboolaWidget.setMediatedVia(MEDIATED_VIA_VALUE_DFP);
        // fillProperties removes the keys it consumes, so pushCommands below receives only the
        // remaining entries.
        MediationUtils.fillProperties(taboolaWidget, properties);

        taboolaWidget.pushCommands(properties);
        taboolaWidget.fetchContent();
        Logger.d(TAG, "requestBannerAd :: ad view created, waiting to load");

        mTaboolaContainer = new LinearLayout(context);
        mTaboolaContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mTaboolaContainer.addView(taboolaWidget);
    }

    @Override
    public void onAdLoaded() {
        Logger.d(TAG, "ad successfully loaded");
        mCustomEventBannerListener.onAdLoaded(mTaboolaContainer);
    }

    @Override
    public void onAdFailedToLoad(String reason) {
        Logger.e(TAG, "Failed to load Taboola ad. reason: " + reason);
        // The reason text is only logged; the mediation listener always receives the fixed code
        // -1.
        mCustomEventBannerListener.onAdFailedToLoad(-1);
    }

    @Override
    public void onAdClicked() {
        mCustomEventBannerListener.onAdClicked();
    }

    @Override
    public void onAdOpened() {
        mCustomEventBannerListener.onAdOpened();
    }

    @Override
    public void onAdClosed() {
        mCustomEventBannerListener.onAdClosed();
    }

    @Override
    public void onAdLeftApplication() {
        mCustomEventBannerListener.onAdLeftApplication();
    }

    @Override
    public void onPause() {
        // Do nothing
    }

    @Override
    public void onResume() {
        // Do nothing
    }

    @Override
    public void onDestroy() {
        // Do nothing
    }
}
