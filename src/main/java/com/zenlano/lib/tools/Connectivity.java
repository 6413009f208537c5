/*
 * Static network checks built on the active network that ConnectivityManager reports. They tell
 * whether it is connected, whether the mobile data setting is on, and whether the connection is
 * fast enough. Any non-mobile link counts as fast, and only a fixed list of 2G-era mobile subtypes
 * counts as slow.
 */
package com.zenlano.lib.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Network state: connected, mobile data switched on, connection fast enough for ads.
 */
public class Connectivity {

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when there is no active network, and each caller checks for that.
        return cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isDataEnabled(Context context) {
        // Reads the global "mobile_data" setting; when it is absent, the default of 1 counts as
        // enabled.
        return Settings.Global.getInt(context.getContentResolver(), "mobile_data", 1) == 1;
    }

    /**
     * Wi-Fi, Ethernet or mobile data faster than 2G.
     */
    public static boolean isConnectedFast(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return false;
        }
        // A connected non-mobile type such as Wi-Fi or Ethernet is fast without looking at its
        // subtype.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            default:
                // Any subtype not listed, such as LTE or an unknown one, counts as fast.
                return true;
        }
    }
}
