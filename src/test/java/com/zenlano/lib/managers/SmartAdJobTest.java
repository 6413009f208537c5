/*
 * Exercises the Smart ad flow: the launch interstitial, the home's overlay banner and in-feed
 * paves, and the rules that end the interstitial flow early. A Robolectric shadow of
 * FirebaseRemoteConfig answers true for the three display flags and sends every other key to the
 * real method, so ads are requested without a fetch. Since each request fails with "No ad", tests
 * check the ids asked for through SmartAdManager and SmartPaveView log lines, and check that the
 * flow still moves on. setNetwork fakes the active connection that decides whether a request goes
 * out, and mClosed counts how many times the close listener ran.
 */
package com.zenlano.lib.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.smartadserver.android.library.ui.SASBannerView;
import com.zenlano.lib.R;
import com.zenlano.lib.TestSupport;
import com.zenlano.lib.activities.BaseHomeActivity;
import com.zenlano.lib.activities.HomeActivity;
import com.zenlano.lib.activities.LauncherActivity;
import com.zenlano.lib.objects.Insertion;
import com.zenlano.lib.views.SmartPaveView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmartAdJobTest.ShadowRemoteConfig.class)
public class SmartAdJobTest {

    /** Remote config that asks for the Smart interstitial, pave and autopromo (the fetch cannot run offline). */
    @Implements(FirebaseRemoteConfig.class)
    public static class ShadowRemoteConfig {
        /**
         * The instance being shadowed, needed to reach its real getBoolean.
         */
        @RealObject
        FirebaseRemoteConfig mReal;

        @Implementation
        protected boolean getBoolean(String key) {
            // The regex matches exactly the three flag names; any other key is passed to the
            // unshadowed method and keeps its real value.
            return key.matches("and_mob_display_(smart_interstitiel|smartpave|autopromo)") || reflector(RemoteConfigReflector.class, mReal).getBoolean(key);
        }
    }

    @ForType(FirebaseRemoteConfig.class)
    interface RemoteConfigReflector {
        @Direct
        boolean getBoolean(String key);
    }

    private Context mContext;
    /**
     * Times the SmartAdListener ran; each early close or failed request adds one.
     */
    private int mClosed;

    @Before
    public void setUp() {
        TestSupport.startBackend();
        mContext = RuntimeEnvironment.getApplication();
    }

    private void setNetwork(int type, int subType) {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // subType matters only for TYPE_MOBILE, where the radio type (EDGE or LTE) decides whether
        // ads are asked for.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subType, true, NetworkInfo.State.CONNECTED));
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Substring match, so a message with more text around it still counts.
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void interstitialAtLaunchThenOverlayAndPaves() {
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // A one-slot array lets the lambda keep the intent it found.
        Intent[] next = new Intent[1];
        assertTrue(TestSupport.waitFor(() -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null));
        // the interstitial was asked for with the settings' ids; its failure let the launch go on to home
        assertTrue(logged(SmartAdManager.TAG, "onInterstitialAdFailedToLoad : java.lang.Exception: No ad for 300001/900101/20001"));
        assertEquals(HomeActivity.class.getName(), next[0].getComponent().getClassName());

        Activity home = Robolectric.buildActivity(HomeActivity.class, next[0]).setup().get();
        ViewGroup overlay = home.findViewById(R.id.home_thumbnail_container);
        // The overlay banner is the container's first child right after setup.
        assertTrue(overlay.getChildAt(0) instanceof SASBannerView);
        // One second of looper time lets the page start loading its list.
        shadowOf(home.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<View> paves = new ArrayList<>();
        // The list may not exist yet or may not have bound both paves, so each poll lays it out
        // again and recounts.
        assertTrue(TestSupport.waitFor(() -> {
            RecyclerView list = layOutList(home);
            if (list == null) {
                return false;
            }
            paves.clear();
            TestSupport.collect(list, SmartPaveView.class, paves);
            return paves.size() == 2;
        }));
        assertTrue(logged(SmartAdManager.TAG, "displayOverlay - Banner loading failed: No ad for 300001/900201/20002"));
        assertTrue(logged("SmartPaveView", "refreshAd - siteId/pageId/format : 300001/900201/20003"));
        assertTrue(logged("SmartPaveView", "refreshAd - siteId/pageId/format : 300001/900301/20004"));
        // no ad served: each pave hides itself once attached; a frame at the window's height may have detached it, so lay the list out again
        assertTrue(TestSupport.waitFor(() -> layOutList(home) != null && paves.get(0).getVisibility() == View.GONE && paves.get(1).getVisibility() == View.GONE));
    }

    /** Lays the home's list out tall enough (1080 px wide, 30000 px at most) to bind both paves; null before the list is there. */
    private static RecyclerView layOutList(Activity home) {
        RecyclerView list = TestSupport.find(home.findViewById(R.id.home_pager), RecyclerView.class);
        if (list != null) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 1080, list.getMeasuredHeight());
        }
        return list;
    }

