package com.zenlano.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenlano.lib.R;
import com.zenlano.lib.TestSupport;
import com.zenlano.lib.fragments.ArticleFragment;
import com.zenlano.lib.fragments.BaseArticleFragment;
import com.zenlano.lib.fragments.BaseListFragment;
import com.zenlano.lib.fragments.TabletArticleFragment;
import com.zenlano.lib.managers.BookmarkManager;
import com.zenlano.lib.managers.ReadManager;
import com.zenlano.lib.managers.UserManager;
import com.zenlano.lib.objects.Index;
import com.zenlano.lib.objects.Article;
import com.zenlano.lib.objects.User;
import com.zenlano.lib.tools.Parser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Job 4: the article reader pager (ArticleActivity with ArticleFragment / TabletArticleFragment pages). */
@RunWith(RobolectricTestRunner.class)
public class ArticleReaderJobTest {

    /**
     * The caller for displayArticleActivity. Its recorded starts are the reader intents that open
     * and the push test pick up.
     */
    private Activity mHost;

    @After
    public void tearDown() {
        closeAll();
    }

    @Before
    public void setUp() {
        // A new host for each test, so no start recorded in an earlier test can be mistaken for
        // this one's.
        mHost = setUpApp();
    }

    /** Backend, remote config defaults and insertion as the launcher leaves them; a plain caller activity. */
    static Activity setUpApp() {
        TestSupport.startBackend();
        TestSupport.configDefaults();
        // Read marks are kept in a singleton, so they are emptied here. The related-link test
        // counts on 1002 being unread until its page is reached.
        ReadManager.getInstance().mListArticles.clear();
        // The copy is taken before any reader opens, so closeAll restores the list as it stood
        // before this test.
        sListBefore = new ArrayList<>(ArticleActivity.mList);
        return start(Activity.class, null);
    }

    /**
     * Static and shared by the class's tests. closeAll empties it after each one.
     */
    static final List<ActivityController<?>> OPENED = new ArrayList<>();
    private static List<Article> sListBefore = new ArrayList<>();

