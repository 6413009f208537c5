/*
 * Tests the settings screen opened from the home menu: the main push switch, the live-event alert
 * switch tied to the remote push inscription, and the font size choice with its HTML preview. Each
 * test starts the backend and a home through HomeFlow, and openSettings clicks the menu item and
 * takes the SettingsActivity it started. State is read back from the "app_prefs" and "batch_stub"
 * preferences and from Batch.Push. Opening settings a second time shows that the choices persist.
 */
package com.zenlano.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.batch.android.Batch;
import com.batch.android.PushNotificationType;
import com.zenlano.lib.R;
import com.zenlano.lib.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.EnumSet;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    /**
     * The tag of the remote push inscription in the test data. It appears in the preference key
     * and in the Batch opt-in tag set.
     */
    private static final String TAG = "presidentielle_2027";

    private HomeActivity mHome;

    @Before
    public void setUp() {
        TestSupport.startBackend();
        mHome = HomeFlow.launchHome().get();
    }

    @After
    public void tearDown() {
        HomeFlow.closeHomes();
    }

    private SettingsActivity openSettings() {
        // Acts as a tap on the toolbar's settings item, which is how the screen is opened for
        // real.
        shadowOf(mHome).clickMenuItem(R.id.action_settings);
        // Returns the SettingsActivity that home started, so each call gives a fresh instance.
        return HomeFlow.next(mHome, SettingsActivity.class);
    }

    private static String preview(SettingsActivity settings) {
        // Reads the HTML last given to loadDataWithBaseURL, so each call sees the preview for the
        // current font.
        return shadowOf((WebView) settings.findViewById(R.id.settings_webview)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void pushAlertsAndFontSize() {
        SettingsActivity settings = openSettings();
        SharedPreferences prefs = settings.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        // A separate preferences file that stands in for Batch's storage, where the opt-in tags
        // can be read.
        SharedPreferences batch = settings.getSharedPreferences("batch_stub", Context.MODE_PRIVATE);
        SwitchCompat push = settings.findViewById(R.id.settings_notifications);
        SwitchCompat alerts = settings.findViewById(R.id.settings_notifications_evenementiel);
        assertEquals("Version 6.1.0", ((TextView) settings.findViewById(R.id.settings_version)).getText().toString());

        // push on: the live-event alert switch shows, titled by the remote push inscription
        assertTrue(push.isChecked());
        assertEquals(View.VISIBLE, alerts.getVisibility());
        assertEquals("Alertes présidentielle", alerts.getText().toString());
        // Turning alerts on must write both the per-tag preference and the Batch tag set.
        alerts.performClick();
        assertTrue(prefs.getBoolean("push_inscription_" + TAG, false));
        assertEquals(Collections.singleton(TAG), batch.getStringSet("tags_push_optin", null));

        // Turning push off stores false, sets Batch notification types to NONE and hides the alert
        // switch.
        push.performClick();
        assertFalse(prefs.getBoolean("notifications", true));
        assertEquals(EnumSet.of(PushNotificationType.NONE), Batch.Push.getNotificationsType(settings));
        assertEquals(View.GONE, alerts.getVisibility());
        // Turning push back on restores the four notification types.
        push.performClick();
        assertTrue(prefs.getBoolean("notifications", false));
        assertEquals(EnumSet.of(PushNotificationType.ALERT, PushNotificationType.LIGHTS, PushNotificationType.SOUND,
                PushNotificationType.VIBRATE), Batch.Push.getNotificationsType(settings));
        assertEquals(View.VISIBLE, alerts.getVisibility());
        // The alert switch is still checked because its preference was kept while push was off.
        assertTrue(alerts.isChecked());

        // font size: medium by default, large chosen, stored and previewed
        assertTrue(settings.findViewById(R.id.settings_font_size_medium).isActivated());
        assertTrue(preview(settings).contains("font-medium"));
        settings.findViewById(R.id.settings_font_size_large).performClick();
        // Large is stored as 2. The fallback of 1 only applies if nothing was written.
        assertEquals(2, prefs.getInt("fontsize", 1));
        assertFalse(settings.findViewById(R.id.settings_font_size_medium).isActivated());
        // The preview's class joins the font class with "no-live".
        assertTrue(preview(settings).contains("class='font-large no-live'"));
        assertTrue(preview(settings).contains("Par courrier-valbrune.example"));

        // reopened: the stored choices are shown
        SettingsActivity again = openSettings();
        assertTrue(again.findViewById(R.id.settings_font_size_large).isActivated());
        assertTrue(preview(again).contains("font-large"));
        assertTrue(((SwitchCompat) again.findViewById(R.id.settings_notifications_evenementiel)).isChecked());
    }

    @Test
    public void alertSwitchHiddenWithoutActiveInscriptionOrPush() {
        // apply() updates the in-memory preferences at once, so the screen opened next already
        // sees push off.
        mHome.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean("notifications", false).apply();
        SettingsActivity settings = openSettings();
        assertFalse(((SwitchCompat) settings.findViewById(R.id.settings_notifications)).isChecked());
        assertEquals(View.GONE, settings.findViewById(R.id.settings_notifications_evenementiel).getVisibility());

        mHome.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean("notifications", true).apply();
        // mInsertion is static. Making the inscription inactive alone must hide the alert switch
        // even with push on.
        BaseHomeActivity.mInsertion.mPushInscription.active = false;
        settings = openSettings();
        assertEquals(View.GONE, settings.findViewById(R.id.settings_notifications_evenementiel).getVisibility());
    }
}
