package com.zenlano.lib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.adjust.sdk.Adjust;
import com.google.firebase.FirebaseApp;

/**
 * Robolectric takes this in place of App for every test: a device grants the manifest's permissions at install,
 * each test's application gets its own default FirebaseApp (the Batch and database stand-ins reach it there), and
 * Adjust stays offline (its servers can't be reached from here).
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE);
        FirebaseApp.clearInstancesForTest();
        super.onCreate();
        Adjust.setOfflineMode(true);
    }
}
