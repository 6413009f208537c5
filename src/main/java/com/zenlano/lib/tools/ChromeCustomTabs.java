package com.zenlano.lib.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Opens a web page in the browser with a plain view intent.
 */
public class ChromeCustomTabs {
    public static final String TAG = "ChromeCustomTabs";

    public static void launchStandardTab(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "launchStandardTab no browser for " + url, e);
        }
    }
}
