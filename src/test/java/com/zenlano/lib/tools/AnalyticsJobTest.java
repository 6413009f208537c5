/*
 * Cases for the analytics sent on launch, home, drawer navigation and the article page. Xiti hits
 * are read from the log under its tag and Batch events from the "Batch" log tag. Adjust events and
 * Crashlytics keys are captured by shadows into static collections, which setUp clears because
 * they outlive a case. Mediametrie pings are counted by asking the stub backend for the list it
 * received; pinged compares that count with an earlier one and the last query string.
 */
package com.zenlano.lib.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zenlano.lib.R;
import com.zenlano.lib.TestSupport;
import com.zenlano.lib.activities.HomeActivity;
import com.zenlano.lib.activities.LauncherActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AnalyticsJobTest.ShadowAdjust.class, AnalyticsJobTest.ShadowCrashlytics.class})
public class AnalyticsJobTest {

    /** Adjust's event calls, as they reach the SDK (which cannot start or send here). */
    @Implements(Adjust.class)
    public static class ShadowAdjust {
        /**
         * Static because Adjust.trackEvent is static; the list keeps events across cases until
         * setUp clears it.
         */
        static final List<AdjustEvent> EVENTS = new ArrayList<>();

        @Implementation
        protected static void trackEvent(AdjustEvent event) {
            EVENTS.add(event);
        }
    }

    /** Crashlytics' custom keys, as they reach the SDK. */
    @Implements(FirebaseCrashlytics.class)
    public static class ShadowCrashlytics {
        static final Map<String, String> KEYS = new HashMap<>();

        @Implementation
        protected void setCustomKey(String key, String value) {
            // A later value for the same key replaces the earlier one, so assertions see the key
            // set by the latest screen.
            KEYS.put(key, value);
        }
    }

    private Context mContext;

    @Before
    public void setUp() {
        TestSupport.startBackend();
        ShadowAdjust.EVENTS.clear();
        ShadowCrashlytics.KEYS.clear();
        mContext = RuntimeEnvironment.getApplication();
    }

    private static boolean xiti(String hit) {
        // Matches the whole message, not a prefix.
        return ShadowLog.getLogsForTag(Xiti.TAG).stream().anyMatch(item -> item.msg.equals(hit));
    }

    /** The Mediametrie pings the backend received, as their query strings. */
    private static JSONArray pings() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8321/mediametrie/received").openConnection();
        connection.setRequestProperty("Api-Key", "test");
        try (InputStream in = connection.getInputStream()) {
            // The backend's answer is an object whose "response" array holds one query string per
            // ping.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("response");
        }
    }

    private static boolean pinged(int before, String query) {
        try {
            JSONArray pings = pings();
            // True only when a ping newer than the earlier count exists and the last one has this
            // query; any failure gives false so waitFor keeps polling.
            return pings.length() > before && query.equals(pings.getString(pings.length() - 1));
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void launchAndHomeSendTheirHits() throws Exception {
        // a later launch with notifications on
        mContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean("pref_first_launch", false).putBoolean("notifications", true).apply();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent[] home = new Intent[1];
        // The array lets the lambda store the intent it found; polling goes on until the launcher
        // has started its next activity.
        assertTrue(TestSupport.waitFor(() -> (home[0] = shadowOf(launcher).getNextStartedActivity()) != null));
        assertTrue(xiti("screen launch"));
        assertEquals(1, ShadowAdjust.EVENTS.size());
        // Exactly one Adjust event, with this token, comes from a later launch with notifications
        // on.
        assertEquals("pu5h01", ShadowAdjust.EVENTS.get(0).eventToken);
        assertTrue(ShadowAdjust.EVENTS.get(0).isValid());

        // Counting first means only pings from this home are checked.
        int before = pings().length();
        Activity activity = Robolectric.buildActivity(HomeActivity.class, home[0]).setup().get();
        assertTrue(xiti("screen home level2: 1 une::"));
        assertEquals("une", ShadowCrashlytics.KEYS.get("elementId"));
        // The default screen size reports as smartphone.
        assertTrue(TestSupport.waitFor(() -> pinged(before, "support=smartphone")));

        // the drawer's "Sport" entry: Batch tag, then the section's hits
        ListView menu = activity.findViewById(R.id.menu_list);
        // The row view at position 2 is built from the adapter and clicked with id 2, then the
        // looper is idled so the click's work runs.
        menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // The stub Batch preferences record the visited category as a tag.
        assertTrue(mContext.getSharedPreferences("batch_stub", Context.MODE_PRIVATE).getStringSet("tags_visited_categories", new HashSet<>()).contains("sport"));
        assertTrue(xiti("screen list level2: 3 sport::"));
        assertEquals("sport", ShadowCrashlytics.KEYS.get("elementId"));
        // the Mediametrie ping is for the first page only
        assertEquals(before + 1, pings().length());
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletPingsItsOwnSupport() throws Exception {
        int before = pings().length();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent[] home = new Intent[1];
        assertTrue(TestSupport.waitFor(() -> (home[0] = shadowOf(launcher).getNextStartedActivity()) != null));
        // first launch: no push-state event
        assertTrue(ShadowAdjust.EVENTS.isEmpty());
        Robolectric.buildActivity(HomeActivity.class, home[0]).setup();
        assertTrue(TestSupport.waitFor(() -> pinged(before, "support=tablette")));
    }

    @Test
    public void articlePageSendsScreenKeyAndReadEvents() throws Exception {
        TestSupport.configDefaults();
        // Config defaults are set before article 1001 is opened.
        TestSupport.openArticle1001();
        assertEquals("1001", ShadowCrashlytics.KEYS.get("elementId"));
        assertTrue(ShadowLog.getLogsForTag(Xiti.TAG).stream().anyMatch(item -> item.msg.startsWith("screen article") && item.msg.contains("::1001")));

        // the read events wait for 10 s on the page
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        // After 9 s no Batch event has been logged.
        assertTrue(ShadowLog.getLogsForTag("Batch").isEmpty());
        // Two more seconds, 11 s in all, pass the 10 s wait, so both read events are logged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ShadowLog.getLogsForTag("Batch").stream().anyMatch(item -> item.msg.equals("Event tracked: read_article_appetencies (actualite)")));
        assertTrue(ShadowLog.getLogsForTag("Batch").stream().anyMatch(item -> item.msg.equals("Event tracked: read_article_format (article)")));
    }
}
