/*
 * Hands every received broadcast unchanged to PushService's work queue, where notifications are
 * built off the main thread.
 */
package com.zenlano.lib.batch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(final Context context, final Intent intent) {
    PushService.enqueueWork(context, intent);
  }
}
