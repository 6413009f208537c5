/*
 * Translates a flat string property map into Taboola widget settings. Six keys go straight to
 * chained setters, three optional keys are parsed as booleans, and all nine are then removed from
 * the map. The map is mutated in place, so callers must call this before using the map for
 * anything that should see only the unconsumed entries.
 */
package com.cyratra.android.utils;

import com.cyratra.android.TaboolaWidget;

import java.util.Map;

public class MediationUtils {
    public static void fillProperties(TaboolaWidget taboolaWidget, Map<String, String> properties) {
        // Absent keys pass null to these setters.
        taboolaWidget
                .setPublisher(properties.get("publisher"))
                .setMode(properties.get("mode"))
                .setPlacement(properties.get("placement"))
                .setPageType(properties.get("page_type"))
                .setTargetType(properties.get("target_type"))
                .setPageUrl(properties.get("url"));

        String scrollEnabledString = properties.get("scroll_enabled");
        String autoResizeHeightString = properties.get("auto_resize_height");
        String itemClickEnabledString = properties.get("item_click_enabled");

        // A boolean setter is called only when its key is present; Boolean.parseBoolean gives true
        // only for "true" in any case, so a value such as "yes" sets false.
        if (scrollEnabledString != null) {
            taboolaWidget.setScrollEnabled(Boolean.parseBoolean(scrollEnabledString));
        }
        if (autoResizeHeightString != null) {
            taboolaWidget.setAutoResizeHeight(Boolean.parseBoolean(autoResizeHeightString));
        }
        if (itemClickEnabledString != null) {
            taboolaWidget.setItemClickEnabled(Boolean.parseBoolean(itemClickEnabledString));
        }

        // Consumed keys are deleted from the caller's map, which the banner adapters then push as
        // commands.
        properties.remove("publisher");
        properties.remove("mode");
        properties.remove("placement");
        properties.remove("page_type");
        properties.remove("target_type");
        properties.remove("url");
        properties.remove("scroll_enabled");
        properties.remove("auto_resize_height");
        properties.remove("item_click_enabled");
    }
}