    @Test
    public void interstitialThrottledOrSlowNetworkClosesAtOnce() {
        // A bare Insertion with a 180 s phone timer and an interstitial config, set on the static
        // field that displayAd reads.
        Insertion insertion = new Insertion(new ArrayList<String>());
        insertion.mSmartphoneTimer = "180";
        insertion.mDisplay.smartad_interstitiel = new Insertion.DeviceConfig();
        BaseHomeActivity.mInsertion = insertion;
        SmartAdManager manager = SmartAdManager.getInstance();
        SmartAdManager.SmartAdListener listener = () -> mClosed++;

        // shown 10 s ago, the timer is 180 s: too soon, the flow ends without a request
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        // overlay_timer holds the last show time in millis; 10 s ago against a 180 s timer is too
        // soon.
        mContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putLong("overlay_timer", System.currentTimeMillis() - 10000).apply();
        manager.displayAd(mContext, listener, true);
        assertEquals(1, mClosed);
        // connectionFast never logged shows the timer is checked before the network.
        assertFalse(logged(SmartAdManager.TAG, "connectionFast"));

        // timer over, but an EDGE connection is too slow for ads
        mContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putLong("overlay_timer", System.currentTimeMillis() - 200000).apply();
        // 200 s ago passes the 180 s timer, so here only the EDGE network stops the request.
        setNetwork(ConnectivityManager.TYPE_MOBILE, android.telephony.TelephonyManager.NETWORK_TYPE_EDGE);
        manager.displayAd(mContext, listener, true);
        assertEquals(2, mClosed);
        assertFalse(logged(SmartAdManager.TAG, "onInterstitialAdFailedToLoad"));

        // 4G: the request goes out, its failure ends the flow once; resume() does not call again
        setNetwork(ConnectivityManager.TYPE_MOBILE, android.telephony.TelephonyManager.NETWORK_TYPE_LTE);
        manager.displayAd(mContext, listener, true);
        // Still 2 right after the call, because the failure comes back asynchronously.
        assertEquals(2, mClosed);
        assertTrue(TestSupport.waitFor(() -> mClosed == 3));
        // resume() must not call the listener again for a flow that has already ended.
        manager.resume();
        assertEquals(3, mClosed);
        // No overlay_step is left stored once the flow has ended.
        assertFalse(mContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).contains("overlay_step"));
    }

    @Test
    public void paveHiddenOnSlowNetworkAndKeepsOneBanner() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SmartPaveView pave = new SmartPaveView(activity);
        activity.setContentView(pave);
        // No network has been set in this test yet; the pave hides itself and adds no banner.
        pave.refreshAd("900201", 20003);
        assertEquals(View.GONE, pave.getVisibility());
        assertEquals(0, pave.getChildCount());

        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        // The pave hid itself above, so it is made visible again before the fast-network refresh.
        pave.setVisibility(View.VISIBLE);
        pave.refreshAd("900201", 20003);
        // Two refreshes in a row still leave one child, so a refresh does not stack banners.
        pave.refreshAd("900201", 20003);
        assertEquals(1, pave.getChildCount());
        // The failed load then hides the pave once more.
        assertTrue(TestSupport.waitFor(() -> pave.getVisibility() == View.GONE));
    }

    @Test
    public void interstitialBeforeTheConfigurationClosesAtOnce() {
        // A null configuration stands for the state before the remote config is loaded.
        BaseHomeActivity.mInsertion = null;
        // Without a configuration, the listener runs within the call, which the count checks at
        // once.
        SmartAdManager.getInstance().displayAd(mContext, () -> mClosed++);
        assertEquals(1, mClosed);
    }
}
