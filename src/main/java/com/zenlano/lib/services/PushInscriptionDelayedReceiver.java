/*
 * Forwards a delayed broadcast to PushInscriptionDelayedService while holding a wake lock, keeping
 * the broadcast's extras on the same intent.
 */
package com.zenlano.lib.services;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class PushInscriptionDelayedReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Explicitly target PushInscriptionDelayedService
        Intent monService = intent.setComponent(new ComponentName(context.getPackageName(), PushInscriptionDelayedService.class.getName()));
        // The wake lock stays held until the service calls completeWakefulIntent with this intent.
        startWakefulService(context, monService);

        setResultCode(Activity.RESULT_OK);
    }

}
