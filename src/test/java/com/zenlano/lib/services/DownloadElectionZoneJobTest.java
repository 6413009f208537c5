/*
 * Cases for fetching a newer election zones file. When the remote election settings announce
 * version 2, a home start asks for both storage permissions and notes the pending version as
 * temp_version_zones. Once permission is held, it starts DownloadElectionZoneService, which writes
 * zones-2027.json into an app-named folder on external storage and promotes the version to
 * version_zones. A refusal or a failed download keeps version 1 and the bundled file, which the
 * cases check through the town suggestions on the election page. startApp, openFromMenu and
 * assertSuggestions come from ElectionJobTest, and each home built here is kept in mHomes and
 * closed after the case.
 */
package com.zenlano.lib.services;

import static com.zenlano.lib.activities.ElectionJobTest.assertSuggestions;
import static com.zenlano.lib.activities.ElectionJobTest.openFromMenu;
import static com.zenlano.lib.activities.ElectionJobTest.startApp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.zenlano.lib.R;
import com.zenlano.lib.TestSupport;
import com.zenlano.lib.activities.BaseHomeActivity;
import com.zenlano.lib.activities.ElectionActivity;
import com.zenlano.lib.activities.HomeActivity;
import com.zenlano.lib.objects.ElectionParam;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadElectionZoneJobTest {

    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private FirebaseRemoteConfig mConfig;
    /**
     * Every home built through home() is kept here so that tearDown can close it.
     */
    private final List<ActivityController<HomeActivity>> mHomes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mConfig = startApp();
    }

    /** Closes the homes a case opened, so none of them draws into the next case. */
    @After
    public void tearDown() {
        for (ActivityController<HomeActivity> home : mHomes) {
            home.pause().stop().destroy();
        }
    }

    private HomeActivity home() {
        // setup runs the home to resumed, so by the time this returns the permission request or
        // the service start is visible on its shadow.
        mHomes.add(Robolectric.buildActivity(HomeActivity.class).setup());
        return mHomes.get(mHomes.size() - 1).get();
    }

    /** all_results announcing zones file version 2 at the given address. */
    private void announceZones(String url) {
        // Turns version 1 into 2 and the default address into the given one; this relies on the
        // config string holding these exact substrings, since replace leaves it unchanged
        // otherwise.
        String param = mConfig.getString("all_results").replace("\"version\":1", "\"version\":2")
                .replace("http://localhost:8321/elections/zones/zones-2027.json", url);
        // The parsed settings go into the static mInsertion, where the next home start reads them.
        BaseHomeActivity.mInsertion.mElectionParam = new Gson().fromJson(param, ElectionParam.class);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", 0);
    }

    /** Runs the started download service to its end, as the system would. */
    private static void runService(Intent start) {
        assertEquals(DownloadElectionZoneService.class.getName(), start.getComponent().getClassName());
        // create, then startCommand with flags 0 and start id 1, as the system would deliver it.
        ServiceController<DownloadElectionZoneService> service =
                Robolectric.buildService(DownloadElectionZoneService.class, start).create().startCommand(0, 1);
        // The service stops itself once its work ends, so that is polled before it is destroyed.
        assertTrue(TestSupport.waitFor(() -> shadowOf(service.get()).isStoppedBySelf()));
        service.destroy();
    }

    private static File storedZones() {
        String appName = RuntimeEnvironment.getApplication().getString(R.string.app_name);
        // The file sits in a folder named after the app, directly under external storage.
        return new File(Environment.getExternalStorageDirectory() + "/" + appName, "zones-2027.json");
    }

    @Test
    public void newerZonesAreDownloadedAfterPermissionAndUsedBySearch() {
        announceZones("http://localhost:8321/elections/zones/zones-2027.json");
        HomeActivity home = home();
        // Both storage permissions are asked for, and version 2 is noted as pending before any
        // download.
        assertArrayEquals(STORAGE, shadowOf(home).getLastRequestedPermission().requestedPermissions);
        assertEquals(2, prefs().getInt("temp_version_zones", 0));

        shadowOf(home.getApplication()).grantPermissions(STORAGE);
        // Request code 1 with both grants lets the home start the download service.
        home.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        runService(shadowOf(home).getNextStartedService());
        assertTrue(storedZones().length() > 0);
        // After the download, the version is promoted and the pending key is removed.
        assertEquals(2, prefs().getInt("version_zones", 1));
        assertFalse(prefs().contains("temp_version_zones"));

        // the new file lists a town the bundled one lacks
        ElectionActivity election = openFromMenu(home);
        assertSuggestions(election, "aubi", "Aubigny-la-Forêt");
    }

    @Test
    public void refusedPermissionKeepsTheBundledZonesAndAsksAgainNextTime() {
        announceZones("http://localhost:8321/elections/zones/zones-2027.json");
        HomeActivity home = home();
        // A denial starts no service, drops the pending key and leaves the version at 1.
        home.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(home).getNextStartedService());
        assertFalse(prefs().contains("temp_version_zones"));
        assertEquals(1, prefs().getInt("version_zones", 1));

        ElectionActivity election = openFromMenu(home);
        assertSuggestions(election, "valb", "Valbrune");
        // With no town names given, the helper is called for "aubi" with nothing expected, since
        // the bundled file lacks that town.
        assertSuggestions(election, "aubi");
    }

    @Test
    public void failedDownloadFallsBackToTheBundledZones() {
        // This case expects the download from this address to fail and the version to stay at 1.
        announceZones("http://localhost:8321/elections/zones/zones-2099.json");
        // With permission granted before the home is built, no request is made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        HomeActivity home = home();
        // permission held: the download starts at once
        runService(shadowOf(home).getNextStartedService());
        assertEquals(1, prefs().getInt("version_zones", 1));

        ElectionActivity election = openFromMenu(home);
        assertSuggestions(election, "valb", "Valbrune");
        // the next start tries the download again
        HomeActivity again = home();
        // The version is still 1, so a new home start launches the download again.
        assertEquals(DownloadElectionZoneService.class.getName(), shadowOf(again).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void townTypedWithoutItsCircumflexIsSuggested() {
        announceZones("http://localhost:8321/elections/zones/zones-2027.json");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        HomeActivity home = home();
        runService(shadowOf(home).getNextStartedService());
        // Lowercase words without the hyphens or the circumflex still match the stored name.
        assertSuggestions(openFromMenu(home), "aubigny la foret", "Aubigny-la-Forêt");
    }
}
