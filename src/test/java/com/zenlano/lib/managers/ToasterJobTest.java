/*
 * Robolectric cases for the toaster banner on the home feed. A scroll arms a banner that shows
 * after a delay, and closing or clicking it records the campaign as read in toaster.json. A
 * minimum gap between two banners is kept through a last-shown time in app_prefs. Each case starts
 * the stub backend, sends onDestroy to the shared ToasterManager instance and closes the homes
 * afterwards. The helpers scroll, advance the main looper and poll for the headline view, and
 * delayPassed backdates the last-shown time so that the next banner may come.
 */
package com.zenlano.lib.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlano.lib.R;
import com.zenlano.lib.TestSupport;
import com.zenlano.lib.activities.HomeActivity;
import com.zenlano.lib.activities.HomeFlow;
import com.zenlano.lib.activities.MagazineActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ToasterJobTest {

    private static final String FILE = "toaster.json";

    @Before
    public void setUp() {
        TestSupport.startBackend();
        // The ToasterManager instance outlives a single case, so it is sent onDestroy before each
        // one.
        ToasterManager.getInstance().onDestroy();
    }

    @After
    public void tearDown() {
        HomeFlow.closeHomes();
    }

    /** Scrolls the feed down and lets the toaster's delay pass: the headline shown then, or null. */
    private static String scrollAndWait(HomeActivity home) {
        RecyclerView feed = HomeFlow.feed(home);
        feed.scrollBy(0, 100);
        // Three seconds of looper time carry the feed past the banner's delay, which
        // shownAfterDelayAndClickedThrough places between 2 and 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // A further 1.5 s of wall-clock polling catches work that ends off the main thread; if
        // nothing shows by then, the result is null, which is how "no toaster" is asserted.
        long end = System.currentTimeMillis() + 1500;
        TestSupport.waitFor(() -> System.currentTimeMillis() > end || headline(home) != null);
        return headline(home);
    }

    private static String headline(HomeActivity home) {
        View view = home.findViewById(R.id.toaster_headline);
        // A headline view that is missing or not shown reads as null, so a hidden banner counts as
        // absent.
        return view != null && view.isShown() ? ((TextView) view).getText().toString() : null;
    }

    /** Lets time pass beyond the delay between two toasters. */
    private static void delayPassed(Context context) {
        // Stores a last-shown time 3601 s (one hour and one second) before now, so a gap of up to
        // an hour counts as passed; apply() updates the in-memory preferences at once.
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
                .putLong("toaster", System.currentTimeMillis() - 3601 * 1000L).apply();
    }

    private static View toaster(HomeActivity home, int id) {
        // The other banner views are found through the headline's parent, so the headline must be
        // in the layout when this runs.
        return ((View) home.findViewById(R.id.toaster_headline).getParent()).findViewById(id);
    }

    private static void close(HomeActivity home, int id) {
        toaster(home, id).performClick();
        // One second of looper time lets the work that the click posted run before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void shownAfterDelayAndClickedThrough() throws Exception {
        HomeActivity home = HomeFlow.launchHome().get();
        RecyclerView feed = HomeFlow.feed(home);
        feed.scrollBy(0, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds after the scroll, the delay has not yet passed.
        assertNull(headline(home));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One more second crosses it; the text is polled because it may be set after the looper
        // work.
        assertTrue(TestSupport.waitFor(() -> "Nouveau".equals(headline(home))));
        assertEquals("Le hors-série « Valbrune, 1000 ans d'histoire »",
                ((TextView) toaster(home, R.id.toaster_title)).getText().toString());
        assertEquals("Découvrir", ((TextView) toaster(home, R.id.toaster_action)).getText().toString());

        // A click on the banner body, not on its close button, leads to MagazineActivity and also
        // marks the campaign read.
        close(home, R.id.item_touch);
        HomeFlow.next(home, MagazineActivity.class);
        assertNull(headline(home));
        // The read list is written asynchronously, so its JSON prefix is polled before the entries
        // are counted.
        assertTrue(TestSupport.waitFor(() -> HomeFlow.file(FILE).startsWith("[{\"mId\":")));
        assertEquals(1, new JSONArray(HomeFlow.file(FILE)).length());
    }

    @Test
    public void delayBetweenThenPartnerThenNothing() {
        HomeActivity home = HomeFlow.launchHome().get();
        assertEquals("Nouveau", scrollAndWait(home));
        close(home, R.id.toaster_close);
        // closed just now: none before the delay between two toasters
        assertNull(scrollAndWait(home));
        // The home activity serves as the Context whose preferences are backdated.
        delayPassed(home);
        // the main campaign is read: the partner's comes
        assertEquals("Partenaire", scrollAndWait(home));
        assertEquals("J'en profite", ((TextView) toaster(home, R.id.toaster_action)).getText().toString());
        close(home, R.id.toaster_close);
        delayPassed(home);
        assertNull(scrollAndWait(home));
    }

    @Test
    public void readCampaignKeptAcrossStartsForThirtyDays() throws Exception {
        ActivityController<HomeActivity> home = HomeFlow.launchHome();
        assertEquals("Nouveau", scrollAndWait(home.get()));
        close(home.get(), R.id.toaster_close);
        // Destroying this home before relaunching checks that the read state comes back from the
        // file on the next start.
        home.pause().stop().destroy();

        home = HomeFlow.launchHome();
        delayPassed(home.get());
        assertEquals("Partenaire", scrollAndWait(home.get()));
        home.pause().stop().destroy();

        // left on screen, it counts as read when the app stops
        assertTrue(TestSupport.waitFor(() -> HomeFlow.file(FILE).split("mId").length == 3));
        // both read 31 days ago: pruned when the app closes, then shown again
        JSONArray read = new JSONArray(HomeFlow.file(FILE));
        for (int i = 0; i < read.length(); i++) {
            // 31L * 24 * 3600 * 1000 = 2,678,400,000 ms, more than an int can hold, so the long
            // literal comes first to keep the product from overflowing.
            read.getJSONObject(i).put("mTimeSaved", System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
        }
        HomeFlow.write(FILE, read.toString());
        home = HomeFlow.launchHome();
        delayPassed(home.get());
        // Entries already loaded at start still count as read, so nothing shows before the app
        // closes.
        assertNull(scrollAndWait(home.get()));
        home.pause().stop().destroy();
        // Closing the app drops entries older than thirty days and writes back an empty array.
        assertEquals("[]", HomeFlow.file(FILE));
        home = HomeFlow.launchHome();
        delayPassed(home.get());
        // With the list empty, the main campaign is the first shown again.
        assertEquals("Nouveau", scrollAndWait(home.get()));
    }
}
