/*
 * Drives the home screen's section feed end to end under Robolectric against a local stub backend,
 * checking which articles, section headers and insert rows (live event banner, magazine, push
 * opt-in) the list ends up holding. Each test builds a home through section(), which clears the
 * saved menu index, launches the home, moves the pager to a page, runs the main looper for a
 * second and waits until the list is filled and the event is active. The helpers then read the
 * adapter's article and block lists, or lay the RecyclerView out and walk its view tree for
 * visible text. Tests that swap a backend answer with TestSupport.serve must do so before calling
 * section(), since the home fetches on launch. setUp restarts the backend and marks the newsletter
 * as signed up; tearDown closes every home.
 */
package com.zenlano.lib.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenlano.lib.R;
import com.zenlano.lib.TestSupport;
import com.zenlano.lib.activities.ArticleActivity;
import com.zenlano.lib.activities.BaseHomeActivity;
import com.zenlano.lib.activities.HomeActivity;
import com.zenlano.lib.activities.HomeFlow;
import com.zenlano.lib.adapters.BaseListAdapter;
import com.zenlano.lib.adapters.SmartphoneListAdapter;
import com.zenlano.lib.adapters.TabletListAdapter;
import com.zenlano.lib.managers.EventManager;
import com.zenlano.lib.managers.ReadManager;
import com.zenlano.lib.objects.Article;
import com.zenlano.lib.objects.Block;
import com.zenlano.lib.objects.EventInfeed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SectionFeedJobTest {

    /**
     * Expected titles of the first page's articles in adapter order; seven entries, the same count
     * the reader receives in phoneFeedWithInserts.
     */
    private static final List<String> UNE_TITLES = List.of(
            "Valbrune : le centre-ville deviendra piéton dès l'été",
            "Canicule : la préfecture de la Vésière déclenche le plan d'alerte",
            "En vidéo : la crue de la Sorne vue du ciel",
            "Match amical : France - Belgique, suivez la rencontre en direct",
            "Cyclisme : Lise Marchetti s'impose au col de la Crouzette",
            "La fête de la Saint-Aubin en images",
            "Le marché des producteurs en images");

    /**
     * Home launched by the latest section() or buildActivity call; fragment() reads its pager and
     * tearDown destroys it if it is still alive.
     */
    private ActivityController<HomeActivity> mController;

    @Before
    public void setUp() {
        // The backend runs for every test; tests that stop it start it again in a finally block.
        TestSupport.startBackend();
        // newsletter already signed up: the marketing insert can only be the magazine one
        RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean("newsletter", true).apply();
    }

    @Test
    public void phoneFeedWithInserts() {
        RecyclerView list = section(0);
        // The adapter class depends on the screen size, so the phone tests cast to the common base
        // and check the subclass.
        BaseListAdapter adapter = (BaseListAdapter) list.getAdapter();
        assertTrue(adapter instanceof SmartphoneListAdapter);

        List<String> texts = texts(list);
        assertEquals(UNE_TITLES, titles(adapter));
        assertTrue(texts.containsAll(UNE_TITLES));
        assertTrue(texts.containsAll(List.of("A la Une", "Sport", "En images")));
        // live event banner first, then the magazine insert and the push opt-in module
        assertEquals(SmartphoneListAdapter.LINE_EVENEMENT, adapter.getItemViewType(0));
        // Row 0's first visible text is the banner's title, which shows that texts() reads from
        // the top of the list down.
        assertEquals("Présidentielle : les résultats en direct", texts.get(0));
        assertTrue(formats(adapter).contains(SmartphoneListAdapter.LINE_MAG));
        assertTrue(formats(adapter).contains(SmartphoneListAdapter.LINE_PUSH_INSCRIPTION));
        // The opt-in prompt is checked by its rendered text, which exists only once texts() has
        // laid the row out.
        assertTrue(texts.contains("Recevoir les alertes Alertes présidentielle ?"));

        // a tap opens the reader over the whole list
        row(list, UNE_TITLES.get(1)).findViewById(R.id.item_touch).performClick();
        // Robolectric records the started intent instead of opening the reader, so it is read back
        // here.
        Intent reader = shadowOf(mController.get()).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), reader.getComponent().getClassName());
        // mList is static on the reader; seven entries means it got every article of the feed, not
        // just the tapped one.
        assertEquals(7, ArticleActivity.mList.size());
    }

    @Test
    public void insertRowsFollowTheEventAndTheOptInAnswer() {
        RecyclerView list = section(0);
        BaseListAdapter adapter = (BaseListAdapter) list.getAdapter();

        // the live event ends: its banner leaves the top of the list
        EventManager.getInstance().changeEventValues(new EventInfeed());
        // With the event gone, position 0 falls to the first section's header type.
        assertEquals(SmartphoneListAdapter.LINE_FIRST_SECTION, adapter.getItemViewType(0));

        // "yes" to the push opt-in: stored, and the module goes after its confirmation
        texts(list);
        // The texts(list) call just above binds the opt-in row, without which findViewById could
        // not reach its button.
        list.findViewById(R.id.push_button_yes).performClick();
        assertTrue(mController.get().getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getBoolean("push_inscription_presidentielle_2027", false));
        // The confirmation stays for a few seconds before its row leaves; five seconds of looper
        // time lets that delayed removal run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(formats(adapter).contains(SmartphoneListAdapter.LINE_PUSH_INSCRIPTION));
        // Removing the insert row leaves the article list itself untouched.
        assertEquals(UNE_TITLES, titles(adapter));
    }

    @Test
    public void refreshFallsBackToCacheAndTellsOffline() {
        RecyclerView list = section(0);
        ListFragment fragment = fragment(0);

        // backend unreachable: the cached answer comes back on screen, with the no-connection message
        BackendServer.stop();
        try {
            // The adapter is refreshed with null data before the pull, so the titles checked
            // afterwards come back through onRefresh rather than the first load.
            fragment.mRecycleAdapter.refresh(null, null);
            // setRefreshing(true) stands in for the swipe gesture; the spinner then turns off when
            // onRefresh finishes, which is what the wait below watches.
            fragment.mSwipeRefreshLayout.setRefreshing(true);
            fragment.onRefresh();
            // The failing request ends off the main thread, so the spinner is polled instead of
            // checked once.
            assertTrue(TestSupport.waitFor(() -> !fragment.mSwipeRefreshLayout.isRefreshing()));
            assertEquals(UNE_TITLES, titles((BaseListAdapter) list.getAdapter()));
            assertTrue(fragment.snackbarConnection.isShown());
            assertEquals(mController.get().getString(R.string.no_connection), snackbarText(fragment));
        } finally {
            // Restarted in finally so a failed assertion above does not leave the backend down for
            // the rest of this test.
            TestSupport.startBackend();
        }

        // no network and mobile data off: the refresh stops at once with "no data"
        fragment.snackbarConnection.dismiss();
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) mController.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With mobile data also off, onRefresh ends within the call, so the spinner is checked at
        // once with no wait.
        Settings.Global.putInt(mController.get().getContentResolver(), "mobile_data", 0);
        fragment.mSwipeRefreshLayout.setRefreshing(true);
        fragment.onRefresh();
        assertFalse(fragment.mSwipeRefreshLayout.isRefreshing());
        assertEquals(mController.get().getString(R.string.no_data), snackbarText(fragment));
        // The list from before the failed refresh stays on screen.
        assertEquals(UNE_TITLES, titles((BaseListAdapter) list.getAdapter()));
    }

    @Test
    public void readMarkShowsOnReturn() {
        RecyclerView list = section(0);
        BaseListAdapter adapter = (BaseListAdapter) list.getAdapter();
        // Before any mark is stored, the first article's read indicator is hidden.
        assertEquals(View.GONE, row(list, UNE_TITLES.get(0)).findViewById(R.id.item_read).getVisibility());

        // adapter.mList.get(0) is the article titled UNE_TITLES.get(0), so only that row should
        // change.
        ReadManager.getInstance().setRead(mController.get(), adapter.mList.get(0));
        // The pause and resume stand for coming back to the home; the mark is only checked after
        // that cycle.
        mController.pause().resume();
        assertEquals(View.VISIBLE, row(list, UNE_TITLES.get(0)).findViewById(R.id.item_read).getVisibility());
        // Another article stays unmarked, so the mark follows the article, not the whole list.
        assertEquals(View.GONE, row(list, UNE_TITLES.get(3)).findViewById(R.id.item_read).getVisibility());
    }

    /**
     * The large qualifier gives a tablet configuration, under which the home builds a
     * TabletListAdapter.
     */
    @Test
    @Config(qualifiers = "large")
    public void tabletFeed() {
        RecyclerView list = section(0);
        BaseListAdapter adapter = (BaseListAdapter) list.getAdapter();
        assertTrue(adapter instanceof TabletListAdapter);

        List<String> texts = texts(list);
        assertEquals(UNE_TITLES, titles(adapter));
        assertTrue(texts.containsAll(UNE_TITLES));
        assertEquals(TabletListAdapter.LINE_EVENEMENT, adapter.getItemViewType(0));
        // On tablet the front-page block sits at position 2, two rows after the event banner.
        assertEquals(TabletListAdapter.LINE_A_LA_UNE, adapter.getItemViewType(2));
    }

    @Test
    public void noInsertLeftAfterSignUpWithoutMagazine() {
        // newsletter signed up and no magazine cover: no marketing format is left to give
        TestSupport.serve(Map.of("mag.json", "{}"));
        // The serve call above comes first because section() launches the home, which fetches
        // mag.json.
        BaseListAdapter adapter = (BaseListAdapter) section(0).getAdapter();
        assertEquals(UNE_TITLES, titles(adapter));
        // With the magazine empty and the newsletter taken, no magazine row is built, while the
        // articles stay the same.
        assertFalse(formats(adapter).contains(SmartphoneListAdapter.LINE_MAG));
    }

    @Test
    public void lastSectionOfOneArticleAndArticleBesideAnInsert() {
        // sections A la Une, A la Une, Sport; the magazine insert ends the first section
        TestSupport.serve(Map.of("feeds/une.json", "[\"1001\", \"1002\", \"1101\"]"));
        // The first two ids give front-page articles and 1101 a Sport one, so the last section
        // holds a single article.
        List<String> texts = texts(section(0));
        assertTrue(texts.containsAll(List.of(UNE_TITLES.get(0), UNE_TITLES.get(1))));
        // Index checks fix the order: the Sport header after the second front-page title, and the
        // fourth UNE title after that header.
        assertTrue(texts.indexOf("Sport") > texts.indexOf(UNE_TITLES.get(1)));
        assertTrue(texts.indexOf(UNE_TITLES.get(3)) > texts.indexOf("Sport"));
    }

    @Test
    public void flatFeedOfTwoShowsBoth() {
        // Page 1 is a flat feed; with only two ids, both titles must show.
        TestSupport.serve(Map.of("feeds/actualite.json", "[\"1005\", \"1004\"]"));
        assertTrue(texts(section(1)).containsAll(List.of("Piétonnisation : les commerçants partagés", "En vidéo : le pont de Mirecourt rouvre à la circulation")));
    }

    @Test
    public void flatFeedArticleBesideTheOptInShows() {
        // three articles put the push opt-in at position 2, beside the second one
        TestSupport.serve(Map.of("feeds/actualite.json", "[\"1005\", \"1004\", \"1301\"]"));
        List<String> texts = texts(section(1));
        // All three checks must hold together: the second article, the opt-in prompt beside it and
        // the third article after it.
        assertTrue(texts.containsAll(List.of("En vidéo : le pont de Mirecourt rouvre à la circulation", "Recevoir les alertes Alertes présidentielle ?",
                "Carnet de campagne : une nuit au bureau de vote n°12")));
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletLastSectionOfOneArticleWithoutMagazine() {
        // Tablet variant of the three-id feed, also with no magazine, so the first section gets no
        // insert to fill its layout.
        TestSupport.serve(Map.of("mag.json", "{}", "feeds/une.json", "[\"1001\", \"1002\", \"1101\"]"));
        List<String> texts = texts(section(0));
        assertTrue(texts.indexOf(UNE_TITLES.get(3)) > texts.indexOf("Sport"));
        assertTrue(texts.indexOf("Sport") > texts.indexOf(UNE_TITLES.get(1)));
    }

    /** Launcher, then Home on the launcher's intent, moved to that page until its list is filled. */
    private RecyclerView section(int page) {
        // mMenuIndex is static and outlives a test; clearing it keeps a value from an earlier test
        // out of this launch.
        BaseHomeActivity.mMenuIndex = null;
        // launchHome goes through the launcher, and its controller is kept for fragment() and
        // tearDown.
        mController = HomeFlow.launchHome();
        ((ViewPager) mController.get().findViewById(R.id.home_pager)).setCurrentItem(page);
        // a page loads its list half a second after it is shown
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The list is fetched after the looper has run, since the page's view is built only once
        // the pager shows it.
        RecyclerView list = fragment(page).getView().findViewById(R.id.items_list);
        // Waiting on the active event as well as the item count makes sure the banner row is in
        // place before tests check position 0.
        assertTrue(TestSupport.waitFor(() -> list.getAdapter().getItemCount() > 0 && EventManager.getInstance().mEvent.isActive()));
        // Once the list is filled, the progress view must be gone.
        assertEquals(View.GONE, fragment(page).mProgressView.getVisibility());
        return list;
    }

    private ListFragment fragment(int page) {
        ViewPager pager = mController.get().findViewById(R.id.home_pager);
        // getItem(page) gives the page's fragment; the cast takes every page here to be a
        // ListFragment.
        return (ListFragment) ((BaseHomeActivity.SectionsPagerAdapter) pager.getAdapter()).getItem(page);
    }

    private static List<String> titles(BaseListAdapter adapter) {
        List<String> titles = new ArrayList<>();
        // mList holds the articles only, without insert rows, so titles() can be compared with
        // UNE_TITLES directly.
        for (Article article : adapter.mList) {
            titles.add(article.mTitle);
        }
        return titles;
    }

    private static List<Integer> formats(BaseListAdapter adapter) {
        List<Integer> formats = new ArrayList<>();
        // mListBlock has a block for every row, inserts included, so formats() is how a test sees
        // whether an insert row exists.
        for (Block block : adapter.mListBlock) {
            formats.add(block.mFormat);
        }
        return formats;
    }

    private static String snackbarText(ListFragment fragment) {
        // snackbar_text is the message view of the Material Snackbar.
        return ((TextView) fragment.snackbarConnection.getView().findViewById(R.id.snackbar_text)).getText().toString();
    }

    /** Lays the whole list out and returns the texts of its visible views, top to bottom. */
    private static List<String> texts(RecyclerView list) {
        // Exactly 1080 px wide and at most 20000 px tall lets the RecyclerView lay out every row
        // at once, so off-screen items are bound too.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        List<String> out = new ArrayList<>();
        collect(list, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Skipping a hidden view also skips its children, so hidden rows add no text.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are left out so indexOf checks see only real text.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The item (title, picture, read mark, touch area) showing the given title. */
    private static View row(RecyclerView list, String title) {
        // Called for its layout pass only, so the row is bound before the search.
        texts(list);
        View view = titleView(list, title);
        // Climbs from the title view to the first ancestor that holds the touch area, which is the
        // whole item.
        while (view.findViewById(R.id.item_touch) == null) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static View titleView(View view, String title) {
        // The id is checked before the cast, so only title views are cast to TextView.
        if (view.getId() == R.id.item_title && title.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = titleView(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null tells the caller the title is not in this subtree, so the search goes on to the
        // next child.
        return null;
    }

    @Test
    public void optInPositionWithoutKeyIsSkipped() {
        // "1" has no key after a colon: the second section is built without the module
        TestSupport.configDefaults();
        // The static mInsertion is edited before launch, so the home builds its feed from this
        // value.
        BaseHomeActivity.mInsertion.mPushInscription.rubrics.get(0).mobile.position_sectioned = "1";
        BaseHomeActivity.mMenuIndex = null;
        // Started directly with an empty intent instead of through section(), so the config edited
        // above is what this home reads.
        mController = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView list = fragment(0).getView().findViewById(R.id.items_list);
        // Unlike section(), this waits on the item count alone, since only the list's content
        // matters here.
        assertTrue(TestSupport.waitFor(() -> list.getAdapter().getItemCount() > 0));
        BaseListAdapter adapter = (BaseListAdapter) list.getAdapter();
        assertEquals(UNE_TITLES, titles(adapter));
        assertFalse(formats(adapter).contains(SmartphoneListAdapter.LINE_PUSH_INSCRIPTION));
    }

    @Test
    public void optInAnswerRemovesItsOwnRowAfterTheEventEnds() {
        RecyclerView list = section(0);
        BaseListAdapter adapter = (BaseListAdapter) list.getAdapter();
        // "yes" to the push opt-in, then the live event ends before its confirmation goes
        texts(list);
        list.findViewById(R.id.push_button_yes).performClick();
        // The event ends after the tap but before the confirmation's delay runs, so the rows above
        // the opt-in change while it is pending.
        EventManager.getInstance().changeEventValues(new EventInfeed());
        // Counted after the event ends, so the only change left is the opt-in row leaving.
        int rows = adapter.getItemCount();
        // the confirmation stays 5 seconds, then its row leaves
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(formats(adapter).contains(SmartphoneListAdapter.LINE_PUSH_INSCRIPTION));
        // Exactly one row goes, so the opt-in row is removed even though the banner above it left
        // first.
        assertEquals(rows - 1, adapter.getItemCount());
    }

    @Test
    public void flatFeedRefreshesWithoutOptInConfig() {
        RecyclerView list = section(1);
        // a remote config without its push opt-in entry
        BaseHomeActivity.mInsertion.mPushInscription = null;
        ListFragment fragment = fragment(1);
        fragment.mSwipeRefreshLayout.setRefreshing(true);
        fragment.onRefresh();
        assertTrue(TestSupport.waitFor(() -> !fragment.mSwipeRefreshLayout.isRefreshing()));
        // Page 1's content comes back after a refresh built with no opt-in config.
        assertTrue(texts(list).contains("Piétonnisation : les commerçants partagés"));
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletFeedRefreshesWithoutPartner() {
        RecyclerView list = section(0);
        // a remote config whose partner list is empty
        BaseHomeActivity.mInsertion.mPartners.clear();
        ListFragment fragment = fragment(0);
        fragment.mSwipeRefreshLayout.setRefreshing(true);
        fragment.onRefresh();
        assertTrue(TestSupport.waitFor(() -> !fragment.mSwipeRefreshLayout.isRefreshing()));
        // All seven titles come back after a tablet refresh with no partner.
        assertTrue(texts(list).containsAll(UNE_TITLES));
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletUneBlockFollowsTheEventBanner() {
        RecyclerView list = section(0);
        BaseListAdapter adapter = (BaseListAdapter) list.getAdapter();
        // the live event ends and the feed is refreshed without its banner
        EventInfeed live = EventManager.getInstance().mEvent;
        EventManager.getInstance().changeEventValues(new EventInfeed());
        ListFragment fragment = fragment(0);
        fragment.mSwipeRefreshLayout.setRefreshing(true);
        fragment.onRefresh();
        assertTrue(TestSupport.waitFor(() -> !fragment.mSwipeRefreshLayout.isRefreshing()));
        // read down to the end of a short screen, where the event goes live again; the app is left and
        // taken up again, then the top of the feed drawn anew
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.scrollToPosition(adapter.getItemCount() - 1);
        list.layout(0, 0, 1080, 300);
        // The event goes live again while the top is off screen; after the pause and resume, the
        // titles must still lay out when the top is drawn anew.
        EventManager.getInstance().changeEventValues(live);
        mController.pause().resume();
        assertTrue(texts(list).containsAll(UNE_TITLES));
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletUneOfOneArticle() {
        // no magazine and the newsletter signed up: the first section holds its one article only
        TestSupport.serve(Map.of("mag.json", "{}", "feeds/une.json", "[\"1001\", \"1101\", \"1102\"]"));
        // The one front-page article and the fourth UNE title must both show.
        assertTrue(texts(section(0)).containsAll(List.of(UNE_TITLES.get(0), UNE_TITLES.get(3))));
    }

    /** Closes the homes a test left open, whose late answers would otherwise reach the next test. */
    @After
    public void tearDown() {
        // closeHomes covers the homes opened through HomeFlow; mController is then destroyed below
        // if it is still alive.
        HomeFlow.closeHomes();
        // The isDestroyed check keeps a home that is already destroyed from going through destroy
        // again.
        if (mController != null && !mController.get().isDestroyed()) {
            mController.pause().stop().destroy();
        }
    }
}
