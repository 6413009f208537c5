/*
 * Handles a push notification's share action: reads the message and URL from the wrapped push
 * intent, closes the notification shade, then starts sharing when a URL is present or shows an
 * error toast otherwise.
 */
package com.zenlano.lib.batch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.zenlano.lib.R;
import com.zenlano.lib.tools.Utils;

public class PushShareListener extends BroadcastReceiver {

  public final static String TAG = PushShareListener.class.getSimpleName();

  @Override
  public void onReceive(final Context context, final Intent intent) {

    Log.d(TAG, "Push shared!");

    Intent batchIntent = intent.getParcelableExtra(PushService.INTENT_BATCH);
    String msg = batchIntent.getStringExtra("msg");
    String url = batchIntent.getStringExtra("url");

    // Closes the notification shade so it does not cover the sharing screen.
    context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

    if (!Utils.isBlank(url)) {

      Utils.share(context, msg, msg, url, true);

    }
    else {
      Toast.makeText(context, R.string.action_share_nok, Toast.LENGTH_SHORT).show();
    }

  }

}
