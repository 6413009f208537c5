package com.zenlano.lib.objects;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Index {
    public static final String TAG = "Index";
    public List<MenuEntry> mListEntry = new ArrayList<>();
    public List<MenuEntry> mListPagerEntry = new ArrayList<>();

    /**
     * Used to parse json index configuration
     *
     * @param jsonArray the menu entries as json
     */
    public void fromJson(JSONArray jsonArray) {
        // Clearing first makes each call replace the previous entries instead of appending to
        // them.
        this.mListEntry.clear();
        this.mListPagerEntry.clear();

        Gson gson = new Gson();
        MenuEntry menuEntry;
        for (int i = 0; i < jsonArray.length(); i++) {
            menuEntry = gson.fromJson(jsonArray.optString(i), MenuEntry.class);
            this.mListEntry.add(menuEntry);

            // direct actions are not shown as pager pages
            if (menuEntry.isDirectAction() == false) {
                // The pager list holds the same MenuEntry instances as mListEntry, in the same
                // order, leaving out direct actions.
                this.mListPagerEntry.add(menuEntry);
            }

        }
    }
}
