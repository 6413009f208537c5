// Stand-in for the Batch push SDK's entry point (com.batch.android.Batch, not served). Push
// notification types, the user identifier and tags are kept on the device in the "batch_stub"
// SharedPreferences; events are logged. What makes an intent a Batch push: see BatchPushPayload.
// Calls without a Context reach the app through the default FirebaseApp, set up by the Application.
package com.batch.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import java.util.EnumSet;

public final class Batch {

    static final String TAG = "Batch";
    private static final String PREFS = "batch_stub";
    private static final String KEY_TYPES = "notification_types";
    private static final String KEY_LAST_DISPLAYED = "last_displayed_push";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static SharedPreferences prefs() {
        return prefs(FirebaseApp.getInstance().getApplicationContext());
    }

    public static final class Push {

        public static void setNotificationsType(EnumSet<PushNotificationType> types) {
            StringBuilder names = new StringBuilder();
            for (PushNotificationType type : types) {
                names.append(names.length() == 0 ? "" : ",").append(type.name());
            }
            prefs().edit().putString(KEY_TYPES, names.toString()).apply();
        }

        /**
         * Null until types have been set.
         */
        public static EnumSet<PushNotificationType> getNotificationsType(Context context) {
            String names = prefs(context).getString(KEY_TYPES, null);
            if (names == null) {
                return null;
            }
            EnumSet<PushNotificationType> types = EnumSet.noneOf(PushNotificationType.class);
            for (String name : names.split(",")) {
                if (!name.isEmpty()) {
                    types.add(PushNotificationType.valueOf(name));
                }
            }
            return types;
        }

        /**
         * True for a Batch push (an intent with the payload extra) unless notifications are off.
         */
        public static boolean shouldDisplayPush(Context context, Intent intent) {
            if (intent == null || intent.getStringExtra(BatchPushPayload.EXTRA_PAYLOAD) == null) {
                return false;
            }
            EnumSet<PushNotificationType> types = getNotificationsType(context);
            return types == null || !types.contains(PushNotificationType.NONE);
        }

        /**
         * Copies the push's payload to the intent that opens the app, under the open-data extra (so
         * that intent is not itself taken for a push).
         */
        public static void appendBatchData(Intent from, Intent to) {
            if (from != null && from.hasExtra(BatchPushPayload.EXTRA_PAYLOAD)) {
                to.putExtra(BatchPushPayload.EXTRA_OPEN_DATA, from.getStringExtra(BatchPushPayload.EXTRA_PAYLOAD));
            }
        }

        public static void onNotificationDisplayed(Context context, Intent intent) {
            String payload = intent.getStringExtra(BatchPushPayload.EXTRA_PAYLOAD);
            prefs(context).edit().putString(KEY_LAST_DISPLAYED, payload).apply();
            Log.i(TAG, "Notification displayed: " + payload);
        }
    }

    public static final class User {

        public static BatchUserDataEditor editor() {
            return new BatchUserDataEditor();
        }

        public static BatchUserDataEditor getEditor() {
            return editor();
        }

        public static void trackEvent(String event, String label) {
            Log.i(TAG, "Event tracked: " + event + " (" + label + ")");
        }
    }
}
