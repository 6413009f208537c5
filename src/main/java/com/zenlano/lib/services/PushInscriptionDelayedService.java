package com.zenlano.lib.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * IntentService handles one intent at a time on a worker thread and stops itself when the queue is
 * empty.
 */
public class PushInscriptionDelayedService extends IntentService {

    public static final String BATCH_TAG = "batch_tag";

    public static final String TAG = PushInscriptionDelayedService.class.getSimpleName();

    public PushInscriptionDelayedService() {
        super("PushInscriptionDelayedService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // With no tag extra, the intent is ignored.
        String tag = intent.getStringExtra(BATCH_TAG);
        if (tag != null) {

            Log.i(TAG, "Remove tag " + tag + " from preferences");
            SharedPreferences prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);

            // Remove tag if it exists and if the value is not true (because we don't want to remove the tag when the value is true)
            if (prefs.contains("push_inscription_" + tag) && !prefs.getBoolean("push_inscription_" + tag, false)) {
                // apply writes asynchronously; the removal is visible in memory at once.
                prefs.edit().remove("push_inscription_" + tag).apply();
            }
        }
        // Releases the wake lock the receiver took to start this service.
        PushInscriptionDelayedReceiver.completeWakefulIntent(intent);
    }
}
