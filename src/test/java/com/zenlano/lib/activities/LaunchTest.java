/*
 * Robolectric tests for LauncherActivity's startup. They cover the menu index, insertion settings
 * and magazine covers loaded from the backend and remote config, the live event, the first-launch
 * flag, the push-notification setting kept in step with the Batch types, the bundled-menu fallback
 * for unreadable menu JSON, and the no-connection dialog when the menu is empty. Remote values are
 * injected by writing into FirebaseRemoteConfig's private activated-configs cache by reflection,
 * and tearDown clears that cache after each test. waitForStart polls until the launcher has
 * started its next activity.
 */
package com.zenlano.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.batch.android.Batch;
import com.batch.android.PushNotificationType;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.internal.ConfigCacheClient;
import com.google.firebase.remoteconfig.internal.ConfigContainer;
import com.zenlano.lib.R;
import com.zenlano.lib.TestSupport;
import com.zenlano.lib.managers.EventManager;
import com.zenlano.lib.objects.MenuEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        TestSupport.startBackend();
        BaseHomeActivity.mMenuIndex = null;
        BaseHomeActivity.mInsertion = null;
        BaseHomeActivity.mMag = null;
        EventManager.getInstance().onDestroy();
    }

    @After
    public void tearDown() throws Exception {
        // Clears the values put by activate so they do not reach the next test's launch.
        activatedConfigs().clear();
    }

    @Test
    public void launchReachesHome() {
        // The scheme must pass unchanged into the HomeActivity intent, and the launcher must
        // finish after handing over.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class).putExtra("scheme", "gamcm://goto:menu");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, start).setup().get();
        Intent home = waitForStart(launcher);

        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("gamcm://goto:menu", home.getStringExtra("scheme"));
        assertTrue(launcher.isFinishing());
        // menu from rc and_rubric: the direct action is in the drawer, not in the pager
        assertEquals(4, BaseHomeActivity.mMenuIndex.mListEntry.size());
        assertEquals(3, BaseHomeActivity.mMenuIndex.mListPagerEntry.size());
        assertEquals("resultats", BaseHomeActivity.mMenuIndex.mListEntry.get(3).mSlug);
        // The insertion settings loaded at launch enable the realtime database, which the
        // live-event check below relies on.
        assertTrue(BaseHomeActivity.mInsertion.mRealtimeDb);
        // magazine covers from the backend, live event from the database node
        assertEquals("http://localhost:8321/img/kiosque/couverture-juin_bleu.png", BaseHomeActivity.mMag.kiosque1);
        // The event arrives asynchronously, so this polls until the singleton holds the
        // "presidentielle" event and then checks that it is active.
        assertTrue(TestSupport.waitFor(() -> EventManager.getInstance().mEvent != null && "presidentielle".equals(EventManager.getInstance().mEvent.tag)));
        assertTrue(EventManager.getInstance().mEvent.isActive());
        // The default is true, so reading false shows that the launch wrote the flag.
        assertFalse(prefs().getBoolean("pref_first_launch", true));
    }

    @Test
    public void pushSettingsFirstLaunchThenLater() {
        // first launch: the Batch types are kept and copied to the "notifications" setting
        Batch.Push.setNotificationsType(EnumSet.of(PushNotificationType.NONE));
        waitForStart(Robolectric.buildActivity(LauncherActivity.class).setup().get());
        // On the first launch, Batch's NONE type is copied to the setting as false, and the Batch
        // types stay as they were.
        assertFalse(prefs().getBoolean("notifications", true));
        assertEquals(EnumSet.of(PushNotificationType.NONE), Batch.Push.getNotificationsType(RuntimeEnvironment.getApplication()));

        // later launch: the setting drives the Batch types
        prefs().edit().putBoolean("notifications", true).apply();
        waitForStart(Robolectric.buildActivity(LauncherActivity.class).setup().get());
        // On a later launch, a true setting turns on all four notification types.
        assertEquals(EnumSet.of(PushNotificationType.ALERT, PushNotificationType.LIGHTS, PushNotificationType.SOUND, PushNotificationType.VIBRATE),
                Batch.Push.getNotificationsType(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void unreadableMenuFallsBackToBundledIndex() throws Exception {
        // Malformed JSON for the "and_rubric" key must not stop the launch; the menu then comes
        // from the bundled index with three sections.
        activate("and_rubric", "{not json");
        Intent home = waitForStart(Robolectric.buildActivity(LauncherActivity.class).setup().get());

        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        List<String> slugs = new ArrayList<>();
        for (MenuEntry entry : BaseHomeActivity.mMenuIndex.mListEntry) {
            slugs.add(entry.mSlug);
        }
        assertEquals(List.of("une", "actualite", "sport"), slugs);
    }

    @Test
    public void emptyMenuShowsNoConnectionDialogWhoseOkCloses() throws Exception {
        // A readable but empty menu list makes the launcher show the no-connection dialog instead
        // of starting home, and it stays open until OK is pressed.
        activate("and_rubric", "[]");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(launcher.getString(R.string.no_connection), ((TextView) dialog.findViewById(R.id.dialog_msg)).getText().toString());
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertFalse(launcher.isFinishing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The waitFor result is not checked here; the assertion on the next line reports the
        // outcome.
        TestSupport.waitFor(() -> launcher.isFinishing());
        assertTrue(launcher.isFinishing());
    }

    private static Intent waitForStart(LauncherActivity launcher) {
        // The lambda needs to hand back the intent it polls for, so it writes into a one-element
        // array.
        Intent[] next = new Intent[1];
        assertTrue(TestSupport.waitFor(() -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null));
        return next[0];
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    /** Stands for a remote value fetched and activated earlier (the fetch itself fails offline). */
    private static void activate(String key, String value) throws Exception {
        // The container replaces the cached configs with this single key; the poll waits until
        // FirebaseRemoteConfig.getString returns the value before any launch reads it.
        ConfigCacheClient activated = activatedConfigs();
        activated.put(ConfigContainer.newBuilder().replaceConfigsWith(Collections.singletonMap(key, value)).build());
        assertTrue(TestSupport.waitFor(() -> value.equals(FirebaseRemoteConfig.getInstance().getString(key))));
    }

    private static ConfigCacheClient activatedConfigs() throws Exception {
        // Private field of the FirebaseRemoteConfig singleton, made accessible by reflection to
        // reach its activated cache.
        Field field = FirebaseRemoteConfig.class.getDeclaredField("activatedConfigsCache");
        field.setAccessible(true);
        return (ConfigCacheClient) field.get(FirebaseRemoteConfig.getInstance());
    }
}
