/*
 * Drives the election results feature from the home menu: startApp loads the remote config
 * defaults and the static menu index, the helpers click the "resultats" entry, wait for the home
 * screen to start ElectionActivity, then type zone searches and pick suggestions in it. Result
 * pages are BaseElectionFragment instances found by their "position" argument, and errors appear
 * as dialogs, snackbars or a not-loaded message. Several tests replace the static
 * BaseHomeActivity.mInsertion.mElectionParam before building the home screen, since that value
 * decides whether and how results open; ElectionActivity.mLocalization is cleared first so waiting
 * for it reflects this run only.
 */
package com.zenlano.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.zenlano.lib.R;
import com.zenlano.lib.TestSupport;
import com.zenlano.lib.fragments.BaseElectionFragment;
import com.zenlano.lib.objects.ElectionParam;
import com.zenlano.lib.objects.Index;
import com.zenlano.lib.objects.Insertion;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ElectionJobTest {

    /**
     * Remote config defaults kept so tests can build altered election parameters from its
     * "all_results" JSON.
     */
    private FirebaseRemoteConfig mConfig;

    @Before
    public void setUp() throws Exception {
        mConfig = startApp();
    }

    /** What the launch leaves for the election screens: remote config defaults, Insertion, menu index. */
    public static FirebaseRemoteConfig startApp() throws Exception {
        TestSupport.startBackend();
        FirebaseRemoteConfig config = TestSupport.configDefaults();
        // The home menu is built from this static index, so it is filled from the "and_rubric"
        // config JSON before any HomeActivity is created.
        BaseHomeActivity.mMenuIndex = new Index();
        BaseHomeActivity.mMenuIndex.fromJson(new JSONArray(config.getString("and_rubric")));
        // Cleared so that openFromMenu's wait for a non-null value proves the zones were parsed in
        // this run, not left over from an earlier test.
        ElectionActivity.mLocalization = null;
        return config;
    }

    /** Home's "resultats" menu entry (goto:results) until the started ElectionActivity. */
    public static ElectionActivity openFromMenu(HomeActivity home) {
        clickResultsEntry(home);
        Intent[] next = new Intent[1];
        // started once the country results have come; the newest start before that may be the home's permission request
        assertTrue(TestSupport.waitFor(() -> (next[0] = TestSupport.started(home, ElectionActivity.class)) != null));
        // Checks that the found intent targets ElectionActivity by class name.
        assertEquals(ElectionActivity.class.getName(), next[0].getComponent().getClassName());
        ElectionActivity election = Robolectric.buildActivity(ElectionActivity.class, next[0]).setup().get();
        // the zones are parsed in the background while the results load
        assertTrue(TestSupport.waitFor(() -> ElectionActivity.mLocalization != null));
        return election;
    }

    public static void clickResultsEntry(HomeActivity home) {
        ListView menu = home.findViewById(R.id.menu_list);
        int position = 0;
        // Linear scan for the "resultats" slug; if no entry has it, the scan runs past the end of
        // the list and get() fails.
        while (!"resultats".equals(BaseHomeActivity.mMenuIndex.mListEntry.get(position).mSlug)) {
            position++;
        }
        // The index position is passed both as the row position and as the id of the click.
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
    }

    /** Types the query and waits for exactly these suggestion rows (none: the list is empty or hidden). */
    public static void assertSuggestions(ElectionActivity election, String query, String... expected) {
        ((TextView) election.findViewById(R.id.election_search_edit)).setText(query);
        ListView list = election.findViewById(R.id.election_suggestion_lv);
        List<String> names = new ArrayList<>();
        // Each poll rebuilds the names from scratch, so the failure message shows what the last
        // attempt saw.
        boolean shown = TestSupport.waitFor(() -> {
            names.clear();
            // Only rows after any header views count, and none at all while the list is not
            // visible, so a hidden list matches an empty expectation.
            for (int i = list.getHeaderViewsCount(); list.getVisibility() == View.VISIBLE && i < list.getCount(); i++) {
                names.add(list.getItemAtPosition(i).toString());
            }
            // Order matters: the rows must match the given names one for one.
            return names.equals(List.of(expected));
        });
        assertTrue(query + " gave " + names, shown);
    }

    public static void pick(ElectionActivity election, String name) {
        ListView list = election.findViewById(R.id.election_suggestion_lv);
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(name)) {
                // Clicks by position without a row view; the first row whose text matches is used.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no suggestion " + name);
    }

    /** The pager's page for a round (0 or 1). */
    public static Fragment page(ElectionActivity election, int position) {
        for (Fragment fragment : election.getFragmentManager().getFragments()) {
            // Requires a created view, so a page still being built counts as missing and callers
            // poll until this returns non-null.
            if (fragment instanceof BaseElectionFragment && fragment.getArguments().getInt("position") == position
                    && fragment.getView() != null) {
                return fragment;
            }
        }
        return null;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String snackbar(ElectionActivity election) {
        View view = election.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        // Null when no snackbar is shown at that moment, which lets waitFor keep polling.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    @Test
    public void menuEntryOpensResultsAndTownSearchShowsItsResults() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ElectionActivity election = openFromMenu(home);

        // The title carries two leading spaces.
        assertEquals("  PRÉSIDENTIELLE 2027", election.getSupportActionBar().getTitle().toString());
        ViewGroup tabs = (ViewGroup) ((ViewGroup) election.findViewById(R.id.election_pager_header)).getChildAt(0);
        assertEquals("1er TOUR", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("2nd TOUR", ((TextView) tabs.getChildAt(1)).getText().toString());
        // two rounds held: the second is shown first
        assertEquals(1, ((ViewPager) election.findViewById(R.id.election_pager)).getCurrentItem());

        // a postal code finds the town
        assertSuggestions(election, "9540", "Valbrune");
        pick(election, "Valbrune");
        assertTrue(TestSupport.waitFor(() -> page(election, 0) != null
                && "Valbrune".equals(text(page(election, 0).getView(), R.id.election_title))));
        // Formatted with the default locale's integer format, so 31200 matches however the test
        // locale groups digits.
        assertEquals(NumberFormat.getIntegerInstance().format(31200), text(page(election, 0).getView(), R.id.election_nb_inscrit_value));
        // Picking a town fills both round pages, not only the one on screen.
        assertEquals("Valbrune", text(page(election, 1).getView(), R.id.election_title));
    }

    @Test
    public void configErrorMessageIsShownInsteadOfResults() throws Exception {
        // Copies the default election parameters and adds an error message and the flag for an
        // update action.
        JSONObject param = new JSONObject(mConfig.getString("all_results"))
                .put("error_msg", "Les résultats arrivent bientôt").put("has_error_action", true);
        // Set before the home screen is built, replacing what the app loaded at launch.
        BaseHomeActivity.mInsertion.mElectionParam = new Gson().fromJson(param.toString(), ElectionParam.class);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        clickResultsEntry(home);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Les résultats arrivent bientôt", text(dialog.getWindow().getDecorView(), R.id.dialog_msg));
        // With has_error_action set, the dialog carries a neutral button whose click must open the
        // store page for this package.
        TextView update = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(home.getString(R.string.event_error_maj), update.getText().toString());
        update.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertNotNull(store);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + home.getPackageName(), store.getDataString());
    }

    @Test
    public void suggestionsMatchZoneNamesLooselyAndAZoneWithoutResultsShowsTheError() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ElectionActivity election = openFromMenu(home);

        assertSuggestions(election, "hau", "Hautes-Vallées");
        // accents, hyphens, spaces and "saint" are matched loosely
        assertSuggestions(election, "vesi", "Vésière");
        assertSuggestions(election, "st au", "Saint-Aubin");
        // below three characters no suggestion is shown
        assertSuggestions(election, "sa");

        // Saint-Aubin has no results on the backend yet
        assertSuggestions(election, "saint", "Saint-Aubin");
        pick(election, "Saint-Aubin");
        // A zone without results shows the generic error snackbar, and the first page keeps its
        // default title.
        assertTrue(TestSupport.waitFor(() -> election.getString(R.string.event_error).equals(snackbar(election))));
        assertEquals(election.getString(R.string.event_result), text(page(election, 0).getView(), R.id.election_title));
    }

    @Test
    public void loadingDialogClosesOnceAZoneIsShown() throws Exception {
        // Serves the contents of an existing town file at the town/95560.json path, so that
        // request now returns results.
        TestSupport.serve(Map.of("elections/presidential/town/95560.json", TestSupport.data("elections/presidential/town/95210.json")));
        ElectionActivity election = openFromMenu(Robolectric.buildActivity(HomeActivity.class).setup().get());
        assertSuggestions(election, "st au", "Saint-Aubin");
        pick(election, "Saint-Aubin");
        assertTrue(TestSupport.waitFor(() -> page(election, 1) != null
                && "Saint-Aubin".equals(text(page(election, 1).getView(), R.id.election_title))));
        // progress is a static dialog on ElectionActivity; it must be closed once the zone page
        // shows its title.
        assertFalse(ElectionActivity.progress.isShowing());
    }

    @Test
    public void aZoneWithOneRoundLocksTheSecondTab() {
        ElectionActivity election = openFromMenu(Robolectric.buildActivity(HomeActivity.class).setup().get());
        ViewPager pager = election.findViewById(R.id.election_pager);
        // With both rounds held nationally, the second one is shown first.
        assertEquals(1, pager.getCurrentItem());
        assertSuggestions(election, "mire", "Mirecourt-sur-Sorne");
        pick(election, "Mirecourt-sur-Sorne");
        assertTrue(TestSupport.waitFor(() -> page(election, 0) != null
                && "Mirecourt-sur-Sorne".equals(text(page(election, 0).getView(), R.id.election_title))));
        // The picked town has only its first round, so the pager moves back to page 0.
        assertEquals(0, pager.getCurrentItem());

        ViewGroup tabs = (ViewGroup) ((ViewGroup) election.findViewById(R.id.election_pager_header)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        // Tapping the locked second tab shows a snackbar, and the pager stays on page 0.
        assertTrue(TestSupport.waitFor(() -> election.getString(R.string.event_round_disable).equals(snackbar(election))));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void noElectionConfigShowsNotLoaded() {
        // With no election parameters at all, the menu entry must show the not-loaded message and
        // start nothing.
        BaseHomeActivity.mInsertion.mElectionParam = null;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        clickResultsEntry(home);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestSupport.shown(home, R.string.event_not_loaded));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void resultsThatFailToLoadShowNotLoaded() throws Exception {
        JSONObject param = new JSONObject(mConfig.getString("all_results"));
        // Points the country results at a path the backend does not serve, so loading them fails.
        param.getJSONObject("apis").getJSONObject("results").put("country", "http://localhost:8321/elections/presidential/none");
        BaseHomeActivity.mInsertion.mElectionParam = new Gson().fromJson(param.toString(), ElectionParam.class);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        clickResultsEntry(home);
        assertTrue(TestSupport.waitFor(() -> TestSupport.shown(home, R.string.event_not_loaded)));
        // The loading dialog must be dismissed after a failure as well.
        assertFalse(ElectionActivity.progress.isShowing());
    }

    @Test
    public void legislativeElectionWithoutTitleOpensItsResults() throws Exception {
        // Switches every presidential URL to its legislative path and blanks the title, so the
        // action bar falls back to the default event title.
        JSONObject param = new JSONObject(mConfig.getString("all_results").replace("/presidential/", "/legislatives/"))
                .put("type", "legislatives").put("title", "");
        BaseHomeActivity.mInsertion.mElectionParam = new Gson().fromJson(param.toString(), ElectionParam.class);
        ElectionActivity election = openFromMenu(Robolectric.buildActivity(HomeActivity.class).setup().get());
        assertEquals(election.getString(R.string.event), election.getSupportActionBar().getTitle().toString());
        assertTrue(election.mIsLegislative);
        assertEquals(election.getString(R.string.event_search_hint_legislative), ((TextView) election.findViewById(R.id.election_search_edit)).getHint().toString());
    }

    @Test
    public void countryResultsMissingShowTheUnavailableBlock() {
        // Serving an empty JSON object for the country results leaves nothing for the round pager
        // to show.
        TestSupport.serve(Map.of("elections/presidential/country.json", "{}"));
        ElectionActivity election = openFromMenu(Robolectric.buildActivity(HomeActivity.class).setup().get());
        // The unavailable block is shown in place of the round pager.
        assertEquals(View.VISIBLE, election.findViewById(R.id.election_results_nationals_container).getVisibility());
        assertEquals(View.GONE, election.findViewById(R.id.election_pager).getVisibility());
    }
}
