/*
 * Robolectric tests for the home screen, reached from LauncherActivity through
 * HomeFlow.launchHome. They cover drawer entries moving the ViewPager or opening a link, a
 * deep-link "scheme" extra, options-menu items each starting their screen, the update prompt
 * driven by the stored "app_version", and the tablet layout. setUp starts the test backend and
 * clears the static menu index and magazine so each launch loads them again. The helpers idle the
 * main looper after each action, so posted work is done before anything is asserted.
 */
package com.zenlano.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.zenlano.lib.R;
import com.zenlano.lib.TestSupport;
import com.zenlano.lib.fragments.ListFragment;
import com.zenlano.lib.objects.Mag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {

    @Before
    public void setUp() {
        TestSupport.startBackend();
        // Static fields that the launch fills; clearing them makes each test start with no menu
        // index and no magazine loaded.
        BaseHomeActivity.mMenuIndex = null;
        BaseHomeActivity.mMag = null;
    }

    @Test
    public void drawerMenuMovesThePager() {
        HomeActivity home = startHome(null);
        ListView menu = home.findViewById(R.id.menu_list);
        ViewPager pager = home.findViewById(R.id.home_pager);

        // There are four drawer entries but three pager pages: the fourth entry is the direct
        // action, which has no page.
        assertEquals(4, menu.getAdapter().getCount());
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // On a phone the home is locked to portrait; tabletHome checks that the large layout
        // leaves the orientation unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, home.getRequestedOrientation());
        assertTrue(((BaseHomeActivity.SectionsPagerAdapter) pager.getAdapter()).getItem(0) instanceof ListFragment);

        clickMenu(menu, 2);
        assertEquals(2, pager.getCurrentItem());
        // The toolbar title is the upper-cased section name with a leading space, and the static
        // mSlug follows the selected page.
        assertEquals(" SPORT", home.mToolbar.getTitle().toString());
        assertEquals("sport", BaseHomeActivity.mSlug);

        // the direct action is not a page: it opens its link
        clickMenu(menu, 3);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(ElectionActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deepLinkFromTheLauncherOpensItsSection() {
        HomeActivity home = startHome("gamcm://goto:rubric:rubric:actualite");
        ViewPager pager = home.findViewById(R.id.home_pager);
        // The scheme extra's rubric "actualite" selects page 1, and the extra is removed from the
        // home intent once it is handled.
        assertEquals(1, pager.getCurrentItem());
        assertNull(home.getIntent().getStringExtra("scheme"));
    }

    @Test
    public void optionsMenu() {
        HomeActivity home = startHome(null);
        Menu menu = home.mToolbar.getMenu();
        assertTrue(menu.findItem(R.id.action_mag).isVisible());

        // Each pair gives a menu item's resource name and the activity its action must start;
        // getIdentifier resolves the name to its id at run time.
        String[][] actions = {
                {"action_bookmark", BookmarkActivity.class.getName()},
                {"action_settings", SettingsActivity.class.getName()},
                {"action_connection", ConnectionActivity.class.getName()},
                {"action_mentions", MentionActivity.class.getName()},
                {"action_mag", MagazineActivity.class.getName()}};
        for (String[] action : actions) {
            int id = home.getResources().getIdentifier(action[0], "id", home.getPackageName());
            menu.performIdentifierAction(id, 0);
            assertEquals(action[1], shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        // no kiosque: no magazine entry
        BaseHomeActivity.mMag = new Mag();
        home.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menu.findItem(R.id.action_mag).isVisible());
    }

    @Test
    public void updatePromptOnceForANewerVersion() {
        // The stored version 610001 is older than the remote 610002, so the launch shows the
        // update dialog.
        home().edit().putInt("app_version", 610001).apply();
        HomeActivity home = startHome(null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.maj_app_message), ((TextView) dialog.findViewById(R.id.dialog_msg)).getText().toString());
        // The remote version is stored as soon as the dialog is shown, before any button is
        // pressed.
        assertEquals(610002, home().getInt("app_version", 0));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(home).getNextStartedActivity();
        // The positive button opens the store page for the app's own package name.
        assertEquals("market://details?id=" + home.getPackageName(), store.getDataString());

        // the stored version is now the remote one: no prompt the next time
        ShadowDialog.reset();
        // A second home built with the same intent finds the stored version equal to the remote
        // one, so no dialog is shown.
        Robolectric.buildActivity(HomeActivity.class, home.getIntent()).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletHome() {
        HomeActivity home = startHome(null);
        ListView menu = home.findViewById(R.id.menu_list);
        ViewPager pager = home.findViewById(R.id.home_pager);

        // The "large" qualifier leaves the orientation unlocked, but the pager keeps the same
        // three pages.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, home.getRequestedOrientation());
        assertEquals(3, pager.getAdapter().getCount());
        clickMenu(menu, 1);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(" ACTUALITÉ", home.mToolbar.getTitle().toString());
    }

    private static HomeActivity startHome(String scheme) {
        // The scheme extra is added only when a deep link is given; null launches plainly.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class);
        if (scheme != null) {
            start.putExtra("scheme", scheme);
        }
        HomeActivity home = HomeFlow.launchHome(start).get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private static void clickMenu(ListView menu, int position) {
        // The row view comes from the adapter with no view to recycle; position serves as both the
        // position and the id, and idling runs the click's posted work.
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The same "app_prefs" file that the launch writes the version into.
     */
    private static android.content.SharedPreferences home() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }
}
