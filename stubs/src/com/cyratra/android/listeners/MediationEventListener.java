// Stand-in for the Taboola SDK's MediationEventListener (not served).
package com.cyratra.android.listeners;

public interface MediationEventListener {

    void onAdLoaded();

    void onAdFailedToLoad(String reason);

    void onAdClicked();

    void onAdOpened();

    void onAdClosed();

    void onAdLeftApplication();
}
