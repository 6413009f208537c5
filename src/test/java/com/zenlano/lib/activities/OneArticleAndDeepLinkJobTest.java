/*
 * Tests the path of a deep link from a VIEW intent, through SchemeActivity and HomeActivity, to
 * the screen it names. It also covers links tapped inside an article page and the error shown for
 * an unknown article id. setUp prepares the app through ArticleReaderJobTest.setUpApp and rebuilds
 * the static menu index from remote config, and tearDown closes what ArticleReaderJobTest opened.
 * viaScheme turns a URI into the intent SchemeActivity forwards. started polls an activity for the
 * next intent it launched, so most checks compare that intent's short class name or data string
 * with an expected route.
 */
package com.zenlano.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.zenlano.lib.R;
import com.zenlano.lib.TestSupport;
import com.zenlano.lib.fragments.BaseArticleFragment;
import com.zenlano.lib.objects.Article;
import com.zenlano.lib.objects.Index;
import com.zenlano.lib.objects.Insertion;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Job 5: one article by id (OneArticleActivity) and deep links (SchemeActivity, checkScheme, Utils.manageUrlScheme / openLink). */
@RunWith(RobolectricTestRunner.class)
public class OneArticleAndDeepLinkJobTest {

    @After
    public void tearDown() {
        // Closes the activities the shared helpers registered, including controllers added to
        // ArticleReaderJobTest.OPENED, so no screen outlives its test.
        ArticleReaderJobTest.closeAll();
    }

    @Before
    public void setUp() throws Exception {
        ArticleReaderJobTest.setUpApp();
        // mMenuIndex is static and linksFromPushWidgetOrColdStart sets it to null, so it is
        // rebuilt before every test to keep the tests independent.
        BaseHomeActivity.mMenuIndex = new Index();
        // Filled from the "and_rubric" remote config string, which also fixes the page positions
        // that rubric links select.
        BaseHomeActivity.mMenuIndex.fromJson(new JSONArray(BaseActivity.mRemoteConfig.getString("and_rubric")));
    }

    /** What SchemeActivity, the target of the VIEW intent filter, hands on. */
    private static Intent viaScheme(String uri) {
        // Builds the intent the system would deliver for a tapped link, with the URI as its data.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Only create() runs, so SchemeActivity must do its routing and finish inside onCreate.
        SchemeActivity scheme = Robolectric.buildActivity(SchemeActivity.class, view).create().get();
        assertTrue(scheme.isFinishing());
        // Returns the intent SchemeActivity launched, which is null if it launched nothing.
        return shadowOf(scheme).getNextStartedActivity();
    }

    private static String started(Activity activity) {
        // A one-slot array lets the lambda store the intent it polled, because lambdas cannot
        // assign local variables.
        Intent[] next = new Intent[1];
        // Polls until a launch is seen; if waitFor gives up, next[0] stays null.
        TestSupport.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        Intent intent = next[0];
        // An app screen gives its short class name, such as ".activities.MagazineActivity", and an
        // external link gives its URI, so one expected string covers both kinds of route.
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getDataString();
    }

    @Test
    public void deepLinkOpensTheArticle() {
        Intent toHome = viaScheme("gamcm://goto:content:id:1002");
        assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
        // The raw link travels to HomeActivity unchanged in the "scheme" extra, and home does the
        // routing.
        assertEquals("gamcm://goto:content:id:1002", toHome.getStringExtra("scheme"));
        HomeActivity home = ArticleReaderJobTest.start(HomeActivity.class, toHome);
        // Home reads the extra and opens OneArticleActivity for id 1002.
        Intent one = ArticleReaderJobTest.next(home);
        assertEquals(OneArticleActivity.class.getName(), one.getComponent().getClassName());
        OneArticleActivity screen = ArticleReaderJobTest.start(OneArticleActivity.class, one);
        BaseArticleFragment page = ArticleReaderJobTest.page(screen, "1002");
        assertTrue(ArticleReaderJobTest.html(page).contains("<p>La préfecture de la Vésière a activé mercredi le niveau orange du plan canicule.</p>"));
        // handled once: the link is used up and nothing else opens
        long end = System.currentTimeMillis() + 1000;
        // The predicate stays false until a full second of wall time has passed, so a delayed
        // second launch would have time to appear.
        TestSupport.waitFor(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(home).getNextStartedActivity());
        // Clearing the extra from home's own intent is what stops the link from being handled
        // again.
        assertNull(home.getIntent().getStringExtra("scheme"));
    }

