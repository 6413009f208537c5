/*
 * Drives the comment screen end to end against the local test backend: each test loads an article
 * the way the app does, opens CommentActivity on it from a plain host activity, then types into
 * the input and clicks post. setUp resets the shared UserManager singleton before every test, so
 * login state never leaks between tests, and login() waits for a real backend connection. The
 * checks cover the list built from server comments or comments already present when the screen
 * opens, the result handed back after a successful post, and each refusal path: no user, too
 * short, revoked token and closed comments.
 */
package com.zenlano.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenlano.lib.R;
import com.zenlano.lib.TestSupport;
import com.zenlano.lib.managers.UserManager;
import com.zenlano.lib.objects.Article;
import com.zenlano.lib.objects.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CommentJobTest {

    /**
     * Plain activity that starts the article and comment screens and serves as the context for
     * logins; the tests read back the intents it started.
     */
    private Activity mHost;

    @Before
    public void setUp() {
        TestSupport.startBackend();
        // Resets the singleton's in-memory state so each test begins logged out, which the
        // not-connected check below relies on.
        UserManager.getInstance().onDestroy();
        mHost = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void readsServerCommentsAndPostsOne() {
        Article article = loadArticle("actualite", "1001");
        CommentActivity comments = openComments(article);
        ListView list = comments.findViewById(R.id.comment_list);
        // 7 comments > 5: fetched from url_get_comment by channel slug, header and spacer around them
        assertTrue(TestSupport.waitFor(() -> list.getAdapter().getCount() == 9));
        // Position 0 is the header row, so position 1 is the first comment.
        assertEquals("Marc Bertin", text(list.getAdapter().getView(1, null, list), R.id.card_name));

        login("claire.dumas@example.org", "valbrune2024");
        post(comments, "Bonne nouvelle pour le quartier !");
        assertTrue(TestSupport.waitFor(() -> TestSupport.shown(comments, R.string.comment_message_ok)));
        // The screen finishes only after a delay on the main looper, so simulated time is advanced
        // two seconds before checking it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(comments.isFinishing());
        assertEquals(CommentActivity.REQUEST_CODE, shadowOf(comments).getResultCode());
        assertEquals("Bonne nouvelle pour le quartier !", shadowOf(comments).getResultIntent().getStringExtra(CommentActivity.DATA_MESSAGE));

        // Reopening fetches the comments again, so the posted one now appears first at position 1
        // and the count grows from 9 to 10.
        CommentActivity again = openComments(article);
        ListView newList = again.findViewById(R.id.comment_list);
        assertTrue(TestSupport.waitFor(() -> newList.getAdapter().getCount() == 10));
        assertEquals("Claire Dumas", text(newList.getAdapter().getView(1, null, newList), R.id.card_name));
    }

    @Test
    public void carriedCommentsAndPostRules() {
        CommentActivity comments = openComments(loadArticle("sport", "1102"));
        ListView list = comments.findViewById(R.id.comment_list);
        // No wait here: this article's comments are on hand as soon as the screen is set up, so
        // the list already holds 3 rows.
        assertEquals(3, list.getAdapter().getCount());

        // not logged in: the dialog offers the connection screen
        post(comments, "Un commentaire assez long");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(comments.getString(R.string.not_connected), text(dialog.getWindow().getDecorView(), R.id.dialog_msg));
        // The positive button is expected to start ConnectionActivity from the comment screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestSupport.started(comments, ConnectionActivity.class) != null);

        // logged in, under 10 characters once trimmed: refused without a request
        login("claire.dumas@example.org", "valbrune2024");
        // Once trimmed this is "trop bref", 9 characters, one below the 10 the screen requires.
        post(comments, "   trop bref   ");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestSupport.shown(comments, R.string.comment_message_length_nok));
        // The progress indicator staying hidden shows the short message never started a post.
        assertEquals(View.GONE, comments.findViewById(R.id.comment_progress).getVisibility());
    }

    @Test
    public void refusedPostsShowTheBackendsAnswer() {
        CommentActivity comments = openComments(loadArticle("sport", "1103"));

        // a session the backend no longer knows: 401
        User stale = new User();
        // A user holding only a token the backend rejects, set straight into the singleton instead
        // of going through login.
        stale.mAccessToken = "tok-revoked";
        UserManager.getInstance().mUser = stale;
        post(comments, "Quel match hier soir !");
        assertTrue(TestSupport.waitFor(() -> TestSupport.shown(comments, R.string.comment_message_access_refused)));

        // comments closed on this article: 412
        login("jeanne.morel@example.org", "redaction#12");
        post(comments, "Quel match hier soir !");
        assertTrue(TestSupport.waitFor(() -> TestSupport.shown(comments, R.string.comment_message_data_invalidated)));
        // A refused post leaves the screen open, unlike the successful one in the first test.
        assertFalse(comments.isFinishing());
    }

    /** The article as the app loads it by channel and id (ArticleActivity hands it on in its intent). */
    private Article loadArticle(String channel, String id) {
        // The app is expected to start OneArticleActivity from the host once the article for this
        // channel and id has loaded.
        ArticleActivity.displayArticleActivity(null, mHost, channel, id);
        // One-element array so the polling lambda can store the intent it found; a plain local
        // would have to be effectively final.
        Intent[] next = new Intent[1];
        assertTrue(TestSupport.waitFor(() -> (next[0] = TestSupport.started(mHost, OneArticleActivity.class)) != null));
        // The Article travels as a Parcelable under the "article_id" key.
        return next[0].getParcelableExtra("article_id");
    }

    private CommentActivity openComments(Article article) {
        // The started intent is then fed to Robolectric to build and run the real screen.
        CommentActivity.displayCommentActivity(mHost, article, true);
        return Robolectric.buildActivity(CommentActivity.class, TestSupport.started(mHost, CommentActivity.class)).setup().get();
    }

    private void login(String email, String password) {
        // Only success sets the flag; onConnectError leaves it false, so waitFor gives up and the
        // assertion fails the test.
        boolean[] done = new boolean[1];
        UserManager.getInstance().doConnection(mHost, email, password, new UserManager.ConnectionListener() {
            @Override
            public void onConnectSuccess() {
                done[0] = true;
            }

            @Override
            public void onConnectError() {
            }
        });
        assertTrue(TestSupport.waitFor(() -> done[0]));
    }

    /**
     * Sets the text, then clicks, the same order a user follows.
     */
    private static void post(CommentActivity comments, String message) {
        ((EditText) comments.findViewById(R.id.comment_input)).setText(message);
        comments.findViewById(R.id.comment_post).performClick();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
