/*
 * Robolectric tests for the groupement screen and the reader it opens. The screen is reached the
 * way a body link does it, through ArticleActivity.displayArticleActivity for section "actualite"
 * and id "2001", and its rows are filled from the test backend's answer. Each test gets a host
 * activity from ArticleReaderJobTest.setUpApp, and tearDown closes the screens afterwards. The row
 * helpers move the main looper's clock forward until a clickable view tagged with the wanted
 * article appears. The tests cover the static ArticleActivity.mList being replaced while a
 * groupement article is read and restored on back, the rewritten body, a missing groupement, the
 * tablet lead, and answers that arrive late or while the app is in the background.
 */
package com.zenlano.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.zenlano.lib.ActivityLifecycle;
import com.zenlano.lib.App;
import com.zenlano.lib.R;
import com.zenlano.lib.TestSupport;
import com.zenlano.lib.fragments.BaseArticleFragment;
import com.zenlano.lib.fragments.BaseGroupementFragment;
import com.zenlano.lib.objects.Article;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job 6: a groupement (GroupementActivity with GroupementFragment / TabletGroupementFragment). */
@RunWith(RobolectricTestRunner.class)
public class GroupementJobTest {

    /**
     * Host activity built fresh for each test; it starts the groupement intents and, in one test,
     * holds a groupement fragment directly.
     */
    private Activity mHost;

    @After
    public void tearDown() {
        // Shared closing step from the reader tests; the background test adds its own controller
        // to ArticleReaderJobTest.OPENED before relying on it.
        ArticleReaderJobTest.closeAll();
    }

    @Before
    public void setUp() {
        mHost = ArticleReaderJobTest.setUpApp();
    }

    /** The tappable view of an article row, once the list shows it. */
    private static View row(View view, String id) {
        // Depth-first search. A view matches only if its key_article tag is an Article with this
        // mId and it already has a click listener, so a tagged but not yet clickable view is
        // skipped and its children are searched instead. It returns the first match in child
        // order, or null.
        Object tag = view.getTag(R.id.key_article);
        if (tag instanceof Article && id.equals(((Article) tag).mId) && view.hasOnClickListeners()) {
            return view;
        }
        // The instanceof check is part of the loop condition, so a leaf view stops here at once
        // and returns null below.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = row(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View waitRow(Activity activity, String id) {
        // The lambda can only capture effectively final locals, so the found view is handed back
        // through a one-element array.
        View[] row = new View[1];
        // the list is laid out 500 ms after the answer
        assertTrue(TestSupport.waitFor(() -> {
            // Moving the paused main looper's clock 100 ms per poll runs tasks posted with a
            // delay, which a plain idle would not reach. With the 500 ms layout delay, at least
            // five polls after the answer are needed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return (row[0] = row(activity.findViewById(R.id.items_list), id)) != null;
        }));
        return row[0];
    }

    /** As an "article:actualite:2001" link in a body opens it. */
    private GroupementActivity openGroupement() {
        // The call starts an intent from the host rather than opening a reader page. next reads
        // that intent, the assertion checks that it targets GroupementActivity, and start then
        // creates that screen from it.
        ArticleActivity.displayArticleActivity(null, mHost, "actualite", "2001");
        Intent intent = ArticleReaderJobTest.next(mHost);
        assertEquals(GroupementActivity.class.getName(), intent.getComponent().getClassName());
        return ArticleReaderJobTest.start(GroupementActivity.class, intent);
    }

    @Test
    public void groupementListsItsArticlesAndOpensThem() {
        // A copy of the sport feed, kept apart from mList so the back check compares against the
        // list as it was before.
        List<Article> previous = new ArrayList<>(ArticleReaderJobTest.feed(mHost, "sport"));
        ArticleActivity.mList = new ArrayList<>(previous);
        GroupementActivity groupement = openGroupement();
        assertEquals("Dossier : Valbrune sans voitures", ((TextView) groupement.findViewById(R.id.item_legend)).getText().toString());
        waitRow(groupement, "1001");
        waitRow(groupement, "1005").performClick();
        Intent intent = shadowOf(groupement).getNextStartedActivity();
        // The started reader intent must carry the groupement flag, and mList now holds only the
        // groupement's two articles (1001 and 1005).
        assertTrue(intent.getBooleanExtra(ArticleActivity.ARG_ARTICLE_GROUPEMENT, false));
        assertEquals(2, ArticleActivity.mList.size());

        ArticleActivity reader = ArticleReaderJobTest.start(ArticleActivity.class, intent);
        BaseArticleFragment page = ArticleReaderJobTest.page(reader, "1005");
        // its related links are its siblings in the groupement
        ViewGroup links = page.getView().findViewById(R.id.article_relativelinks_layout);
        // The two-article groupement leaves one sibling for 1005, so there is one related link,
        // titled with article 1001.
        assertEquals(1, links.getChildCount());
        assertEquals("Valbrune : le centre-ville deviendra piéton dès l'été", ((TextView) links.getChildAt(0).findViewById(R.id.item_title)).getText().toString());

        // back on the groupement screen, the reader's list is the one from before
        groupement.onBackPressed();
        // Size and first id together show that the earlier sport list came back, and not the
        // groupement's two articles.
        assertEquals(previous.size(), ArticleActivity.mList.size());
        assertEquals(previous.get(0).mId, ArticleActivity.mList.get(0).mId);
    }

