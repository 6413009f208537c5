// Stand-in for the Batch SDK's user data editor (com.batch.android.BatchUserDataEditor, not
// served): changes are collected and written to the device's "batch_stub" preferences on save().
package com.batch.android;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BatchUserDataEditor {

    private boolean mIdentifierChanged;
    private String mIdentifier;
    private final List<String[]> mTagChanges = new ArrayList<>();

    BatchUserDataEditor() {
    }

    /**
     * Null removes the identifier.
     */
    public BatchUserDataEditor setIdentifier(String identifier) {
        mIdentifierChanged = true;
        mIdentifier = identifier;
        return this;
    }

    public BatchUserDataEditor addTag(String collection, String tag) {
        mTagChanges.add(new String[]{"add", collection, tag});
        return this;
    }

    public BatchUserDataEditor removeTag(String collection, String tag) {
        mTagChanges.add(new String[]{"remove", collection, tag});
        return this;
    }

    /**
     * In this stub, save() only writes the identifier and tag sets to the device's shared
     * preferences and sends nothing, while the Batch SDK synchronizes these changes with its
     * servers.
     */
    public void save() {
        SharedPreferences prefs = Batch.prefs();
        SharedPreferences.Editor edit = prefs.edit();
        if (mIdentifierChanged) {
            edit.putString("identifier", mIdentifier);
        }
        Map<String, Set<String>> tagsByKey = new HashMap<>();
        for (String[] change : mTagChanges) {
            String key = "tags_" + change[1];
            if (!tagsByKey.containsKey(key)) {
                tagsByKey.put(key, new HashSet<>(prefs.getStringSet(key, new HashSet<String>())));
            }
            if (change[0].equals("add")) {
                tagsByKey.get(key).add(change[2]);
            } else {
                tagsByKey.get(key).remove(change[2]);
            }
        }
        for (Map.Entry<String, Set<String>> entry : tagsByKey.entrySet()) {
            edit.putStringSet(entry.getKey(), entry.getValue());
        }
        edit.apply();
    }
}
