// Stand-in for the Yahoo search SDK's TypefaceUtils2 (SDK not available): its icon font is not
// available, so the icon glyphs in the layout are plain characters shown in the default typeface.
package com.yahoo.mobile.client.share.search.util;

import android.content.Context;
import android.graphics.Typeface;

public class TypefaceUtils2 {

    public static Typeface getIconTypeface(Context context) {
        return Typeface.DEFAULT;
    }
}
