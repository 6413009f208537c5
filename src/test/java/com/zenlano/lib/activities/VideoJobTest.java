/*
 * Tests VideoActivity when it is started from a video article's header picture, by category and
 * id, or with explicit embed HTML or URLs. playFromArticle opens the article page through
 * ArticleActivity.displayArticleActivity, taps item_picture and starts the VideoActivity that was
 * launched. player exposes the player WebView's shadow to show what it loaded. The checks cover
 * the URL or HTML loaded, the player height, marking the article read, closing, and finishing at
 * once when there is nothing to play.
 */
package com.zenlano.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.zenlano.lib.Constant;
import com.zenlano.lib.R;
import com.zenlano.lib.fragments.BaseArticleFragment;
import com.zenlano.lib.managers.ReadManager;
import com.zenlano.lib.objects.Article;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Job 8: the video player (VideoActivity) and the header video it is given. */
@RunWith(RobolectricTestRunner.class)
public class VideoJobTest {

    private Activity mHost;

    @After
    public void tearDown() {
        ArticleReaderJobTest.closeAll();
    }

    @Before
    public void setUp() {
        // The shared setup returns a plain host activity, which then launches every screen in
        // these tests.
        mHost = ArticleReaderJobTest.setUpApp();
    }

    /** The article page by id, and a tap on its header picture. */
    private VideoActivity playFromArticle(String id) {
        ArticleActivity.displayArticleActivity(null, mHost, "actualite", id);
        OneArticleActivity screen = ArticleReaderJobTest.start(OneArticleActivity.class, ArticleReaderJobTest.next(mHost));
        BaseArticleFragment page = ArticleReaderJobTest.page(screen, id);
        // A tap on the header picture of a video article must launch the player.
        page.getView().findViewById(R.id.item_picture).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        return ArticleReaderJobTest.start(VideoActivity.class, intent);
    }

    private static ShadowWebView player(VideoActivity video) {
        return shadowOf((WebView) video.findViewById(R.id.video_layout_video));
    }

    @Test
    public void videoArticlePlaysItsLeadVideo() {
        VideoActivity video = playFromArticle("1003");
        assertEquals("http://www.dailymotion.com/embed/video/x8val01", player(video).getLastLoadedUrl());
        // The height keeps a 540:328 ratio to the screen width. For example, a width of 1080 gives
        // 1080 × 328 / 540 = 656.
        assertEquals(Constant.SCREEN_WIDTH * 328 / 540, video.findViewById(R.id.video_layout_video).getLayoutParams().height);
        // Opening the player marks the article as read.
        assertTrue(ReadManager.getInstance().isRead("1003"));
        video.findViewById(R.id.video_layout_close).performClick();
        // The close button finishes the player.
        assertTrue(video.isFinishing());
    }

    @Test
    public void headerVideoChoices() {
        // no lead video: the header video cut out of the body plays, from the article page or by id
        String dailymotion = "http://www.dailymotion.com/embed/video/x8val04?quality=720";
        assertEquals(dailymotion, player(playFromArticle("1004")).getLastLoadedUrl());
        VideoActivity.displayVideoActivity(mHost, "actualite", "1004");
        VideoActivity byId = ArticleReaderJobTest.start(VideoActivity.class, ArticleReaderJobTest.next(mHost));
        assertEquals(dailymotion, player(byId).getLastLoadedUrl());

        Article article = byId.getIntent().getParcelableExtra("article_video");
        String brightcove = "<body><video data-video-id=\"6001\"></video></body>";
        // Both HTML and an embed URL are given, and the HTML wins. It is loaded as data, not as a
        // URL.
        VideoActivity.displayVideoActivity(mHost, article, brightcove, "//www.dailymotion.com/embed/video/x1", null);
        VideoActivity html = ArticleReaderJobTest.start(VideoActivity.class, shadowOf(mHost).getNextStartedActivity());
        assertEquals(brightcove, player(html).getLastLoadDataWithBaseURL().data);
        // The HTML is loaded against the backend root as base URL.
        assertEquals("http://localhost:8321/", player(html).getLastLoadDataWithBaseURL().baseUrl);

        VideoActivity.displayVideoActivity(mHost, article, null, null, "//www.youtube.com/embed/yt04");
        VideoActivity youtube = ArticleReaderJobTest.start(VideoActivity.class, shadowOf(mHost).getNextStartedActivity());
        // A protocol-relative "//" URL is given "http:" before it is loaded.
        assertEquals("http://www.youtube.com/embed/yt04", player(youtube).getLastLoadedUrl());

        // an article that is no video has nothing to play
        VideoActivity.displayVideoActivity(mHost, "actualite", "1002");
        // Article 1002 has no video, so the player finishes at once.
        assertTrue(ArticleReaderJobTest.start(VideoActivity.class, ArticleReaderJobTest.next(mHost)).isFinishing());
    }
}