    @Test
    public void deepLinksReachTheirTargets() {
        // setup() runs the whole lifecycle, so home is resumed before links arrive.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // Registering the controller lets tearDown close this home.
        ArticleReaderJobTest.OPENED.add(controller);
        HomeActivity home = controller.get();
        // Drops the launches from startup, so started sees only the routed links.
        shadowOf(home).clearNextStartedActivities();
        // Each row holds a link and its expected target. The browser route drops the "?x=1" query,
        // a market link opens as given, and the gamxpr scheme's menu link opens a store page
        // instead of the menu.
        String[][] routes = {
                {"gamcm://goto:newsstand", ".activities.MagazineActivity"},
                {"gamcm://goto:results", ".activities.ElectionActivity"},
                {"gamcm://goto:app-settings", ".activities.SettingsActivity"},
                {"gamcm://goto:browser:x:https://www.example.org/page?x=1", "https://www.example.org/page"},
                {"gamcm://market://details?id=com.example.app", "market://details?id=com.example.app"},
                {"gamcm://system:external-url:https://www.example.org/a", "https://www.example.org/a"},
                {"gamxpr://goto:menu", "market://details?id=com.zenlano.lexpress"},
        };
        for (String[] route : routes) {
            // newIntent hands the forwarded intent to the running home, as a second link arriving
            // on a live task would.
            controller.newIntent(viaScheme(route[0]));
            // route[0] is the failure message, so a failing row names its link.
            assertEquals(route[0], route[1], started(home));
        }
        controller.newIntent(viaScheme("gamcm://goto:unknown"));
        TestSupport.waitFor(() -> true);
        // An unknown goto target must launch nothing.
        assertNull(shadowOf(home).getNextStartedActivity());
        // the app shortcuts are VIEW intents on their deep links, taken by SchemeActivity
        for (Insertion.Shortut shortcut : BaseHomeActivity.mInsertion.mShortcutsInfos) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(shortcut.deep_link));
            // The manifest must resolve it to SchemeActivity, or the shortcut would open nothing
            // in the app.
            assertEquals(SchemeActivity.class.getName(), home.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
            controller.newIntent(viaScheme(shortcut.deep_link));
            // Only checks that some screen opens, since the targets depend on the remote shortcut
            // list.
            assertTrue(shortcut.deep_link, started(home) != null);
        }

