/*
 * Cases for the rewriting of an Article's body HTML. Images are sized to the screen and given
 * credits, custom video, tweet, Facebook, Brightcove and Instagram tags become embeds, group links
 * become in-app links, and a "tead" in-read marker goes on the third paragraph under set rules.
 * The article helper builds an Article from JSON with Gson, gives it the application context and
 * calls changeTags, and the cases then read the resulting mBody with Jsoup. Two further cases
 * check that LinkTransformationMethod turns a plain URL in a TextView into a CustomTabsUrlSpan
 * that starts a VIEW intent, and leaves text without a URL as it is.
 */
package com.zenlano.lib.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.android.volley.Cache;
import com.google.gson.Gson;
import com.zenlano.lib.App;
import com.zenlano.lib.Constant;
import com.zenlano.lib.TestSupport;
import com.zenlano.lib.fragments.BaseListFragment;
import com.zenlano.lib.tools.CustomTabsUrlSpan;
import com.zenlano.lib.tools.HtmlFormat;
import com.zenlano.lib.tools.HtmlParser;
import com.zenlano.lib.tools.LinkTransformationMethod;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ArticleHtmlJobTest {

    private static Article article(String type, String body, String extra) {
        // JSONObject.quote turns the body into a JSON string literal with its quotes, and extra is
        // spliced in raw, so it must begin with a comma, as in ",\"tweets\":[...]"; the slug is
        // the lowercased type, for example "Live" gives "live".
        Article article = new Gson().fromJson("{\"id\":\"1\",\"type\":{\"name\":\"" + type + "\",\"slug\":\"" + type.toLowerCase()
                + "\"},\"body\":" + JSONObject.quote(body) + extra + "}", Article.class);
        article.setmContext(RuntimeEnvironment.getApplication());
        // changeTags rewrites the body into mBody, which every assertion below reads.
        article.changeTags();
        return article;
    }

    @Test
    public void feedArticleBodyIsRewrittenIntoTheTemplate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The stub backend's JSON is read from a path relative to the working directory of the
        // test run.
        String json = new String(Files.readAllBytes(Paths.get("stubs/backend-data/articles/1001.json")), StandardCharsets.UTF_8);
        // The article goes through the same list parser as a feed page, wrapped in a one-element
        // array whose single result is taken.
        Article article = BaseListFragment.getArticleListFromJson(new JSONArray().put(new JSONObject(json)), context).get(0);

        Document body = Jsoup.parse(article.mBody);
        // The image address gains a c_fill,g_center,w_<screen width> segment before the file name,
        // so the image is fetched at the device's width.
        assertEquals("http://localhost:8321/img/medias/c_fill,g_center,w_" + Constant.SCREEN_WIDTH + "/plan-centre_jaune.png", body.select("img").attr("src"));
        assertEquals("100%", body.select("img").attr("width"));
        // ownText keeps the span's own caption and leaves out the nested credit element, which is
        // checked on the next line.
        assertEquals("Le plan des rues concernées", body.select("img + span.font-credit").first().ownText());
        assertEquals("Infographie La rédaction", body.select("span.font-credit > credit").text());
        // The group link is rewritten to the article:actualite:<group id> form the app opens
        // itself.
        assertEquals("article:actualite:2001", body.select("a:contains(notre dossier)").attr("href"));
        // the in-read marker goes on the third paragraph
        assertEquals("tead", body.select("p").get(2).className());
        // Exactly one marked paragraph, so the marker is not repeated.
        assertEquals(1, HtmlParser.countTags(article.mBody, "p.tead"));

        // The HTML template holds a #body# placeholder that the rewritten body replaces.
        String page = HtmlFormat.getInstance(context).mHtml.replace("#body#", article.mBody);
        assertTrue(page.contains("plan-centre_jaune.png"));
    }

    @Test
    public void videosEmbedsAndIframes() {
        // One body with every embed kind plus three paragraphs, the same paragraph count as the
        // Live and "script" bodies in inReadMarkerRules.
        Article article = article("Article", "<iframe src=\"http://localhost:8321/embed\" height=\"50\"></iframe>"
                + "<video media_id=\"x2abc\" player=\"dailymotion\"></video><video media_id=\"yt1\" player=\"youtube\"></video>"
                + "<video media_id=\"v9\" player=\"vimeo\"></video><tweet media_id=\"77\"></tweet>"
                + "<facebook_post url=\"http://localhost:8321/fb/1\"></facebook_post>"
                + "<div type=\"embed_brightcove\"><iframe src=\"http://players.example/1234/abc_default/index.html?videoId=555\"></iframe></div>"
                + "<p>a</p><p>b</p><p>c</p>", ",\"tweets\":[{\"id\":\"77\"}]");
        Document body = Jsoup.parse(article.mBody);

        // A plain iframe is stretched to 100% width and loses its fixed height.
        assertEquals("100%", body.select("iframe[src=http://localhost:8321/embed]").attr("width"));
        assertFalse(body.select("iframe[src=http://localhost:8321/embed]").hasAttr("height"));
        // Dailymotion and YouTube video tags become iframes built from media_id, while the Vimeo
        // one stays a video tag.
        assertEquals(1, body.select("iframe[src=http://www.dailymotion.com/embed/video/x2abc]").size());
        assertEquals(1, body.select("iframe[src=http://www.youtube.com/embed/yt1]").size());
        assertEquals(1, body.select("video[player=vimeo]").size());
        // The tweet link is built from the tag's media_id, 77, which matches the id in the tweets
        // list passed as extra.
        assertEquals("https://twitter.com/Interior/status/77", body.select("blockquote.twitter-tweet > a").attr("href"));
        assertEquals("http://localhost:8321/fb/1", body.select("div.fb-post").attr("data-href"));
        // The Brightcove iframe address is split up: account 1234 and player "abc" with embed
        // "default" come from "abc_default", and the video id 555 comes from the query.
        assertEquals(1, body.select("video.video-js[data-account=1234][data-player=abc][data-embed=default][data-video-id=555]").size());
        assertEquals(1, body.select("script[src=https://players.brightcove.net/1234/abc_default/index.min.js]").size());
        // embeds keep the in-read ad out
        assertEquals(0, body.select("p.tead").size());
    }

    @Test
    public void inReadMarkerRules() {
        // Two paragraphs get no marker, a Live article gets none, and a third paragraph that
        // mentions a script gets none; with four ordinary paragraphs the marker lands on index 2,
        // the third.
        assertFalse(article("Article", "<p>a</p><p>b</p>", "").mBody.contains("tead"));
        assertFalse(article("Live", "<p>a</p><p>b</p><p>c</p>", "").mBody.contains("tead"));
        assertFalse(article("Article", "<p>a</p><p>b</p><p>le script du film</p>", "").mBody.contains("tead"));
        assertEquals("tead", Jsoup.parse(article("Article", "<p>a</p><p>b</p><p>c</p><p>d</p>", "").mBody).select("p").get(2).className());
    }

    @Test
    public void linkInTextOpensInTab() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView text = new TextView(activity);
        // The movement method makes the spans clickable, and the transformation method adds them.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        text.setTransformationMethod(new LinkTransformationMethod(activity));
        text.setText("Voir http://localhost:8321/festival ici");

        Spanned spanned = (Spanned) text.getText();
        CustomTabsUrlSpan[] spans = spanned.getSpans(0, spanned.length(), CustomTabsUrlSpan.class);
        assertEquals(1, spans.length);
        // The span covers the URL alone, not the words on either side of it.
        assertEquals("http://localhost:8321/festival", spanned.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])).toString());
        spans[0].onClick(text);
        // The click goes through the activity, so the started VIEW intent is read from its shadow.
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("http://localhost:8321/festival", tab.getDataString());
    }

    @Test
    public void instagramAnswerKeepsTheLaterRewrites() {
        // the oEmbed answer as Volley holds it from an earlier fetch
        Cache.Entry answer = new Cache.Entry();
        // The cached body is the oEmbed JSON, whose html field holds the markup that replaces the
        // Instagram tag.
        answer.data = "{\"html\":\"<blockquote class=\\\"instagram-media\\\">Photo</blockquote>\"}".getBytes(StandardCharsets.UTF_8);
        answer.responseHeaders = new HashMap<>();
        // ttl and softTtl one minute ahead keep the entry fresh, so Volley answers from the cache.
        answer.ttl = answer.softTtl = System.currentTimeMillis() + 60000;
        // the queue's cache thread makes the cache folder on its start; a put before that is lost
        Cache cache = App.getInstance().getRequestQueue().getCache();
        cache.initialize();
        // The key is the oEmbed address built from the post URL, the same one the article's
        // request looks up.
        cache.put(Instagram.getUrlEmbedInstagram("http://localhost:8321/insta/1"), answer);

        Article article = article("Article", "<instagram_post url=\"http://localhost:8321/insta/1\"></instagram_post>"
                + "<p>Voir <a groupementid=\"2001\">notre dossier</a></p>", "");
        // The Instagram markup arrives after changeTags returns, so the body is polled.
        assertTrue(TestSupport.waitFor(() -> article.mBody.contains("instagram-media")));
        // The group link rewrite made by changeTags must still be in the body after the Instagram
        // answer is merged in.
        assertEquals("article:actualite:2001", Jsoup.parse(article.mBody).select("a:contains(notre dossier)").attr("href"));
    }

    @Test
    public void plainTextWithoutLinkShows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView text = new TextView(activity);
        text.setTransformationMethod(new LinkTransformationMethod(activity));
        text.setText("Pas de lien ici");
        // Text without a URL is shown unchanged.
        assertEquals("Pas de lien ici", text.getText().toString());
    }
}
