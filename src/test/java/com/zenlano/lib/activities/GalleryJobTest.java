/*
 * Checks the photo gallery screen using ArticleReaderJobTest's shared helpers for setup, starting
 * screens and teardown. One test opens a gallery article found in the "une" feed and walks through
 * counter, captions, credit, tap-to-hide bars, share and close. The other opens galleries by
 * channel and id and expects ids 1002 and 9999 to produce the not-loaded dialog instead of
 * starting a screen.
 */
package com.zenlano.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zenlano.lib.R;
import com.zenlano.lib.TestSupport;
import com.zenlano.lib.managers.ReadManager;
import com.zenlano.lib.objects.Article;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 7: the photo gallery (GalleryActivity with one GalleryFragment per slide). */
@RunWith(RobolectricTestRunner.class)
public class GalleryJobTest {

    /**
     * Host activity returned by the shared setup; galleries are started from it and its started
     * intents are read back.
     */
    private Activity mHost;

    @After
    public void tearDown() {
        // Shared teardown from ArticleReaderJobTest, paired with setUpApp in setUp.
        ArticleReaderJobTest.closeAll();
    }

    @Before
    public void setUp() {
        mHost = ArticleReaderJobTest.setUpApp();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void gallerySlidesWithCaptionsAndShare() {
        Article gallery = null;
        for (Article article : ArticleReaderJobTest.feed(mHost, "une")) {
            // The last match is kept; if the feed has no 1201, gallery stays null.
            if ("1201".equals(article.mId)) {
                gallery = article;
            }
        }
        // as a tap on a gallery in a feed opens it
        GalleryActivity.displayGalleryActivity(mHost, gallery);
        GalleryActivity screen = ArticleReaderJobTest.start(GalleryActivity.class, shadowOf(mHost).getNextStartedActivity());
        // Opening the gallery marks the article as read.
        assertTrue(ReadManager.getInstance().isRead("1201"));
        // The counter shows the current slide over the total, counting from 1.
        assertEquals("1/3", text(screen, R.id.gallery_counter));
        assertEquals("Le défilé des chars samedi après-midi", text(screen, R.id.gallery_caption));
        assertEquals("Photo Jeanne Morel", text(screen, R.id.gallery_credit));

        ((ViewPager) screen.findViewById(R.id.gallery_pager)).setCurrentItem(1);
        // The condition is already true; the call only lets waitFor run once after the page change
        // before the counter is checked.
        TestSupport.waitFor(() -> true);
        assertEquals("2/3", text(screen, R.id.gallery_counter));
        assertEquals("Le bal populaire sur la place du Marché", text(screen, R.id.gallery_caption));

        // a tap on the picture hides the bars, a second one shows them again
        View picture = screen.getCurrentFragment().getView().findViewById(R.id.gallery_picture);
        picture.performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.gallery_toolbar).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.gallery_footer).getVisibility());
        picture.performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.gallery_footer).getVisibility());

        shadowOf(screen).clickMenuItem(R.id.action_share);
        // Share goes through a chooser, so the actual send intent is its EXTRA_INTENT.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the title, a newline, then the URL.
        assertEquals(gallery.mTitle + "\n" + gallery.mUrl, send.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.action_close);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void galleryByIdNeedsSlides() {
        // "diaporama:<channel>:<id>" links open a gallery by id
        GalleryActivity.displayGalleryActivity(mHost, "actualite", "1202");
        Intent intent = ArticleReaderJobTest.next(mHost);
        GalleryActivity screen = ArticleReaderJobTest.start(GalleryActivity.class, intent);
        assertEquals("1/2", text(screen, R.id.gallery_counter));

        for (String id : new String[]{"1002", "9999"}) {
            // A fresh host for each id, so the started-activity check sees only this attempt.
            Activity host = ArticleReaderJobTest.start(Activity.class, null);
            // Clears earlier dialogs so getLatestDialog can only return one raised for this id.
            ShadowDialog.reset();
            GalleryActivity.displayGalleryActivity(host, "actualite", id);
            // The id is the assertion message, naming which case timed out.
            assertTrue(id, TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_msg) != null));
            assertEquals(host.getString(R.string.article_not_loaded),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_msg)).getText().toString());
            // No screen is started when the gallery cannot be shown.
            assertNull(shadowOf(host).getNextStartedActivity());
        }
    }
}
