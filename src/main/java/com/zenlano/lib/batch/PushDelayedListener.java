/*
 * Handles the "later" action by dismissing the shown notification, closing the notification shade
 * and scheduling PushReceiver to run again after DELAY_PUSH milliseconds with the same extras. The
 * re-sent intent carries INTENT_BATCH and NOTIFICATION_ID, which PushService uses when the outer
 * intent is not itself a displayable push, so the notification is shown again under the same id.
 */
package com.zenlano.lib.batch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.batch.android.Batch;

public class PushDelayedListener extends BroadcastReceiver {

  public final static String TAG = PushDelayedListener.class.getSimpleName();

  /**
   * 5000 ms, that is five seconds, counted on the elapsed-realtime clock.
   */
  private int DELAY_PUSH = 5000;

  @Override
  public void onReceive(final Context context, final Intent intent) {

    Log.d(TAG, "Push delayed!");

    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

    // Falls back to -1 when no id was attached.
    int idNotification = intent.getIntExtra(PushService.NOTIFICATION_ID, -1);

    Intent batchIntent = intent.getParcelableExtra(PushService.INTENT_BATCH);

    // on ferme la notification
    notificationManager.cancel(idNotification);

    // Closes the notification shade after the button is tapped.
    context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

    // relance après un certain délai
    Intent serviceIntent = new Intent(context, PushReceiver.class);

    // Copies every extra, including INTENT_BATCH and NOTIFICATION_ID, onto the delayed intent.
    serviceIntent.putExtras(intent);

    Batch.Push.appendBatchData(batchIntent, serviceIntent);

    // The notification id is the request code; FLAG_UPDATE_CURRENT swaps in the new extras when a
    // matching pending intent already exists.
    final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, idNotification, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    final long triggerAt = SystemClock.elapsedRealtime() + DELAY_PUSH;

    final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    // Elapsed time ignores wall-clock changes and the wakeup type wakes the device, though the
    // system may defer a set() alarm.
    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent);
  }
}