        // A rubric link switches the home pager. Index 2 follows from where "sport" sits in the
        // menu index loaded in setUp.
        controller.newIntent(viaScheme("gamcm://goto:rubric:x:sport"));
        assertEquals(2, ((ViewPager) home.findViewById(R.id.home_pager)).getCurrentItem());
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        controller.newIntent(viaScheme("gamcm://goto:menu"));
        // The drawer opens by animation and no frames are drawn, so 20 steps of 50 ms advance one
        // second of looper time and computeScroll moves the drawer at each step.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void linksFromPushWidgetOrColdStart() {
        // a push-opened link: the push data may sit in a nested bundle
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("gamcm://goto:content:id:1002"));
        // The push fields sit in a nested "batch" bundle, not among the intent's own extras.
        Bundle push = new Bundle();
        push.putString("fromPush", "true");
        push.putString("pushId", "p42");
        view.putExtra("batch", push);
        // SchemeActivity lifts them to the top level: "fromPush" given as the string "true"
        // arrives as a boolean, and pushId is copied as is.
        Intent toHome = shadowOf(Robolectric.buildActivity(SchemeActivity.class, view).create().get()).getNextStartedActivity();
        assertTrue(toHome.getBooleanExtra("fromPush", false));
        assertEquals("p42", toHome.getStringExtra("pushId"));
        HomeActivity home = ArticleReaderJobTest.start(HomeActivity.class, toHome);
        // The push origin is carried on to the article screen through ARG_FROM_PUSH.
        assertTrue(ArticleReaderJobTest.next(home).getBooleanExtra(OneArticleActivity.ARG_FROM_PUSH, false));

        // the widget's title link carries its own prefix
        Intent fromWidget = new Intent(home, HomeActivity.class).putExtra("scheme", "appwidget_gamcm://goto:content:id:1003");
        Intent one = ArticleReaderJobTest.next(ArticleReaderJobTest.start(HomeActivity.class, fromWidget));
        assertEquals("1003", ((Article) one.getParcelableExtra(OneArticleActivity.ARG_ARTICLE)).mId);

        // no home yet: the launcher starts with the link
        BaseHomeActivity.mMenuIndex = null;
        // With no menu index, SchemeActivity sends the link to LauncherActivity.
        Intent toLauncher = viaScheme("gamcm://goto:bookmarks");
        assertEquals(LauncherActivity.class.getName(), toLauncher.getComponent().getClassName());
        // Masks the flags so the test checks NEW_TASK alone, whatever other flags are set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, toLauncher.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // The launcher receives the unhandled link in the same extra that home uses.
        assertEquals("gamcm://goto:bookmarks", toLauncher.getStringExtra("scheme"));
    }

    @Test
    public void linksInAnArticleOpenTheirScreens() {
        // A plain Activity stands as host, so whatever displayArticleActivity launches can be read
        // from it.
        Activity host = ArticleReaderJobTest.start(Activity.class, null);
        // Opens article 1001 of "actualite" with a null first argument.
        ArticleActivity.displayArticleActivity(null, host, "actualite", "1001");
        OneArticleActivity screen = ArticleReaderJobTest.start(OneArticleActivity.class, ArticleReaderJobTest.next(host));
        WebView body = ArticleReaderJobTest.page(screen, "1001").mArticleWebview;
        // The page's WebViewClient is called directly to act as a tap on each link.
        WebViewClient client = shadowOf(body).getWebViewClient();
        // Covers type:rubric:id links, deep links and an http page on the test backend, which
        // leaves the app as a data URI.
        String[][] links = {
                {"article:actualite:2001", ".activities.GroupementActivity"},
                {"video:actualite:1003", ".activities.VideoActivity"},
                {"diaporama:actualite:1201", ".activities.GalleryActivity"},
                {"gamcm://goto:content:id:1002", ".activities.OneArticleActivity"},
                {"gamcm://goto:bookmarks", ".activities.BookmarkActivity"},
                {"http://localhost:8321/actualite/1005.html", "http://localhost:8321/actualite/1005.html"},
        };
        for (String[] link : links) {
            // true means the WebView does not load the link itself, because the app handles it.
            assertTrue(client.shouldOverrideUrlLoading(body, link[0]));
            assertEquals(link[0], link[1], started(screen));
        }
    }

    @Test
    public void unknownArticleShowsError() {
        Activity host = ArticleReaderJobTest.start(Activity.class, null);
        // Id 9999 does not exist on the test backend.
        ArticleActivity.displayArticleActivity(null, host, "actualite", "9999");
        // Waits until the latest dialog has inflated the message view, because the failure arrives
        // after a load.
        assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_msg) != null));
        assertEquals(host.getString(R.string.article_not_loaded),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_msg)).getText().toString());
        // A failed load must not open any screen.
        assertNull(shadowOf(host).getNextStartedActivity());
        // Any progress dialog shown during loading must be dismissed once the error appears.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertTrue(!(dialog instanceof ProgressDialog) || !dialog.isShowing());
        }
    }
}
