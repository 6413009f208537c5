// Stand-in for the Yahoo search SDK's UrlUtils (SDK not available): a URL shortened for display.
package com.yahoo.mobile.client.share.search.util;

public class UrlUtils {

    // "https://www.example.com/" -> "example.com"
    public static String getDisplayUrl(String url) {
        String display = url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "");
        if (display.startsWith("www.")) {
            display = display.substring(4);
        }
        if (display.endsWith("/")) {
            display = display.substring(0, display.length() - 1);
        }
        return display;
    }
}
