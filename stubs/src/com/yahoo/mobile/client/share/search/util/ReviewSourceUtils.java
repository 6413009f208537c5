// Stand-in for the Yahoo search SDK's ReviewSourceUtils (SDK not available): display name of a review source.
package com.yahoo.mobile.client.share.search.util;

public class ReviewSourceUtils {

    // "yahoo" -> "Yahoo", "yelp" -> "Yelp".
    public static String getDisplayName(String source) {
        if (source == null || source.isEmpty()) {
            return source;
        }
        return Character.toUpperCase(source.charAt(0)) + source.substring(1).toLowerCase();
    }
}
