// Stand-in for Ogury's consent manager (com.ogury.cm.OguryChoiceManager, not served): there is no
// consent screen to show, so ask() answers NO_ANSWER through the listener on the main thread.
package com.ogury.cm;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class OguryChoiceManager {

    public enum Answer {
        NO_ANSWER
    }

    public static void ask(Activity activity, final OguryConsentListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Answer.NO_ANSWER);
            }
        });
    }
}
