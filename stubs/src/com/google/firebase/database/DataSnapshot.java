// Stand-in for Firebase Realtime Database's DataSnapshot (the SDK is not served): holds the node's
// JSON and maps it with Gson.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

public class DataSnapshot {

    private final JsonElement mJson;

    DataSnapshot(JsonElement json) {
        mJson = json;
    }

    public <T> T getValue(Class<T> valueType) {
        try {
            return new Gson().fromJson(mJson, valueType);
        } catch (JsonParseException e) {
            throw new DatabaseException("Failed to convert value to " + valueType.getName(), e);
        }
    }
}
