/*
 * Checks that opening an article marks it read in the home feed, that marks are kept in
 * ReadManager's file and come back after a restart, and that old entries are pruned when the home
 * closes. setUp starts the stub backend and calls ReadManager's onDestroy so marks from an earlier
 * test are cleared; tearDown closes the homes HomeFlow opened. The pruning test writes the file,
 * opens and closes a home, then reads back how many entries stayed.
 */
package com.zenlano.lib.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlano.lib.R;
import com.zenlano.lib.TestSupport;
import com.zenlano.lib.activities.ArticleActivity;
import com.zenlano.lib.activities.HomeActivity;
import com.zenlano.lib.activities.HomeFlow;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReadTrackingJobTest {

    /**
     * Title of article 1001, the one opened; OTHER is another feed article that must stay
     * unmarked.
     */
    private static final String TITLE = "Valbrune : le centre-ville deviendra piéton dès l'été";
    private static final String OTHER = "Canicule : la préfecture de la Vésière déclenche le plan d'alerte";

    @Before
    public void setUp() {
        TestSupport.startBackend();
        ReadManager.getInstance().onDestroy();
    }

    @After
    public void tearDown() {
        HomeFlow.closeHomes();
    }

    private static View readMark(RecyclerView feed, String title) {
        // The read mark sits in the card's parent, not inside the card view.
        return ((View) HomeFlow.card(feed, title).getParent()).findViewById(R.id.item_read);
    }

    @Test
    public void openedArticleMarkedReadInFeedAndAfterRestart() {
        ActivityController<HomeActivity> home = HomeFlow.launchHome();
        RecyclerView feed = HomeFlow.feed(home.get());
        assertEquals(View.GONE, readMark(feed, TITLE).getVisibility());

        HomeFlow.card(feed, TITLE).performClick();
        ArticleActivity article = HomeFlow.next(home.get(), ArticleActivity.class);
        HomeFlow.articleView(article, "1001", R.id.bar_bookmark);
        // The read entry is written asynchronously, so the file is polled until it holds the
        // article's id.
        assertTrue(TestSupport.waitFor(() -> HomeFlow.file(ReadManager.FILE_READ).contains("\"id\":\"1001\"")));

        // back on the feed
        home.pause().resume();
        assertTrue(TestSupport.waitFor(() -> readMark(feed, TITLE).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, readMark(feed, OTHER).getVisibility());

        // next start: the marks come from files/unread.json
        home.pause().stop().destroy();
        // After destroy the in-memory list is empty, so marks seen on the next launch can only
        // come from the file.
        assertTrue(ReadManager.getInstance().mListArticles.isEmpty());
        RecyclerView again = HomeFlow.feed(HomeFlow.launchHome().get());
        assertEquals(View.VISIBLE, readMark(again, TITLE).getVisibility());
        assertEquals(View.GONE, readMark(again, OTHER).getVisibility());
    }

    @Test
    public void oldEntriesPrunedOnCloseFromFiftyOn() throws Exception {
        // 49 entries with 10 old are all kept; at 50 the 10 old ones go, leaving 40.
        assertEquals(49, entriesAfterClose(49, 10));
        assertEquals(40, entriesAfterClose(50, 10));
    }

    /** unread.json with count entries, the first old of them published in 2020; entries left once home closes. */
    private int entriesAfterClose(int count, int old) throws Exception {
        JSONArray entries = new JSONArray();
        for (int i = 0; i < count; i++) {
            // Old entries use a fixed date string, recent ones epoch millis from an hour ago, so
            // the file mixes both formats.
            String published = i < old ? "2020-01-01 08:00:00" : String.valueOf(System.currentTimeMillis() - 3600 * 1000);
            entries.put(new JSONObject().put("id", "r" + i).put("published_at", published));
        }
        HomeFlow.write(ReadManager.FILE_READ, entries.toString());
        // A full open and close of a home is what runs the pruning.
        HomeFlow.launchHome().pause().stop().destroy();
        return new JSONArray(HomeFlow.file(ReadManager.FILE_READ)).length();
    }
}
