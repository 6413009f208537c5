/*
 * Robolectric tests of the election results screens in ElectionActivity, opened from the home menu
 * with ElectionJobTest's shared helpers for search, picking a suggestion and reading pages.
 * Presidential results come from the remote-config "all_results" as served; legislative results
 * come from rewriting that same string and storing the parsed ElectionParam on
 * BaseHomeActivity.mInsertion before the home activity is built. Pages 0 and 1 are read as the
 * first and second round: each test searches a zone, picks it, waits until the expected fragment
 * type is shown, then reads row texts in display order. Other tests serve altered backend JSON
 * through TestSupport.serve to check that a party colour written without its "#", a missing
 * registeredNumber or a town with a single circonscription still render.
 */
package com.zenlano.lib.fragments;

import static com.zenlano.lib.activities.ElectionJobTest.assertSuggestions;
import static com.zenlano.lib.activities.ElectionJobTest.openFromMenu;
import static com.zenlano.lib.activities.ElectionJobTest.page;
import static com.zenlano.lib.activities.ElectionJobTest.pick;
import static com.zenlano.lib.activities.ElectionJobTest.startApp;
import static com.zenlano.lib.activities.ElectionJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.zenlano.lib.R;
import com.zenlano.lib.TestSupport;
import com.zenlano.lib.activities.BaseHomeActivity;
import com.zenlano.lib.activities.ElectionActivity;
import com.zenlano.lib.activities.HomeActivity;
import com.zenlano.lib.objects.ElectionParam;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ElectionResultsJobTest {

    private FirebaseRemoteConfig mConfig;

    @Before
    public void setUp() throws Exception {
        // The remote config returned here is the source legislative parameters are derived from.
        mConfig = startApp();
    }

    /** The legislative election's all_results, parsed as Insertion parses it. */
    private ElectionActivity openLegislative() {
        // Three replacements switch the name, the type value and the URL path, so for example a
        // ".../presidential/country.json" path becomes ".../legislatives/country.json", the file
        // that later tests override.
        String param = mConfig.getString("all_results").replace("Présidentielle", "Législatives")
                .replace("\"presidential\"", "\"legislatives\"").replace("/presidential/", "/legislatives/");
        // Set before the HomeActivity is built so the menu entry opens the legislative results.
        BaseHomeActivity.mInsertion.mElectionParam = new Gson().fromJson(param, ElectionParam.class);
        return openFromMenu(Robolectric.buildActivity(HomeActivity.class).setup().get());
    }

    /** The legislative results searched for Valbrune, until its town page shows. */
    private ElectionActivity openValbrune() {
        ElectionActivity election = openLegislative();
        assertSuggestions(election, "valb", "Valbrune");
        pick(election, "Valbrune");
        // The town page loads asynchronously, so page 0 is polled until it is a
        // LegislativeCityFragment.
        assertTrue(TestSupport.waitFor(() -> page(election, 0) instanceof LegislativeCityFragment));
        return election;
    }

    /** The text of the view id in each row of the container, in display order. */
    private static List<String> rows(View page, int containerId, int id) {
        // Each direct child of the container is one row; text() reads the given view id inside it.
        ViewGroup container = page.findViewById(containerId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            texts.add(text(container.getChildAt(i), id));
        }
        return texts;
    }

    private static boolean isShown(Fragment page, Class<?> type, String title, int titleId) {
        // The type is checked first so the title is read only from a page of the expected kind.
        return type.isInstance(page) && title.equals(text(page.getView(), titleId));
    }

    private static View view(ElectionActivity election, int position) {
        // Returns null while the page does not exist yet, so waitFor lambdas can poll without
        // failing.
        return page(election, position) == null ? null : page(election, position).getView();
    }

    @Test
    public void presidentialPagesShowCountryThenZoneResultsByVotes() {
        ElectionActivity election = openFromMenu(Robolectric.buildActivity(HomeActivity.class).setup().get());
        // National round two: two candidates at 53.0% and 47.0%, with the check mark shown on the
        // first row only.
        View round2 = view(election, 1);
        assertEquals(Arrays.asList("Hélène Vasseur", "Nora Benali"), rows(round2, R.id.election_candidat_container, R.id.candidat_name));
        assertEquals(Arrays.asList("53.0%", "47.0%"), rows(round2, R.id.election_candidat_container, R.id.candidat_percent));
        ViewGroup candidates = round2.findViewById(R.id.election_candidat_container);
        assertEquals(View.VISIBLE, candidates.getChildAt(0).findViewById(R.id.candidat_check).getVisibility());
        assertEquals(View.GONE, candidates.getChildAt(1).findViewById(R.id.candidat_check).getVisibility());

        assertSuggestions(election, "vés", "Vésière");
        pick(election, "Vésière");
        // The wait requires both the fragment type and the zone title, so the national page still
        // shown does not satisfy it.
        assertTrue(TestSupport.waitFor(() -> page(election, 0) instanceof ElectionFragment
                && "Vésière".equals(text(view(election, 0), R.id.election_title))));
        View round1 = view(election, 0);
        // Formatted with the default locale's integer format, the same way the expected count is
        // shown.
        assertEquals(NumberFormat.getIntegerInstance().format(402000), text(round1, R.id.election_nb_inscrit_value));
        assertEquals("65.93%", text(round1, R.id.election_tx_inscrit_value));
        assertEquals(Arrays.asList("Hélène Vasseur", "Nora Benali", "Bastien Lacroix", "Gérard Toussaint"),
                rows(round1, R.id.election_candidat_container, R.id.candidat_name));
        candidates = view(election, 1).findViewById(R.id.election_candidat_container);
        // In the zone view the first round-two row shows 53.46% and no check mark.
        assertEquals("53.46%", text(candidates.getChildAt(0), R.id.candidat_percent));
        assertEquals(View.GONE, candidates.getChildAt(0).findViewById(R.id.candidat_check).getVisibility());
    }

    @Test
    public void legislativeNationalPageCountsBothRoundsSeats() {
        ElectionActivity election = openLegislative();
        View round2 = view(election, 1);
        assertTrue(page(election, 1) instanceof LegislativeFragment);
        // Round two shows party names with a trailing comma plus seat counts; round one shows the
        // same parties without the comma.
        assertEquals(Arrays.asList("UR,", "PP,", "ME,", "RT,"), rows(round2, R.id.legislative_candidat_container, R.id.party_name));
        assertEquals(Arrays.asList("217 sièges", "177 sièges", "134 sièges", "45 sièges"),
                rows(round2, R.id.legislative_candidat_container, R.id.party_chair));
        View round1 = view(election, 0);
        assertEquals(Arrays.asList("UR", "PP", "ME", "RT"), rows(round1, R.id.legislative_candidat_container, R.id.party_name));
    }

    @Test
    public void legislativeDepartmentLeadsToACirconscriptionAndBack() {
        ElectionActivity election = openLegislative();
        assertSuggestions(election, "vés", "Vésière");
        // regions have no legislative results: none is suggested
        assertSuggestions(election, "hau");
        // Searching again so the pick below acts on a fresh suggestion list.
        assertSuggestions(election, "vés", "Vésière");
        pick(election, "Vésière");
        assertTrue(TestSupport.waitFor(() -> page(election, 0) instanceof LegislativeDepartmentalFragment
                && page(election, 1) instanceof LegislativeDepartmentalFragment));
        View round1 = view(election, 0);
        assertEquals("Vésière", text(round1, R.id.legislative_departmental_title));
        assertEquals(Arrays.asList("1re circonscription de la Vésière: Valbrune (cantons nord et centre), Mirecourt-sur-Sorne",
                "2e circonscription de la Vésière: Valbrune (canton sud), Aubigny-la-Forêt, Saint-Aubin"),
                rows(round1, R.id.legislative_departmental_candidat_container, R.id.circonscriptionCities));
        View round2 = view(election, 1);
        // Round two of a department shows a single summary row instead of one row per
        // circonscription.
        assertEquals(Arrays.asList("2 circonscriptions"), rows(round2, R.id.legislative_departmental_candidat_container, R.id.circonscriptionCities));
        ViewGroup elected = round2.findViewById(R.id.legislative_departmental_candidate_result_container);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < elected.getChildCount(); i++) {
            names.add(text(elected.getChildAt(i), R.id.elected_number) + " " + text(elected.getChildAt(i), R.id.elected_names));
        }
        // Rows are sorted before comparing, so their display order does not matter; "1 PP…" sorts
        // before "1 UR…".
        names.sort(null);
        assertEquals(Arrays.asList("1 PP: Isabelle Roche", "1 UR: Marc-Olivier Brunet"), names);

        ViewGroup blocks = round1.findViewById(R.id.legislative_departmental_candidat_container);
        // The second block is the second circonscription, whose location and candidates are
        // checked next.
        blocks.getChildAt(1).findViewById(R.id.goToCirconscription).performClick();
        assertTrue(TestSupport.waitFor(() -> isShown(page(election, 0), LegislativeFragment.class, "Vésière", R.id.legislative_title)));
        round1 = view(election, 0);
        assertEquals("2e circonscription de la Vésière: Valbrune (canton sud), Aubigny-la-Forêt, Saint-Aubin",
                text(round1, R.id.circonscriptionLocation));
        assertEquals(Arrays.asList("Isabelle Roche,", "Karim Haddad,", "Odile Marchand,"),
                rows(round1, R.id.legislative_candidat_container, R.id.party_name));
        // Reached from a department, the back button uses the department label; from a city the
        // label differs.
        assertEquals(election.getString(R.string.event_legislative_department_back_button), text(round1, R.id.backButton));

        round1.findViewById(R.id.backButton).performClick();
        assertTrue(TestSupport.waitFor(() -> page(election, 0) instanceof LegislativeDepartmentalFragment));
    }

    @Test
    public void legislativeCityWithTwoCirconscriptionsOffersAChoice() {
        ElectionActivity election = openValbrune();
        View round1 = view(election, 0);
        assertEquals("Valbrune", text(round1, R.id.legislative_city_title));
        Spinner spinner = round1.findViewById(R.id.circonscriptions_spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // One spinner entry per circonscription, two for this town.
        assertEquals(2, spinner.getCount());
        assertTrue(text(round1, R.id.head_text).startsWith("Valbrune compte 2 circonscriptions."));
        assertTrue(text(round1, R.id.circonscriptionCities_city).startsWith("1re circonscription de la Vésière: "));
        assertEquals(Arrays.asList("Marc-Olivier Brunet,", "Léa Fontaine,", "Yann Perrot,"),
                rows(round1, R.id.legislative_city_candidate_result_container, R.id.city_party_name));

        // From the city page the link opens the circonscription currently selected, the first one,
        // which lists the same leading candidate.
        view(election, 0).findViewById(R.id.goToCirconscriptionFromCity).performClick();
        assertTrue(TestSupport.waitFor(() -> isShown(page(election, 0), LegislativeFragment.class, "Valbrune", R.id.legislative_title)));
        assertEquals("Marc-Olivier Brunet,", rows(view(election, 0), R.id.legislative_candidat_container, R.id.party_name).get(0));
        assertEquals(election.getString(R.string.event_legislative_city_back_button), text(view(election, 0), R.id.backButton));
    }

    @Test
    public void legislativeCityWithOneCirconscriptionShowsEachRound() throws Exception {
        // Saint-Aubin answers the second circonscription alone
        JSONObject town = new JSONObject(TestSupport.data("elections/legislatives/town/95210.json"));
        town.getJSONObject("response").getJSONArray("zones").remove(0);
        TestSupport.serve(Map.of("elections/legislatives/town/95560.json", town.toString()));
        ElectionActivity election = openLegislative();
        assertSuggestions(election, "st au", "Saint-Aubin");
        pick(election, "Saint-Aubin");
        // Page 1 is polled here, since both rounds appear as city pages once the town has loaded.
        assertTrue(TestSupport.waitFor(() -> page(election, 1) instanceof LegislativeCityFragment));
        // With a single circonscription the spinner is hidden.
        assertEquals(View.GONE, view(election, 0).findViewById(R.id.circonscriptions_spinner).getVisibility());
        assertEquals(Arrays.asList("Isabelle Roche,", "Karim Haddad,", "Odile Marchand,"),
                rows(view(election, 0), R.id.legislative_city_candidate_result_container, R.id.city_party_name));
        // Round two lists two candidates where round one lists three.
        assertEquals(Arrays.asList("Isabelle Roche,", "Karim Haddad,"),
                rows(view(election, 1), R.id.legislative_city_candidate_result_container, R.id.city_party_name));
    }

    /** The backend file with the "pp" party colour written without its "#". */
    private static String unreadablePpColour(String path) throws Exception {
        JSONObject data = new JSONObject(TestSupport.data(path));
        // Only the "pp" entry of the colour map is replaced; every other party keeps its served
        // colour.
        data.getJSONObject("response").getJSONObject("config").getJSONObject("color").put("pp", "c0392b");
        return data.toString();
    }

    @Test
    public void presidentialUnreadablePartyColourStillShowsCandidates() throws Exception {
        TestSupport.serve(Map.of("elections/presidential/country.json", unreadablePpColour("elections/presidential/country.json")));
        ElectionActivity election = openFromMenu(Robolectric.buildActivity(HomeActivity.class).setup().get());
        assertEquals(Arrays.asList("Hélène Vasseur", "Nora Benali"), rows(view(election, 1), R.id.election_candidat_container, R.id.candidat_name));
    }

    @Test
    public void legislativeNationalUnreadablePartyColourStillShowsParties() throws Exception {
        TestSupport.serve(Map.of("elections/legislatives/country.json", unreadablePpColour("elections/legislatives/country.json")));
        ElectionActivity election = openLegislative();
        assertEquals(Arrays.asList("UR,", "PP,", "ME,", "RT,"), rows(view(election, 1), R.id.legislative_candidat_container, R.id.party_name));
    }

    @Test
    public void legislativeNationalWithoutRegisteredCountHidesItsStats() throws Exception {
        JSONObject country = new JSONObject(TestSupport.data("elections/legislatives/country.json"));
        // Removes registeredNumber from the second ballot of the first election, which should hide
        // the stats on page 1 only.
        country.getJSONObject("response").getJSONArray("elections").getJSONObject(0).getJSONArray("ballots").getJSONObject(1)
                .getJSONObject("result").remove("registeredNumber");
        TestSupport.serve(Map.of("elections/legislatives/country.json", country.toString()));
        ElectionActivity election = openLegislative();
        assertEquals(View.GONE, view(election, 1).findViewById(R.id.legislative_stats_container).getVisibility());
        assertEquals(Arrays.asList("UR,", "PP,", "ME,", "RT,"), rows(view(election, 1), R.id.legislative_candidat_container, R.id.party_name));
    }

    @Test
    public void legislativeDepartmentUnreadablePartyColourStillShowsBothRounds() throws Exception {
        TestSupport.serve(Map.of("elections/legislatives/department/95.json", unreadablePpColour("elections/legislatives/department/95.json")));
        ElectionActivity election = openLegislative();
        assertSuggestions(election, "vés", "Vésière");
        pick(election, "Vésière");
        assertTrue(TestSupport.waitFor(() -> page(election, 0) instanceof LegislativeDepartmentalFragment
                && page(election, 1) instanceof LegislativeDepartmentalFragment));
        // Both circonscription blocks and both elected rows are still built despite the altered
        // colour.
        assertEquals(2, ((ViewGroup) view(election, 0).findViewById(R.id.legislative_departmental_candidat_container)).getChildCount());
        ViewGroup elected = view(election, 1).findViewById(R.id.legislative_departmental_candidate_result_container);
        assertEquals(2, elected.getChildCount());
    }

    @Test
    public void legislativeCityUnreadablePartyColourStillShowsCandidates() throws Exception {
        TestSupport.serve(Map.of("elections/legislatives/town/95210.json", unreadablePpColour("elections/legislatives/town/95210.json")));
        ElectionActivity election = openValbrune();
        assertEquals(Arrays.asList("Marc-Olivier Brunet,", "Léa Fontaine,", "Yann Perrot,"),
                rows(view(election, 0), R.id.legislative_city_candidate_result_container, R.id.city_party_name));
    }

    @Test
    public void legislativeCityWithoutRegisteredCountHidesItsStats() throws Exception {
        JSONObject town = new JSONObject(TestSupport.data("elections/legislatives/town/95210.json"));
        // Removes registeredNumber from the first ballot of the first zone's first election, which
        // should hide the stats on page 0.
        town.getJSONObject("response").getJSONArray("zones").getJSONObject(0).getJSONArray("elections").getJSONObject(0)
                .getJSONArray("ballots").getJSONObject(0).getJSONObject("result").remove("registeredNumber");
        TestSupport.serve(Map.of("elections/legislatives/town/95210.json", town.toString()));
        ElectionActivity election = openValbrune();
        assertEquals(View.GONE, view(election, 0).findViewById(R.id.legislative_city__stats_container).getVisibility());
        assertEquals(Arrays.asList("Marc-Olivier Brunet,", "Léa Fontaine,", "Yann Perrot,"),
                rows(view(election, 0), R.id.legislative_city_candidate_result_container, R.id.city_party_name));
    }
}
