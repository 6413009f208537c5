/*
 * Describes one feed event that carries either a static image set or a dynamic text block, picks
 * the image URL that fits the device and orientation, and decides whether the event can be shown.
 */
package com.zenlano.lib.objects;

import android.content.Context;

import com.zenlano.lib.Constant;
import com.zenlano.lib.tools.Utils;

public class EventInfeed {
    public String tag;
    public StaticContent static_content;
    public DynamicContent dynamic_content;
    public String deeplink_url;
    public boolean active;

    public boolean isActive() {
        return active;
    }

    /**
     * On a tablet, landscape orientation with a non-blank landscape URL returns that URL. A tablet
     * in landscape without one fails the portrait test on orientation, so the mobile URL is
     * returned, and that URL may be null.
     */
    public String getStaticImageUrl(final Context context) {
        //--tablet in landscape mode: landscape image if available
        //--tablet in portrait mode: portrait image if available
        //--otherwise the mobile image
        if (static_content != null) {
            if (Utils.isBlank(static_content.image_landscape_url) == false && Constant.IS_TABLET && Utils.isScreenLandscape(context) == true)
                return static_content.image_landscape_url;
            if (Utils.isBlank(static_content.image_portrait_url) == false && Constant.IS_TABLET && Utils.isScreenLandscape(context) == false)
                return static_content.image_portrait_url;
            else
                return static_content.image_mobile_url;
        }
        return null;
    }

    public boolean isDynamicContent() {
        if (dynamic_content != null && Utils.isBlank(dynamic_content.title) == false)
            return true;
        return false;
    }


    public boolean isDisplayable() {
        // Shown when it has a non-blank dynamic title, or else a static block with a non-blank
        // portrait URL. The mobile and landscape URLs play no part in this test.
        if (isDynamicContent() == false)
            if (static_content == null || Utils.isBlank(static_content.image_portrait_url) == true)
                return false;
        return true;
    }

    public static class StaticContent {
        public String image_portrait_url;
        public String image_landscape_url;
        public String image_mobile_url;
    }

    public static class DynamicContent {
        public String title;
        public String background_color_hex;
        public String text_color_hex;
        public String picto_url;
    }
}
