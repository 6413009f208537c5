/*
 * Robolectric tests for DialogNewsletter, run from a launched HomeActivity against the stub
 * backend. Submitting the form sends a sign-up that BackendServer records, after which a
 * "newsletter" flag is stored in app_prefs and a confirmation dialog appears. Submission is
 * asynchronous, so the tests wait on the stored flag or the button's progress instead of idling
 * once. Further tests cover a request that fails with the backend stopped and a sign-up when no
 * first newsletter is configured.
 */
package com.zenlano.lib.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.zenlano.lib.R;
import com.zenlano.lib.TestSupport;
import com.zenlano.lib.activities.BaseHomeActivity;
import com.zenlano.lib.activities.HomeActivity;
import com.zenlano.lib.activities.HomeFlow;
import com.zenlano.lib.views.CircularProgressButton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NewsletterJobTest {

    private HomeActivity mHome;
    private SharedPreferences mPrefs;

    @Before
    public void setUp() {
        TestSupport.startBackend();
        mHome = HomeFlow.launchHome().get();
        // The same preference file the tests read the "newsletter" flag from.
        mPrefs = mHome.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void signUpIsSentAndRemembered() throws Exception {
        DialogNewsletter dialog = DialogNewsletter.newInstance(mHome, "paul.martin@example.org");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog form = dialog.getDialog();
        // the second newsletter (remote config) is offered, left unticked here
        assertEquals(View.VISIBLE, form.findViewById(R.id.newsletter_second).getVisibility());
        // Choosing this civility is what makes "civility" come back as "1" below.
        form.findViewById(R.id.newsletter_madame).performClick();
        ((EditText) form.findViewById(R.id.newsletter_first_name)).setText(" Paul ");
        ((EditText) form.findViewById(R.id.newsletter_last_name)).setText("Martin");
        form.findViewById(R.id.newsletter_good_plans).performClick();
        CircularProgressButton button = form.findViewById(R.id.newsletter_inscription);
        button.performClick();

        // The flag is written only after a successful response, so waiting for it also waits for
        // the request.
        assertTrue(TestSupport.waitFor(() -> mPrefs.getBoolean("newsletter", false)));
        // Progress 100 is the button's success state.
        assertEquals(100, button.getProgress());
        List<Map<String, String>> signUps = BackendServer.newsletters();
        // The latest recorded entry is read, so any earlier sign-ups in the list do not matter.
        Map<String, String> sent = signUps.get(signUps.size() - 1);
        assertEquals("paul.martin@example.org", sent.get("email"));
        assertEquals("1", sent.get("civility"));
        assertEquals("Paul", sent.get("first_name"));
        assertEquals("Martin", sent.get("last_name"));
        assertEquals("true", sent.get("good_plans"));
        JSONObject optIns = new JSONObject(sent.get("newsletters"));
        // The first newsletter is opted in without being touched, while the unticked second one is
        // sent as false.
        assertTrue(optIns.getBoolean("lettre-du-matin"));
        assertFalse(optIns.getBoolean("lettre-sport"));
        JSONObject fields = new JSONObject(sent.get("fields"));
        assertEquals("actualite", fields.getString("topic"));
        assertEquals("app-in-feed", fields.getString("source"));
        assertTrue(fields.getString("name").startsWith("App-actualite-Android "));

        // the confirmation's OK closes the sign-up dialog
        AlertDialog confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation text must appear somewhere in the dialog's view tree.
        assertTrue(TestSupport.withText(confirmation.getWindow().getDecorView(), mHome.getString(R.string.newsletter_send_ok)) != null);
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(form.isShowing());
    }

    @Test
    public void failedSignUpResetsTheButtonAndKeepsTheForm() {
        DialogNewsletter dialog = DialogNewsletter.newInstance(mHome, "paul.martin@example.org");
        shadowOf(Looper.getMainLooper()).idle();
        CircularProgressButton button = dialog.getDialog().findViewById(R.id.newsletter_inscription);
        // With the backend stopped the request fails; the finally block restarts it even when the
        // wait fails, so later tests still have a backend.
        BackendServer.stop();
        try {
            button.performClick();
            // Progress -1 is the button's error state.
            assertTrue(TestSupport.waitFor(() -> button.getProgress() == -1));
        } finally {
            TestSupport.startBackend();
        }
        // Two simulated seconds are enough for the button to go back from -1 to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, button.getProgress());
        // No key at all, not just false, so a failed sign-up writes nothing.
        assertFalse(mPrefs.contains("newsletter"));
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void signUpWithoutAFirstNewsletterConfigured() throws Exception {
        // mInsertion is static and read by the dialog, so clearing its first newsletter here
        // changes what the form offers and sends.
        BaseHomeActivity.mInsertion.mMarketing.newsletter = null;
        DialogNewsletter dialog = DialogNewsletter.newInstance(mHome, "paul.martin@example.org");
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getDialog().findViewById(R.id.newsletter_second).performClick();
        dialog.getDialog().findViewById(R.id.newsletter_inscription).performClick();
        assertTrue(TestSupport.waitFor(() -> mPrefs.getBoolean("newsletter", false)));
        List<Map<String, String>> signUps = BackendServer.newsletters();
        JSONObject optIns = new JSONObject(signUps.get(signUps.size() - 1).get("newsletters"));
        // Only the ticked second newsletter is sent, so the opt-in object has exactly one key.
        assertEquals(1, optIns.length());
        assertTrue(optIns.getBoolean("lettre-sport"));
    }
}
