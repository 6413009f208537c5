package com.zenlano.lib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

/** Robolectric takes this in place of App for every test: a device grants the manifest's permissions at install. */
public class TestApp extends App {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE);
        super.onCreate();
    }
}
