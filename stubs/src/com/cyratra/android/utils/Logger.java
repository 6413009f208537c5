// Stand-in for the Taboola SDK's Logger (not served): writes to android.util.Log.
package com.cyratra.android.utils;

import android.util.Log;

public class Logger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
