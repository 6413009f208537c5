/*
 * Tests in-feed native ads in home's lists on a phone and on a tablet (the "large" qualifier). A
 * Robolectric shadow of AdLoader.Builder records each ad unit id and then calls the real
 * constructor, so the ad SDK still makes its own request and logs failures under "Ads". homeAds
 * lays out the pager's lists 1080 px wide to collect the NativeContentAdView rows. advanceUntil
 * drives the main looper's clock and real time together, and failures counts "Ad failed to load"
 * entries. setUp turns in-feed ads on for all three device classes and clears the menu index and
 * the recorded units.
 */
package com.zenlano.lib.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.zenlano.lib.R;
import com.zenlano.lib.TestSupport;
import com.zenlano.lib.activities.BaseHomeActivity;
import com.zenlano.lib.activities.HomeActivity;
import com.zenlano.lib.objects.Insertion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdMobInFeedJobTest.ShadowAdLoaderBuilder.class)
public class AdMobInFeedJobTest {

    /** The ad unit each native ad request is built with; the SDK's own loader then runs. */
    @Implements(AdLoader.Builder.class)
    public static class ShadowAdLoaderBuilder {
        /**
         * Static because Robolectric creates a shadow per builder. It is cleared in setUp so each
         * test sees only its own requests.
         */
        static final List<String> UNITS = new ArrayList<>();
        @RealObject
        AdLoader.Builder mReal;

        @Implementation
        protected void __constructor__(Context context, String adUnitId) {
            UNITS.add(adUnitId);
            // The @Direct reflector calls the real constructor, which skips this shadow; calling
            // the constructor normally would come back into this method.
            reflector(BuilderReflector.class, mReal).__constructor__(context, adUnitId);
        }
    }

    /**
     * A Robolectric reflector interface that gives access to the real, unshadowed constructor of
     * AdLoader.Builder.
     */
    @ForType(AdLoader.Builder.class)
    interface BuilderReflector {
        @Direct
        void __constructor__(Context context, String adUnitId);
    }

    @Before
    public void setUp() {
        TestSupport.startBackend();
        // remote config turning the in-feed ads on
        TestSupport.configDefaults();
        // The static insertion config sets which devices show in-feed ads.
        Insertion insertion = BaseHomeActivity.mInsertion;
        insertion.mDisplay.in_feed.smartphone = true;
        insertion.mDisplay.in_feed.tablet_portrait = true;
        insertion.mDisplay.in_feed.tablet_paysage = true;
        // With no menu index, home has no preloaded menu, as when the launcher starts it.
        BaseHomeActivity.mMenuIndex = null;
        ShadowAdLoaderBuilder.UNITS.clear();
    }

    /** Home as the launcher starts it, laid out until the first section's rows are there; its ad views. */
    private List<View> homeAds(Activity home) {
        // One second of looper time lets the first section load before the views are searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<View> ads = new ArrayList<>();
        assertTrue(TestSupport.waitFor(() -> {
            // Each poll collects the lists again, because the pager may have added pages since the
            // last pass.
            List<View> lists = new ArrayList<>();
            TestSupport.collect(home.findViewById(R.id.home_pager), RecyclerView.class, lists);
            // Cleared on every pass, so the returned list holds only what the last pass found.
            ads.clear();
            for (View view : lists) {
                RecyclerView list = (RecyclerView) view;
                // Exactly 1080 wide and up to 30000 high, so the RecyclerView binds rows far below
                // the screen, including any ad row.
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.AT_MOST));
                list.layout(0, 0, 1080, list.getMeasuredHeight());
                TestSupport.collect(list, NativeContentAdView.class, ads);
            }
            return !ads.isEmpty();
        }));
        return ads;
    }

    /** The ad SDK works on its threads and on the main looper's clock: runs both on until the condition holds (30 s). */
    private static boolean advanceUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Stops at the condition or after 30 s of wall time, whichever comes first.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each round moves the looper clock one second for the SDK's timers and sleeps 20 ms
            // so its background threads can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        // Checks once more after the loop, so a timeout gives false.
        return condition.getAsBoolean();
    }

    private static int failures() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            // Counts only failure messages, so other logs under the "Ads" tag are ignored.
            count += item.msg.startsWith("Ad failed to load") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void phoneAdRowsStayCollapsedWhenNoAdLoads() throws InterruptedException {
        Activity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();
        List<View> ads = homeAds(home);
        // "0:2,last:end": the ad in the first section; the last section is the photo gallery, which takes no ad row
        assertEquals(1, ads.size());
        // Exactly one request was made, with the phone ad unit.
        assertEquals(List.of("ca-app-pub-0000000000000000/1000000001"), ShadowAdLoaderBuilder.UNITS);
        // Waits until every ad row's request has failed.
        assertTrue(advanceUntil(() -> failures() == ads.size()));
        for (View ad : ads) {
            // A failed ad row on a phone collapses to height 0, leaving no gap in the feed.
            assertEquals(0, ad.getLayoutParams().height);
        }
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletFailedAdShowsPartner() throws InterruptedException {
        Activity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();
        List<View> ads = homeAds(home);
        // The tablet ad row stays invisible until its request ends.
        assertEquals(View.INVISIBLE, ads.get(0).getVisibility());
        // The tablet uses its own ad unit.
        assertEquals("ca-app-pub-0000000000000000/1000000002", ShadowAdLoaderBuilder.UNITS.get(0));
        // After a failure the row becomes visible and shows the partner content instead.
        assertTrue(advanceUntil(() -> failures() > 0 && ads.get(0).getVisibility() == View.VISIBLE));
        View ad = ads.get(0);
        // The ad title is hidden in the partner view.
        assertEquals(View.GONE, ad.findViewById(R.id.admob_title).getVisibility());
        ad.findViewById(R.id.admob_img).performClick();
        Intent tab = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        // Tapping the partner image opens its page with a VIEW intent.
        assertEquals("http://localhost:8321/festival", tab.getDataString());
    }

    @Test
    public void adEntryWithoutValueIsSkipped() throws InterruptedException {
        // "0" has no value after a colon: the feed is built with the other entries' ad
        BaseHomeActivity.mInsertion.mInFeedSmartphoneHome.admob = List.of("0", "0:2", "last:end");
        Activity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();
        // The invalid entry adds no row, and the other entries still give one ad.
        assertEquals(1, homeAds(home).size());
        // its request ends before the next case asks for ads
        assertTrue(advanceUntil(() -> failures() == 1));
    }
}
