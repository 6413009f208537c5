package com.zenlano.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlano.lib.R;
import com.zenlano.lib.TestSupport;
import com.zenlano.lib.managers.BookmarkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BookmarkJobTest {

    /**
     * The title of article 1001's card in the home feed. bookmarkButton finds the card by it.
     */
    private static final String TITLE = "Valbrune : le centre-ville deviendra piéton dès l'été";

    @Before
    public void setUp() {
        TestSupport.startBackend();
        // Empties the singleton's list in memory (as the restart test checks after a destroy), so
        // bookmarks held by an earlier test don't count here.
        BookmarkManager.getInstance().onDestroy();
    }

    @After
    public void tearDown() {
        HomeFlow.closeHomes();
    }

    private ImageView bookmarkButton(HomeActivity home) {
        HomeFlow.card(HomeFlow.feed(home), TITLE).performClick();
        ArticleActivity article = HomeFlow.next(home, ArticleActivity.class);
        // The button on page 1001 of the reader the card opened. Each tap toggles the bookmark.
        return (ImageView) HomeFlow.articleView(article, "1001", R.id.bar_bookmark);
    }

    private ListView openBookmarks(HomeActivity home) {
        shadowOf(home).clickMenuItem(R.id.action_bookmark);
        return HomeFlow.next(home, BookmarkActivity.class).findViewById(R.id.bookmark_list);
    }

    @Test
    public void bookmarkFromArticleListedThenSwipedAway() {
        HomeActivity home = HomeFlow.launchHome().get();
        bookmarkButton(home).performClick();
        // The bookmark is written to the file at once, with the article's id as a JSON field.
        assertTrue(HomeFlow.file(BookmarkManager.FILE_BOOKMARK).contains("\"id\":\"1001\""));

        ListView list = openBookmarks(home);
        BookmarkActivity bookmarks = (BookmarkActivity) list.getContext();
        // Rows are added when the list lays out, so the looper is run until the single row is
        // there.
        assertTrue(TestSupport.waitFor(() -> list.getChildCount() == 1));
        View row = list.getChildAt(0);
        assertEquals(TITLE, ((TextView) row.findViewById(R.id.item_title)).getText().toString());
        assertEquals(View.GONE, bookmarks.findViewById(R.id.bookmark_empty).getVisibility());

        // swipe the row to the left: its menu opens with the trash button
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, row.getWidth() - 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, row.getWidth() / 2f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 10, y, 0));
        // The swipe menu opens as a popup window, and its first child is the trash button.
        ViewGroup menu = (ViewGroup) shadowOf(bookmarks.getApplication()).getLatestPopupWindow().getContentView();
        menu.getChildAt(0).performClick();

        assertTrue(BookmarkManager.getInstance().mBookmarksList.isEmpty());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, bookmarks.findViewById(R.id.bookmark_empty).getVisibility());
        // After removal the manager, the adapter, the empty view and the file all agree the list
        // is empty.
        assertEquals("[]", HomeFlow.file(BookmarkManager.FILE_BOOKMARK));
    }

    @Test
    public void storedBookmarksReadAtStartAndOpened() {
        ActivityController<HomeActivity> first = HomeFlow.launchHome();
        bookmarkButton(first.get()).performClick();
        // the app is closed and started again: the list comes from files/bookmarks.json
        first.pause().stop().destroy();
        assertTrue(BookmarkManager.getInstance().mBookmarksList.isEmpty());
        HomeActivity home = HomeFlow.launchHome().get();
        ListView list = openBookmarks(home);
        assertEquals(1, list.getAdapter().getCount());

        // a tap fetches the article again by channel and id and opens it
        BookmarkActivity bookmarks = (BookmarkActivity) list.getContext();
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Peeked, not taken, so that HomeFlow.next can still find the start. The wait covers the
        // fetch by channel and id that comes before it.
        assertTrue(TestSupport.waitFor(() -> shadowOf(bookmarks).peekNextStartedActivity() != null));
        OneArticleActivity article = HomeFlow.next(bookmarks, OneArticleActivity.class);
        ImageView button = (ImageView) HomeFlow.articleView(article, "1001", R.id.bar_bookmark);
        // The reopened article is already bookmarked, so its button shows the active icon.
        assertEquals(R.drawable.icon_bookmarks_active, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void secondTapOnTheArticleRemovesTheBookmark() {
        HomeActivity home = HomeFlow.launchHome().get();
        ImageView button = bookmarkButton(home);
        button.performClick();
        assertEquals(R.drawable.icon_bookmarks_active, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertEquals(R.drawable.icon_bookmarks, shadowOf(button.getDrawable()).getCreatedFromResId());
        // The second tap rewrites the file without 1001, and the list opened next is empty.
        assertFalse(HomeFlow.file(BookmarkManager.FILE_BOOKMARK).contains("1001"));
        assertEquals(0, openBookmarks(home).getAdapter().getCount());
    }
}
