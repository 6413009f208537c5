package com.zenlano.lib.objects;

import android.content.Context;

import com.zenlano.lib.Constant;
import com.zenlano.lib.tools.Utils;

/**
 * Election settings from the remote config "all_results" (Gson): title, type ("legislatives" or
 * "presidential"), header images, error message, and the results and zones endpoints.
 */
public class ElectionParam {
    public String title;
    public String type;
    public String error_msg;
    public boolean has_error_action;
    public String image_mobile_url;
    public String image_portrait_url;
    public String image_landscape_url;
    public Apis apis;

    public boolean hasResults() {
        return apis != null && apis.results != null;
    }

    public boolean hasCountryResults() {
        return hasResults() && !Utils.isBlank(apis.results.country);
    }

    public boolean hasAreas() {
        return apis != null && apis.areas != null && !Utils.isBlank(apis.areas.filename);
    }

    /**
     * Header image: on tablets the landscape or portrait one, as the screen is, when given;
     * otherwise the mobile one.
     */
    public String getUrlImage(Context context) {
        if (Constant.IS_TABLET) {
            String url = Utils.isScreenLandscape(context) ? image_landscape_url : image_portrait_url;
            if (!Utils.isBlank(url)) {
                return url;
            }
        }
        return image_mobile_url;
    }

    public static class Apis {
        public Results results;
        public Areas areas;
    }

    /**
     * Base URLs; the zone's insee code is appended (country is used as is).
     */
    public static class Results {
        public String country;
        public String region;
        public String department;
        public String town;
        public String circonscription;
    }

    /**
     * The zones file: download URL, file name (also the asset election_zones/<filename>), version.
     */
    public static class Areas {
        public String url;
        public String filename;
        public int version;
    }
}