    @Test
    public void articleOfGroupementShowsRewrittenBodyAndLinksBack() {
        GroupementActivity groupement = openGroupement();
        waitRow(groupement, "1001").performClick();
        ArticleActivity reader = ArticleReaderJobTest.start(ArticleActivity.class, shadowOf(groupement).getNextStartedActivity());
        BaseArticleFragment page = ArticleReaderJobTest.page(reader, "1001");
        String html = ArticleReaderJobTest.html(page);
        // The reader's HTML keeps the body link back to groupement 2001 and contains the rewritten
        // image file name.
        assertTrue(html.contains("<a href=\"article:actualite:2001\">notre dossier</a>"));
        assertTrue(html.contains("plan-centre_jaune.png"));
        // the body's link to this same groupement goes back to it
        WebView body = page.mArticleWebview;
        // true means the WebView does not load the URL itself; the reader finishing shows that the
        // link returns to the open groupement instead of starting a new one.
        assertTrue(shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "article:actualite:2001"));
        assertTrue(reader.isFinishing());
    }

    @Test
    public void missingGroupementSaysContentNotLoaded() {
        Article unknown = new Article();
        unknown.mId = "9999";
        // An id the backend has no groupement for, passed as the "article_id" extra.
        Intent intent = new Intent(mHost, GroupementActivity.class).putExtra("article_id", unknown);
        GroupementActivity groupement = ArticleReaderJobTest.start(GroupementActivity.class, intent);
        View progress = groupement.findViewById(R.id.items_progress);
        // The progress view is hidden once the failed answer is handled; the list must stay empty,
        // and the Material snackbar text must say the content was not loaded.
        assertTrue(TestSupport.waitFor(() -> progress.getVisibility() == View.GONE));
        assertEquals(0, ((ViewGroup) groupement.findViewById(R.id.items_list)).getChildCount());
        TextView snack = groupement.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(groupement.getString(R.string.content_not_loaded), snack.getText().toString());
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletLeadExpandsAndCollapses() {
        GroupementActivity groupement = openGroupement();
        waitRow(groupement, "1005");
        // The "large" qualifier selects the tablet layout, where the groupement's lead is shown in
        // item_title.
        TextView lead = groupement.findViewById(R.id.item_title);
        assertEquals("Tout savoir sur la piétonnisation du centre-ville.", lead.getText().toString());
        // Collapsed the lead shows three lines; the arrow expands it to Integer.MAX_VALUE lines,
        // and a tap on the text collapses it back to 3.
        assertEquals(3, lead.getMaxLines());
        groupement.findViewById(R.id.item_title_arrow).performClick();
        assertEquals(Integer.MAX_VALUE, lead.getMaxLines());
        lead.performClick();
        assertEquals(3, lead.getMaxLines());
    }

    @Test
    public void groupementAsFirstPageWaitsForItsAnswer() {
        Article groupement = new Article();
        groupement.mId = "2001";
        // the answer comes after the first page's list has loaded
        RequestQueue queue = App.getInstance().getRequestQueue();
        // Stopping the shared request queue holds back the fragment's request, so the fragment's
        // timed steps run with no answer yet.
        queue.stop();
        mHost.getFragmentManager().beginTransaction()
                .add(android.R.id.content, BaseGroupementFragment.newInstance(groupement, false, true, new ArrayList<>())).commitNow();
        // After 600 ms, past the 500 ms layout delay, the queue restarts and delivers the answer
        // late; row 1005 must still appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        queue.start();
        waitRow(mHost, "1005");
    }

    @Test
    public void groupementAnsweredInBackgroundShowsOnReturn() {
        ArticleActivity.displayArticleActivity(null, mHost, "actualite", "2001");
        Intent intent = ArticleReaderJobTest.next(mHost);
        RequestQueue queue = App.getInstance().getRequestQueue();
        queue.stop();
        ActivityController<GroupementActivity> controller = Robolectric.buildActivity(GroupementActivity.class, intent).setup();
        // Registered with the shared list so this hand-built controller is handled together with
        // the screens started through the reader helpers.
        ArticleReaderJobTest.OPENED.add(controller);
        // the user leaves the app before the answer comes
        controller.pause().stop();
        // Reads the lifecycle tracker's private count of started screens by reflection. Setting it
        // to 0 makes the app count as having no started screen while the answer arrives.
        int started = ReflectionHelpers.getField(ActivityLifecycle.get(), "mStarted");
        ReflectionHelpers.setField(ActivityLifecycle.get(), "mStarted", 0);
        boolean[] answered = new boolean[1];
        // |= keeps the flag true once the request for "/2001" finishes, even if other requests
        // finish afterwards.
        queue.addRequestFinishedListener(request -> answered[0] |= request.getUrl().endsWith("/2001"));
        queue.start();
        assertTrue(TestSupport.waitFor(() -> answered[0]));
        // the count of started screens is kept for the tests that follow
        ReflectionHelpers.setField(ActivityLifecycle.get(), "mStarted", started);
        // Returning to the foreground must show the answer received in the background, with the
        // rows present and the progress hidden.
        controller.start().resume();
        waitRow(controller.get(), "1005");
        assertEquals(View.GONE, controller.get().findViewById(R.id.items_progress).getVisibility());
    }
}