    /** Starts an activity up to resumed and visible; closeAll ends it, so no stale page outlives its test. */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views and
        // fragments exist when this returns.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        OPENED.add(controller);
        return controller.get();
    }

    /** Also puts back the shared reader list: readers other tests left open still count on its size. */
    static void closeAll() {
        // Closes the newest controller first, so a reader goes before the host that started it.
        for (int i = OPENED.size() - 1; i >= 0; i--) {
            OPENED.get(i).close();
        }
        OPENED.clear();
        // A fresh copy, so later changes to mList leave the snapshot as it was.
        ArticleActivity.mList = new ArrayList<>(sListBefore);
    }

    /** A section feed parsed as ListFragment parses it. */
    static List<Article> feed(Context context, String slug) {
        // The answer comes through a listener on the main looper, so it is kept in a holder the
        // lambda can set and read.
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        Parser.getJsonObjectFromServer("http://localhost:8321/feeds/" + slug, false, answer::set, null);
        assertTrue(TestSupport.waitFor(() -> answer.get() != null));
        // The feed's articles sit under "response". optJSONArray gives null when that key is
        // missing.
        return BaseListFragment.getArticleListFromJson(answer.get().optJSONArray("response"), context);
    }

    /** The started activity the caller asked for, once asked (requests by id answer later). */
    static Intent next(Activity caller) {
        Intent[] next = new Intent[1];
        // The start can come after a request answers, as a start by id does, so the looper is run
        // until one is recorded or 10 s pass.
        assertTrue(TestSupport.waitFor(() -> (next[0] = shadowOf(caller).getNextStartedActivity()) != null));
        return next[0];
    }

    /**
     * Only fragments currently in the FragmentManager are searched. A page the pager has not
     * created makes this throw.
     */
    static BaseArticleFragment page(Activity activity, String id) {
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof BaseArticleFragment && id.equals(((BaseArticleFragment) f).mArticle.mId)) {
                return (BaseArticleFragment) f;
            }
        }
        throw new AssertionError("no page " + id);
    }

    static String html(BaseArticleFragment page) {
        // Reads the last body loaded with a base URL, so after a font change it holds the reloaded
        // page.
        return shadowOf((WebView) page.mArticleWebview).getLastLoadDataWithBaseURL().data;
    }

    private ArticleActivity open(String slug, String id) {
        ArticleActivity.displayArticleActivity(mHost, feed(mHost, slug), id, false, false);
        return start(ArticleActivity.class, next(mHost));
    }

    @Test
    public void readerShowsArticleWithItsTools() {
        ArticleActivity reader = open("actualite", "1005");
        // 1005 is the second entry of the actualite feed, so the pager opens on item 1.
        assertEquals(1, reader.pager.getCurrentItem());
        BaseArticleFragment page = page(reader, "1005");
        assertTrue(page instanceof ArticleFragment);
        // body from assets/article_css.html, base url_app, font size from pref "fontsize" (default medium)
        assertEquals("http://localhost:8321/", shadowOf((WebView) page.mArticleWebview).getLastLoadDataWithBaseURL().baseUrl);
        // With no "fontsize" preference set, the body gets the medium class.
        assertTrue(html(page).contains("<div class='font-medium no-live'>"));
        assertTrue(html(page).contains("<p>Dans la Grand-Rue, l'annonce divise.</p>"));
        // Showing the page is enough to mark it read.
        assertTrue(ReadManager.getInstance().isRead("1005"));
        View root = page.getView();
        assertEquals(page.mArticle.mTitle, ((TextView) root.findViewById(R.id.article_title)).getText().toString());

        // Whatever state the singleton starts in, two taps must flip it and then put it back, so
        // the test leaves bookmarks as it found them.
        boolean bookmarked = BookmarkManager.getInstance().isExist(page.mArticle);
        root.findViewById(R.id.bar_bookmark).performClick();
        assertNotEquals(bookmarked, BookmarkManager.getInstance().isExist(page.mArticle));
        root.findViewById(R.id.bar_bookmark).performClick();
        assertEquals(bookmarked, BookmarkManager.getInstance().isExist(page.mArticle));

        root.findViewById(R.id.bar_share).performClick();
        // Sharing goes through a chooser, whose EXTRA_INTENT holds the ACTION_SEND intent.
        Intent send = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(page.mArticle.mLead + "\n" + page.mArticle.mUrl, send.getStringExtra(Intent.EXTRA_TEXT));

        root.findViewById(R.id.bar_font).performClick();
        // The font dialog is shown through a post, so the looper is run until it exists.
        assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        ShadowDialog.getLatestDialog().findViewById(R.id.font_size_large).performClick();
        // Large is stored as 2, next to the default 1 (medium) and 0 (small, as checked in the
        // recreation test). The open page reloads with the new class.
        assertEquals(2, reader.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getInt("fontsize", 1));
        assertTrue(html(page).contains("<div class='font-large no-live'>"));

        root.findViewById(R.id.bar_comment).performClick();
        assertEquals(CommentActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void relatedLinkOpensThatArticleAndSwipeMarksPagesRead() {
        ArticleActivity reader = open("actualite", "1005");
        ViewGroup links = page(reader, "1005").getView().findViewById(R.id.article_relativelinks_layout);
        // 1005's collection lists 1001 and 1005 itself, which is left out
        assertEquals(1, links.getChildCount());
        // The one remaining link is 1001, and tapping it starts OneArticleActivity with that
        // Article as a parcel.
        links.getChildAt(0).findViewById(R.id.item_touch).performClick();
        Intent one = next(reader);
        assertEquals(OneArticleActivity.class.getName(), one.getComponent().getClassName());
        assertEquals("1001", ((Article) one.getParcelableExtra(OneArticleActivity.ARG_ARTICLE)).mId);

        // the collection name opens the groupement
        page(reader, "1005").getView().findViewById(R.id.relativelinks_name).performClick();
        // Taken without waiting, so the groupement must be started at once on the tap.
        Intent groupement = shadowOf(reader).getNextStartedActivity();
        assertEquals(GroupementActivity.class.getName(), groupement.getComponent().getClassName());
        // Under "article_id" is the collection's Article, whose id is 2001.
        assertEquals("2001", ((Article) groupement.getParcelableExtra("article_id")).mId);

        assertFalse(ReadManager.getInstance().isRead("1002"));
        reader.pager.setCurrentItem(2);
        // A condition that is always true runs the looper once, letting the page change callbacks
        // mark 1002 read.
        TestSupport.waitFor(() -> true);
        assertTrue(ReadManager.getInstance().isRead("1002"));
    }

    @Test
    public void liveArticleShowsScoreAndRefreshes() {
        ArticleActivity reader = open("sport", "1101");
        BaseArticleFragment page = page(reader, "1101");
        // Article 1101 is live, so its page shows the refresh button.
        assertEquals(View.VISIBLE, page.mFab.getVisibility());
        String first = html(page);
        assertTrue(first.contains("<section class='live'>"));
        assertTrue(first.contains("file:///android_asset/images/flag_FRA.svg"));
        assertTrue(first.contains("<span class='score_team_1'>2</span>-<span class='score_team_2'>1</span>"));

        page.mFab.performClick();
        // Compared by reference: a reload stores a new String even when the score is unchanged, so
        // the wait ends on the reload itself.
        assertTrue(TestSupport.waitFor(() -> html(page) != first));
        assertTrue(html(page).contains("<section class='live'>"));
        // 1102 is not live, so its page keeps the button GONE.
        assertEquals(View.GONE, page(reader, "1102").mFab.getVisibility());
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletPageHasItsOwnToolbar() {
        ArticleActivity reader = open("actualite", "1001");
        BaseArticleFragment page = page(reader, "1001");
        assertTrue(page instanceof TabletArticleFragment);
        // the tablet header keeps the lead in the web page
        assertTrue(html(page).contains("<p class=\"lead\">" + page.mArticle.mLead + "</p>"));
        boolean bookmarked = BookmarkManager.getInstance().isExist(page.mArticle);
        page.getView().findViewById(R.id.toolbar_bookmark).performClick();
        assertNotEquals(bookmarked, BookmarkManager.getInstance().isExist(page.mArticle));
        // The second tap puts the bookmark back as it was before this test.
        page.getView().findViewById(R.id.toolbar_bookmark).performClick();
        page.getView().findViewById(R.id.item_fontsize).performClick();
        assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        ShadowDialog.getLatestDialog().findViewById(R.id.font_size_small).performClick();
        // Small writes the small class into the reloaded body.
        assertTrue(html(page).contains("font-small no-live"));
    }

    @Test
    public void postedCommentShowsOnTheCurrentPage() {
        ArticleActivity reader = open("actualite", "1002");
        reader.pager.setCurrentItem(3);
        // Runs the looper once so the pager creates page 1301 before it is looked up.
        TestSupport.waitFor(() -> true);
        View page = page(reader, "1301").getView();
        boolean[] logged = new boolean[1];
        UserManager.getInstance().doConnection(reader, "claire.dumas@example.org", "valbrune2024", new UserManager.ConnectionListener() {
            @Override
            public void onConnectSuccess() {
                logged[0] = true;
            }

            @Override
            public void onConnectError() {
            }
        });
        assertTrue(TestSupport.waitFor(() -> logged[0]));
        page.findViewById(R.id.bar_comment).performClick();
        Intent comment = shadowOf(reader).getNextStartedActivity();
        // what CommentActivity hands back once its comment is posted
        shadowOf(reader).receiveResult(comment, 100, new Intent().putExtra("data_message", "Enfin une bonne nouvelle"));

        View comments = page.findViewById(R.id.article_comments);
        assertEquals(View.VISIBLE, comments.getVisibility());
        assertEquals("Claire Dumas", ((TextView) comments.findViewById(R.id.card_name)).getText().toString());
        assertEquals("Enfin une bonne nouvelle", ((TextView) comments.findViewById(R.id.card_text)).getText().toString());
        // The count text is worked out from the page's own comment list, here one entry.
        assertEquals("1 commentaire", ((TextView) comments.findViewById(R.id.comment_nb)).getText().toString());
        // the other pages keep their own comments
        assertEquals(View.GONE, page(reader, "1002").getView().findViewById(R.id.article_comments).getVisibility());
        // The signed-in user lives in a singleton, so it is removed to keep it out of later tests.
        UserManager.getInstance().removeUser(reader);
    }

    @Test
    public void pushOptInBlockOnArticlesOfItsAppetence() {
        ArticleActivity reader = open("actualite", "1005");
        View block = page(reader, "1005").getView().findViewById(R.id.insertion_push_inscription);
        assertEquals(View.VISIBLE, block.getVisibility());
        block.findViewById(R.id.push_button_yes).performClick();
        assertEquals(View.VISIBLE, block.findViewById(R.id.container_subscribed).getVisibility());
        // The opt-in is stored under a key made from the article's appetence, here
        // presidentielle_2027.
        assertTrue(reader.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getBoolean("push_inscription_presidentielle_2027", false));
        // once subscribed, pages no longer offer it
        reader.pager.setCurrentItem(3);
        TestSupport.waitFor(() -> true);
        // Page 1003, created after subscribing, hides the block.
        assertEquals(View.GONE, page(reader, "1003").getView().findViewById(R.id.insertion_push_inscription).getVisibility());
    }

    @Test
    public void postedCommentTakesTheUsersAvatar() {
        ArticleActivity reader = open("actualite", "1002");
        BaseArticleFragment page = page(reader, "1002");
        User user = new User();
        user.mName = "Claire Dumas";
        user.mAvatar = "http://localhost:8321/img/avatars/c_fill,g_face/cdumas_vert.png";
        // Set directly on the singleton, with no sign-in, since only the name and avatar feed the
        // new comment.
        UserManager.getInstance().mUser = user;
        page.getView().findViewById(R.id.bar_comment).performClick();
        shadowOf(reader).receiveResult(shadowOf(reader).getNextStartedActivity(), 100, new Intent().putExtra("data_message", "Enfin une bonne nouvelle"));
        // getImage adds the width to the transform part of the avatar URL, so c_fill,g_face
        // becomes c_fill,g_face,w_80.
        assertEquals("http://localhost:8321/img/avatars/c_fill,g_face,w_80/cdumas_vert.png", page.mArticle.mComments.get(0).avatar.getImage("carre", 80));
        UserManager.getInstance().removeUser(reader);
    }

    @Test
    public void pagerOpenedFromAPushTellsItsPages() {
        // The first flag given as true marks the start as coming from a push, and each page gets
        // it as mFromPush.
        ArticleActivity.displayArticleActivity(mHost, feed(mHost, "actualite"), "1005", true, false);
        ArticleActivity reader = start(ArticleActivity.class, next(mHost));
        assertTrue(page(reader, "1005").mFromPush);
    }

    @Test
    public void fontSizeDialogOutlivesRecreation() throws Exception {
        // the menu index the launch loaded stays through a rotation
        Index before = BaseHomeActivity.mMenuIndex;
        // A menu index parsed from the remote config value "and_rubric" stands in for the one the
        // launch loads, and the saved one is put back at the end.
        BaseHomeActivity.mMenuIndex = new Index();
        BaseHomeActivity.mMenuIndex.fromJson(new JSONArray(BaseActivity.mRemoteConfig.getString("and_rubric")));
        // one article by id, as a link to it opens it
        ArticleActivity.displayArticleActivity(null, mHost, "actualite", "1005");
        Activity one = start(OneArticleActivity.class, next(mHost));
        page(one, "1005").getView().findViewById(R.id.bar_font).performClick();
        assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        // as after a rotation with the dialog open
        one = OPENED.get(OPENED.size() - 1).recreate().get();
        // The dialog must come back showing on the rebuilt activity and still write to its
        // preferences.
        assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()));
        ShadowDialog.getLatestDialog().findViewById(R.id.font_size_small).performClick();
        assertEquals(0, one.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getInt("fontsize", 1));
        BaseHomeActivity.mMenuIndex = before;
    }

    @Test
    public void articleWithoutAppetenceOpens() throws Exception {
        JSONObject article = new JSONObject(TestSupport.data("articles/1005.json")).put("appetence", JSONObject.NULL);
        // Article 1005 is served with a null appetence from a copy of the backend data. That copy
        // stays in use until the next startBackend.
        TestSupport.serve(Map.of("articles/1005.json", article.toString()));
        ArticleActivity reader = open("actualite", "1005");
        assertTrue(html(page(reader, "1005")).contains("<p>Dans la Grand-Rue, l'annonce divise.</p>"));
        // With no appetence there is nothing to subscribe to, so the push block stays GONE while
        // the body still loads.
        assertEquals(View.GONE, page(reader, "1005").getView().findViewById(R.id.insertion_push_inscription).getVisibility());
    }
}
