/*
 * Cases for the timed reset of push opt-in answers. An alarm broadcast to
 * PushInscriptionDelayedReceiver carries a batch_tag, and the receiver passes it on to
 * PushInscriptionDelayedService. The service drops a "later" answer stored as
 * push_inscription_<tag> (false) and keeps a yes answer and other tags. The alarm helper sends the
 * broadcast, idles the main looper so the receiver runs, then builds the started service and waits
 * for it to stop itself.
 */
package com.zenlano.lib.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.zenlano.lib.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushInscriptionDelayedJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    /** The opt-in module's "later" alarm goes off: the receiver hands it to the service, which handles it on its worker. */
    private void alarm(String tag) {
        Intent alarm = new Intent(app, PushInscriptionDelayedReceiver.class);
        // With a null tag the intent carries no batch_tag extra, which checks that such an alarm
        // removes nothing.
        if (tag != null) {
            alarm.putExtra("batch_tag", tag);
        }
        app.sendBroadcast(alarm);
        // The receiver runs on the main looper, so idling it delivers the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PushInscriptionDelayedService.class.getName(), start.getComponent().getClassName());
        PushInscriptionDelayedService service = Robolectric.buildService(PushInscriptionDelayedService.class, start).create().startCommand(0, 1).get();
        // the IntentService stops itself once its queue is empty
        assertTrue(TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf()));
    }

    @Test
    public void laterAnswerExpiresSoTheModuleShowsAgain() {
        prefs.edit().putBoolean("push_inscription_elections", false).apply();
        alarm("elections");
        // The false answer is gone, so the module counts as unanswered.
        assertFalse(prefs.contains("push_inscription_elections"));
    }

    @Test
    public void yesAnswerAndOtherTagsAreKept() {
        prefs.edit().putBoolean("push_inscription_elections", true).putBoolean("push_inscription_sport", false).apply();
        alarm("elections");
        alarm(null);
        // A true answer outlives its own tag's alarm.
        assertTrue(prefs.getBoolean("push_inscription_elections", false));
        // sport's false answer is kept because no alarm named sport.
        assertTrue(prefs.contains("push_inscription_sport"));
    }
}
