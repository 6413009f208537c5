/*
 * Robolectric tests for the local place preview fragment. show wraps a Bundle of fields in a
 * LocalData, adds the fragment to a Host activity with a share flag and commits it at once, so the
 * views can be read right away. text reads a TextView. clicked captures the intent a click starts,
 * looking first at the activity and then at the application. The tests cover a fully filled place,
 * a sparse place whose rows are hidden, opening search from an article and from the home widget,
 * recreation, and a rated place with no review source.
 */
package com.yahoo.mobile.client.share.search.ui.contentfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.yahoo.mobile.client.android.yahoosearchlibrary.R;
import com.yahoo.mobile.client.share.search.data.LocalData;
import com.yahoo.mobile.client.share.search.ui.activity.SearchActivity;
import com.zenlano.lib.TestSupport;
import com.zenlano.lib.widget.AppWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LocalPreviewJobTest {

    /** The SDK's screens run on a framework action bar theme. */
    public static class Host extends FragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // setTheme has to come before super.onCreate for the theme to apply to the window and
            // to the fragment's views.
            setTheme(android.R.style.Theme_Material_Light);
            super.onCreate(savedInstanceState);
        }
    }

    private Application mApp;

    @Before
    public void setUp() {
        // Each test starts the local test backend, which serves the photo and the localhost links
        // used below.
        TestSupport.startBackend();
        mApp = RuntimeEnvironment.getApplication();
    }

    private Host show(Bundle fields, boolean share) {
        Bundle args = new Bundle();
        args.putParcelable("localdataitem", new LocalData(fields));
        args.putBoolean("local_share_boolean", share);
        LocalPreviewFragment fragment = new LocalPreviewFragment();
        fragment.setArguments(args);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // commitNow makes the fragment's views exist by the time show returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Intent clicked(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Intent fromActivity = shadowOf(activity).getNextStartedActivity();
        // Returns null when neither the activity nor the application started anything, which the
        // directions check in missingDataHidesItsRows relies on.
        return fromActivity != null ? fromActivity : shadowOf(mApp).getNextStartedActivity();
    }

    @Test
    public void placeShownWithItsActions() {
        Bundle fields = new Bundle();
        // The title carries markup, and the assertion below expects it shown as plain text without
        // the tags.
        fields.putString("title", "Café <b>du Marché</b>");
        fields.putString("address", "12 place du Marché");
        fields.putString("city", "Valbrune");
        fields.putString("state", "VB");
        fields.putString("zip", "95000");
        fields.putString("phone", "0102030405");
        fields.putString("website", "https://www.cafe-marche.example/");
        fields.putString("menuUrl", "http://localhost:8321/menu");
        fields.putString("readMore", "http://localhost:8321/avis");
        fields.putString("rating", "4.5");
        fields.putString("reviewSource", "yelp");
        fields.putString("numberOfReviews", "18");
        fields.putString("isopen", "true");
        fields.putString("symbolicPrice", "2");
        fields.putString("hours", "8:00-12:00, 14:00-19:00");
        fields.putString("monHours", "fermé");
        fields.putString("lat", "49.1");
        fields.putString("long", "2.3");
        fields.putString("photourl", "http://localhost:8321/img/bleu.png");
        Host host = show(fields, true);

        assertEquals("Café du Marché", text(host, R.id.local_title));
        // City, state and zip are joined with single spaces on the second address line.
        assertEquals("Valbrune VB 95000", text(host, R.id.local_address2));
        // The rating 4.5 is expected as five symbols: four for the whole part and one more for the
        // .5.
        assertEquals("\u2605\u2605\u2605\u2605\u00bd", text(host, R.id.local_rating));
        // With source yelp, the count ends in on followed by a space, and the source is shown as a
        // separate visible view.
        assertEquals("18 on ", text(host, R.id.local_review_count));
        assertEquals(View.VISIBLE, host.findViewById(R.id.local_review_source).getVisibility());
        // A symbolicPrice of 2 becomes two dollar signs.
        assertEquals("$$", text(host, R.id.local_symbolic_price));
        // The comma-separated hours are split onto separate lines.
        assertEquals("8:00-12:00\n14:00-19:00", text(host, R.id.local_hours));
        assertEquals("cafe-marche.example", text(host, R.id.local_website));

        // Tapping the hours expands the full schedule, and tapping the toggle container collapses
        // it again.
        host.findViewById(R.id.local_hours).performClick();
        assertEquals(View.VISIBLE, host.findViewById(R.id.local_hours_full).getVisibility());
        host.findViewById(R.id.local_hours_toggle_container).performClick();
        assertEquals(View.GONE, host.findViewById(R.id.local_hours_full).getVisibility());

        assertEquals("tel:0102030405", clicked(host, R.id.local_call).getDataString());
        // Directions build a maps query from the street address and the city, joined by a comma.
        assertEquals("http://maps.google.com/?q=12 place du Marché,Valbrune", clicked(host, R.id.local_directions).getDataString());
        assertEquals("http://localhost:8321/menu", clicked(host, R.id.local_menu).getDataString());
        assertEquals("https://www.cafe-marche.example/", clicked(host, R.id.local_website).getDataString());
        assertEquals("http://localhost:8321/avis", clicked(host, R.id.local_view_more).getDataString());
        // the photo from the backend fills the header
        assertTrue(TestSupport.waitFor(() -> ((ImageView) host.findViewById(R.id.local_detail_image)).getScaleType() == ImageView.ScaleType.CENTER_CROP));

        host.findViewById(R.id.local_share).performClick();
        // Sharing finishes the host with RESULT_OK and returns the LocalData in the result intent
        // under the same key it arrived with.
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        assertEquals("Valbrune", ((LocalData) shadowOf(host).getResultIntent().getParcelableExtra("localdataitem")).getCity());
        assertTrue(host.isFinishing());
    }

    @Test
    public void missingDataHidesItsRows() {
        Bundle fields = new Bundle();
        fields.putString("title", "Mairie");
        fields.putString("reviewSource", "yahoo");
        fields.putString("numberOfReviews", "5");
        fields.putString("lat", "49.1");
        fields.putString("long", "2.3");
        Host host = show(fields, false);

        // The source yahoo is shown capitalised after on.
        assertEquals("5 on Yahoo", text(host, R.id.local_review_count));
        // With no hours, website, phone, menu or readMore link, and with sharing off, each of
        // these rows is hidden; is-open is hidden too when there is no isopen field.
        for (int id : new int[]{R.id.local_hours, R.id.local_hours_textView, R.id.local_dot_separator, R.id.local_website,
                R.id.local_website_textView, R.id.local_call, R.id.local_menu, R.id.local_view_more, R.id.local_share, R.id.local_isopen}) {
            assertEquals(View.GONE, host.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, host.findViewById(R.id.local_directions).getVisibility());
        // Directions stay visible, with zero left padding, when the rows before them are hidden.
        assertEquals(0, host.findViewById(R.id.local_directions).getPaddingLeft());
        // no address: directions do nothing
        assertNull(clicked(host, R.id.local_directions));
    }

    @Test
    public void searchOpensFromArticleAndWidget() throws Exception {
        TestSupport.configDefaults();
        Activity page = TestSupport.openArticle1001().get();

        // The article page's search card starts SearchActivity; that activity is then built from
        // the same intent, and its first content view must show the text expected from article
        // 1001.
        Intent search = clicked(page, com.zenlano.lib.R.id.item_card_yahoo);
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        Activity results = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        assertEquals("Dossier : Valbrune sans voitures", ((TextView) ((ViewGroup) results.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());

        // The widget's search action carries a suffix, here _1, and it still starts
        // SearchActivity.
        new AppWidget().onReceive(mApp, new Intent(AppWidget.ACTION_SEARCH + "_1"));
        assertEquals(SearchActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void previewKeepsItsPlaceWhenRecreated() {
        Bundle fields = new Bundle();
        fields.putString("title", "Mairie");
        fields.putString("phone", "0102030405");
        Bundle args = new Bundle();
        args.putParcelable("localdataitem", new LocalData(fields));
        args.putBoolean("local_share_boolean", true);
        LocalPreviewFragment fragment = new LocalPreviewFragment();
        fragment.setArguments(args);
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // as after a rotation
        Host host = controller.recreate().get();
        // The fragment's arguments survive recreation, so the title and the call and share rows
        // come back as before.
        assertEquals("Mairie", text(host, R.id.local_title));
        assertEquals(View.VISIBLE, host.findViewById(R.id.local_call).getVisibility());
        assertEquals(View.VISIBLE, host.findViewById(R.id.local_share).getVisibility());
    }

    @Test
    public void ratedPlaceWithoutReviewSourceShows() {
        Bundle fields = new Bundle();
        fields.putString("title", "Boulangerie");
        fields.putString("rating", "4");
        Host host = show(fields, false);
        assertEquals("Boulangerie", text(host, R.id.local_title));
        // Without reviewSource the place still renders, and the view-more row stays visible even
        // with no readMore link.
        assertEquals(View.VISIBLE, host.findViewById(R.id.local_view_more).getVisibility());
    }
}
