/*
 * Robolectric tests for the magazine screen, opened from the home toolbar's magazine item with
 * covers taken from BaseHomeActivity.mMag as the launch filled it. They check the one- and
 * two-cover layouts, the download button opening either the store page or an installed kiosk app,
 * and the item hiding when there are no covers. They also cover the legal mentions screen and
 * article sharing through Utils.share. Each test launches home through HomeFlow, and tearDown
 * closes it.
 */
package com.zenlano.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.zenlano.lib.R;
import com.zenlano.lib.TestSupport;
import com.zenlano.lib.tools.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MagazineJobTest {

    /**
     * Package name of the kiosk app: the store URL is built from it, and it is registered as
     * installed in oneCoverAndInstalledKioskApp.
     */
    private static final String STORE_APP = "com.example.kiosque";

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

    private MagazineActivity openMagazine() {
        Toolbar toolbar = mHome.findViewById(R.id.toolbar);
        // The item is visible only when the backend gave covers; clickMenuItem then starts the
        // magazine screen, which HomeFlow.next creates.
        assertTrue(toolbar.getMenu().findItem(R.id.action_mag).isVisible());
        shadowOf(mHome).clickMenuItem(R.id.action_mag);
        return HomeFlow.next(mHome, MagazineActivity.class);
    }

    @Test
    public void twoCoversThenStorePage() {
        // With both covers set, the two-image layout is shown and the one-image layout is hidden.
        assertEquals("http://localhost:8321/img/kiosque/hors-serie_orange.png", BaseHomeActivity.mMag.kiosque2);
        MagazineActivity magazine = openMagazine();
        assertEquals(View.VISIBLE, magazine.findViewById(R.id.mag_layout_2_imgs).getVisibility());
        assertEquals(View.GONE, magazine.findViewById(R.id.mag_layout_1_img).getVisibility());

        magazine.findViewById(R.id.mag_download).performClick();
        // With the kiosk app not installed, the download button opens its store page.
        Intent store = shadowOf(magazine).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + STORE_APP, store.getDataString());
    }

    @Test
    public void oneCoverAndInstalledKioskApp() {
        // Emptying the second cover before opening switches the screen to the one-image layout.
        BaseHomeActivity.mMag.kiosque2 = "";
        MagazineActivity magazine = openMagazine();
        assertEquals(View.VISIBLE, magazine.findViewById(R.id.mag_layout_1_img).getVisibility());
        assertEquals(View.GONE, magazine.findViewById(R.id.mag_layout_2_imgs).getVisibility());

        // Registering the package with a MAIN/LAUNCHER activity makes the package manager resolve
        // a launch intent, so the button starts that component instead of the store.
        ShadowPackageManager packages = shadowOf(magazine.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = STORE_APP;
        packages.installPackage(info);
        ComponentName main = new ComponentName(STORE_APP, STORE_APP + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);
        magazine.findViewById(R.id.mag_download).performClick();
        assertEquals(main, shadowOf(magazine).getNextStartedActivity().getComponent());
    }

    @Test
    public void noCoverNoMenuEntry() {
        // With both covers empty, the rebuilt menu hides the entry; idling runs the rebuild that
        // invalidateOptionsMenu scheduled.
        BaseHomeActivity.mMag.kiosque1 = "";
        BaseHomeActivity.mMag.kiosque2 = "";
        mHome.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = mHome.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.action_mag).isVisible());
    }

    @Test
    public void legalMentions() {
        shadowOf(mHome).clickMenuItem(R.id.action_mentions);
        MentionActivity mentions = HomeFlow.next(mHome, MentionActivity.class);
        assertEquals("Mentions légales", mentions.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void articleShared() {
        // Opens article 1001 from its card in the home's first section, then taps the share button
        // on that article's page.
        HomeFlow.card(HomeFlow.feed(mHome), "Valbrune : le centre-ville deviendra piéton dès l'été").performClick();
        ArticleActivity article = HomeFlow.next(mHome, ArticleActivity.class);
        HomeFlow.articleView(article, "1001", R.id.bar_share).performClick();
        Intent chooser = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Partager", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Valbrune : le centre-ville deviendra piéton dès l'été", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text is the article's description, a newline, then its page URL.
        assertEquals("Le conseil municipal a voté lundi soir la fermeture à la circulation de six rues du centre historique.\n"
                + "http://localhost:8321/actualite/1001-centre-ville-pieton.html", send.getStringExtra(Intent.EXTRA_TEXT));
        // Started from an activity, the chooser carries no NEW_TASK flag.
        assertEquals(0, chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // without a text the title is shared; from outside an activity it starts a new task
        Utils.share(mHome.getApplication(), "Titre", "", "http://localhost:8321/a.html", true);
        // Started from the application context, it needs NEW_TASK, and the empty text is replaced
        // by the title before the URL.
        Intent fromPush = shadowOf(mHome.getApplication()).getNextStartedActivity();
        assertTrue((fromPush.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("Titre\nhttp://localhost:8321/a.html",
                ((Intent) fromPush.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }
}
