/*
 * Robolectric tests for the ad mediation adapters and the widget they serve. Both listener fields
 * record each callback as a short string in mEvents, so a test can check the exact order of
 * forwarded events, and logged searches Robolectric's captured log for a tag and text. Tests drive
 * the main looper explicitly with idle or idleFor, because loads and visibility checks are posted
 * there. The last test opens an article page from the test backend and checks whether the widget
 * fetched content, depending on the display config.
 */
package com.cyratra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyratra.android.utils.MediationUtils;
import com.cyratra.android.utils.TaboolaVisibilityManager;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;
import com.zenlano.lib.R;
import com.zenlano.lib.TestSupport;
import com.zenlano.lib.activities.BaseHomeActivity;
import com.zenlano.lib.objects.Article;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TaboolaMediationJobTest {

    private final List<String> mEvents = new ArrayList<>();

    /**
     * Matches on a substring, so only part of a log message needs to be given; it returns false
     * when the tag logged nothing.
     */
    private boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records the DFP callbacks with the error code in the text, so failure code -1 is recorded as
     * failed -1.
     */
    private final CustomEventBannerListener mDfpListener = new CustomEventBannerListener() {
        public void onAdLoaded(View view) { mEvents.add("loaded"); }
        public void onAdFailedToLoad(int error) { mEvents.add("failed " + error); }
        public void onAdOpened() { mEvents.add("opened"); }
        public void onAdClicked() { mEvents.add("clicked"); }
        public void onAdClosed() { mEvents.add("closed"); }
        public void onAdLeftApplication() { mEvents.add("left"); }
    };

    /**
     * The MoPub listener records error enum names rather than codes, and otherwise uses the same
     * words, so one list format covers both adapters.
     */
    private final CustomEventBanner.CustomEventBannerListener mMoPubListener = new CustomEventBanner.CustomEventBannerListener() {
        public void onBannerLoaded(View view) { mEvents.add("loaded"); }
        public void onBannerFailed(MoPubErrorCode error) { mEvents.add("failed " + error.name()); }
        public void onBannerExpanded() { mEvents.add("expanded"); }
        public void onBannerCollapsed() { mEvents.add("collapsed"); }
        public void onBannerClicked() { mEvents.add("clicked"); }
        public void onBannerImpression() { mEvents.add("impression"); }
        public void onLeaveApplication() { mEvents.add("left"); }
    };

    @Test
    public void dfpBannerServesTheWidgetWithExtrasAndServerParameter() {
        Context context = RuntimeEnvironment.getApplication();
        Bundle extras = new Bundle();
        extras.putString("publisher", "zenlano-demo");
        extras.putString("placement", "Below Article");
        extras.putInt("count", 4);
        DfpCustomEventBanner banner = new DfpCustomEventBanner();
        // the server parameter wins over the extras
        banner.requestBannerAd(context, mDfpListener, "{\"placement\":\"Mid Article\",\"mode\":\"thumbs\"}", AdSize.BANNER, null, extras);
        // Running the main looper lets the posted load result reach the listener before the
        // assertions; the test backend has no content, so the load ends in one failure, and the
        // logged reason names the publisher and placement that were used.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("failed -1"), mEvents);
        assertTrue(logged("DfpCustomEventBanner", "reason: No content for zenlano-demo / Mid Article"));

        // the widget's events reach AdMob
        banner.onAdClicked();
        banner.onAdOpened();
        banner.onAdClosed();
        banner.onAdLeftApplication();
        // Each forwarded call is appended after the earlier failure, so the list shows both that
        // every event reached the listener and the order in which they arrived.
        assertEquals(List.of("failed -1", "clicked", "opened", "closed", "left"), mEvents);

        // a broken server parameter still requests with the extras
        mEvents.clear();
        // A fresh adapter is used; the truncated JSON is logged as invalid, and the placement
        // falls back to the one in the extras.
        new DfpCustomEventBanner().requestBannerAd(context, mDfpListener, "{placement:", AdSize.BANNER, null, extras);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("DfpCustomEventBanner", "invalid JSON"));
        assertTrue(logged("DfpCustomEventBanner", "reason: No content for zenlano-demo / Below Article"));
        assertEquals(Collections.singletonList("failed -1"), mEvents);
    }

    @Test
    public void moPubBannerMergesExtrasAndMapsEvents() {
        Map<String, Object> localExtras = new HashMap<>();
        localExtras.put("placement", "Below Article");
        localExtras.put("com_mopub_ad_width", 320);
        localExtras.put("broadcastIdentifier", 12L);
        Map<String, String> serverExtras = new HashMap<>();
        serverExtras.put("publisher", "zenlano-demo");
        serverExtras.put("placement", "Mid Article");
        MoPubCustomEventBanner banner = new MoPubCustomEventBanner();
        banner.loadBanner(RuntimeEnvironment.getApplication(), mMoPubListener, localExtras, serverExtras);
        shadowOf(Looper.getMainLooper()).idle();
        // The placement from the server extras wins over the one in the local extras here as well.
        assertTrue(logged("MoPubCustomEventBanner", "reason: No content for zenlano-demo / Mid Article"));
        banner.onAdOpened();
        banner.onAdClosed();
        banner.onAdClicked();
        banner.onAdLeftApplication();
        // The first entry is the load failure mapped to UNSPECIFIED, and onAdOpened and onAdClosed
        // are expected to arrive as expanded and collapsed.
        assertEquals(List.of("failed UNSPECIFIED", "expanded", "collapsed", "clicked", "left"), mEvents);

        // known keys go to the widget, the rest is left for its commands
        Map<String, String> properties = new HashMap<>();
        properties.put("placement", "Feed");
        properties.put("scroll_enabled", "false");
        properties.put("url", "http://localhost:8321/actualite/1001.html");
        properties.put("target_type", "mix");
        properties.put("darkMode", "true");
        TaboolaWidget widget = new TaboolaWidget(RuntimeEnvironment.getApplication());
        // fillProperties applies the keys it knows to the widget and removes them from the map, so
        // only darkMode is left.
        MediationUtils.fillProperties(widget, properties);
        assertEquals("Feed", widget.getPlacement());
        assertEquals(Collections.singletonMap("darkMode", "true"), properties);
    }

    @Test
    public void visibilityReportedAfterScrollingStops() {
        // The widget needs a window and a laid-out size, so it is placed at 400 by 300 in a set-up
        // activity, and the looper is idled before any check.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TaboolaWidget widget = new TaboolaWidget(activity);
        widget.setPlacement("Below Article");
        FrameLayout root = new FrameLayout(activity);
        root.addView(widget, new FrameLayout.LayoutParams(400, 300));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        TaboolaVisibilityManager manager = new TaboolaVisibilityManager(widget);
        List<String> seen = new ArrayList<>();
        manager.setVisibilityListener(new TaboolaVisibilityManager.OnTaboolaVisibilityListener() {
            public void onVisible(String json) { seen.add(json); }
            public void onInvisible() { seen.add("invisible"); }
        });
        manager.subscribeForScrollEvents();

        manager.startVisibilityCheck();
        // Nothing is reported at 2900 ms; after another 200 ms, 3100 ms in all, exactly one
        // visible report has arrived, which puts the check's delay between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(seen.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, seen.size());
        assertTrue(seen.get(0).contains("\"placement\":\"Below Article\""));
        assertTrue(seen.get(0).contains("\"boundingClientRect\":{\"bottom\":"));
        // The visible report is also broadcast, with the visibility extra set to true on the
        // newest intent.
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(TaboolaVisibilityManager.ACTION_TABOOLA_VISIBILITY_EVENT, broadcasts.get(broadcasts.size() - 1).getAction());
        assertTrue(broadcasts.get(broadcasts.size() - 1).getBooleanExtra(TaboolaVisibilityManager.ARG_VISIBILITY_EVENT, false));

        // Hiding the widget makes the next check report invisible instead of a JSON payload.
        widget.setVisibility(View.INVISIBLE);
        manager.startVisibilityCheck();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("invisible", seen.get(1));

        // After release, a started check adds nothing even after 4 seconds, so the list stays at
        // two entries.
        manager.release();
        manager.startVisibilityCheck();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(2, seen.size());
    }

    @Test
    public void widgetUnderArticleFetchedWhenConfigAsks() throws Exception {
        TestSupport.startBackend();
        TestSupport.configDefaults();

        for (boolean on : new boolean[]{false, true}) {
            // The static display config is flipped before each page opens; the widget is present
            // both times, but the fetch log appears only when the flag is on.
            BaseHomeActivity.mInsertion.mDisplay.taboola.smartphone = on;
            Activity page = TestSupport.openArticle1001().get();
            ViewGroup taboolaView = page.findViewById(R.id.taboola_view);
            assertTrue(taboolaView.getChildAt(0) instanceof TaboolaWidget);
            assertEquals(on, logged("TaboolaWidget", "fetchContent Android Below Article Thumbnails"));
        }
        // At most one TaboolaWidget log entry over both runs means that the page with the flag off
        // logged nothing for the widget.
        assertFalse(ShadowLog.getLogsForTag("TaboolaWidget").size() > 1);
    }
}
