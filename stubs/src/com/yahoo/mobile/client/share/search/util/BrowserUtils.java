// Stand-in for the Yahoo search SDK's BrowserUtils (SDK not available): opens a URL in the browser.
package com.yahoo.mobile.client.share.search.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class BrowserUtils {

    // extras (may be null) are added to the intent; source names the calling screen, unused here.
    public static void openUrl(Context context, String url, Bundle extras, String source) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
