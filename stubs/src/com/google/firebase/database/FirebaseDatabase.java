// Stand-in for Firebase Realtime Database's FirebaseDatabase (the SDK is not served): the database
// URL comes from the default FirebaseApp's options, as in the real SDK, and nodes are read over HTTP.
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

public class FirebaseDatabase {

    private final String mUrl;

    private FirebaseDatabase(String url) {
        mUrl = url;
    }

    public static FirebaseDatabase getInstance() {
        return new FirebaseDatabase(FirebaseApp.getInstance().getOptions().getDatabaseUrl());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(mUrl + "/" + path + ".json");
    }
}
