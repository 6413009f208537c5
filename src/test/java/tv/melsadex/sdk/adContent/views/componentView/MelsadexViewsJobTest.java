/*
 * Robolectric tests of the SDK's progress bar and sound button views, and of the in-read slot in
 * an article page. The view tests build each widget by hand and call onFinishInflate themselves.
 * They then push time forward on the paused main looper, so animations and countdowns run without
 * real waiting. The last test starts the local backend and opens an article through TestSupport.
 * It then drives the WebView's page-finished callback and the activity's pause and resume,
 * checking the tagged log and the last evaluated JavaScript after each step.
 */
package tv.melsadex.sdk.adContent.views.componentView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.core.widget.NestedScrollView;

import com.zenlano.lib.R;
import com.zenlano.lib.TestSupport;
import com.zenlano.lib.activities.ArticleActivity;
import com.zenlano.lib.activities.BaseHomeActivity;

import io.gresse.hugo.vumeterlibrary.VuMeterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import tv.melsadex.adserver.adData.setting.components.ProgressBarMelsadex;
import tv.melsadex.adserver.adData.setting.components.SoundButton;
import tv.melsadex.sdk.adContent.video.ui.views.ViewRestorable;

@RunWith(RobolectricTestRunner.class)
public class MelsadexViewsJobTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /** The bar as the SDK's layout gives it: horizontal, on a per-mille scale, then inflated. */
    private MelsadexProgressBarView bar() {
        MelsadexProgressBarView bar = new MelsadexProgressBarView(mContext, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        // No layout inflater runs here, so onFinishInflate is called by hand once the max of 1000
        // is set.
        bar.onFinishInflate();
        return bar;
    }

    /** The sound button as the SDK's layout gives it: its VU-meter and mute image, then inflated. */
    private SoundButtonView soundButton() {
        SoundButtonView button = new SoundButtonView(mContext);
        VuMeterView vuMeter = new VuMeterView(mContext, null);
        // Both children get their layout ids before onFinishInflate is called, as an inflater
        // would leave them; the image's id is also what imageRes and the tests look it up by.
        vuMeter.setId(R.id.melsadex_vumeter);
        button.addView(vuMeter);
        ImageView image = new ImageView(mContext);
        image.setId(R.id.melsadex_ic_image);
        button.addView(image);
        button.onFinishInflate();
        return button;
    }

    private static int imageRes(SoundButtonView button) {
        // Reads the resource id Robolectric recorded when the image's drawable was loaded, which
        // is how the mute and unmute icons are told apart.
        return shadowOf(((ImageView) button.findViewById(R.id.melsadex_ic_image)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void progressFollowsThePlayer() {
        MelsadexProgressBarView bar = bar();
        assertEquals(1, bar.getProgress());
        // 15 s of 30 s (positions past the first second are read 500 ms ahead): a seek sets it at once
        bar.setProgressAnimating(15000, 30000);
        // With max 1000: (15000 + 500) / 30000 × 1000 = 516.67, kept as 516.
        assertEquals(516, bar.getProgress());
        // a small step animates over its duration
        bar.setProgressAnimating(15300, 30000);
        // After 400 ms of looper time the bar is checked at its new target: (15300 + 500) / 30000
        // × 1000 = 526.67, read as 526.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(526, bar.getProgress());

        // resetView clears the progress and hides the bar: INVISIBLE by default, but GONE once the
        // bar has been configured with ProgressBarMelsadex(false).
        bar.resetView();
        assertEquals(0, bar.getProgress());
        assertEquals(View.INVISIBLE, bar.getVisibility());
        bar.configure(new ProgressBarMelsadex(false));
        bar.resetView();
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void progressSavedOnlyWhenRestorable() {
        MelsadexProgressBarView bar = bar();
        bar.setProgressAnimating(20000, 40000);
        // With ViewRestorable.a set to true, the saved state restores into a fresh bar, checked
        // after the main looper idles: (20000 + 500) / 40000 × 1000 = 512.5, kept as 512.
        ViewRestorable.a = true;
        Parcelable state = bar.onSaveInstanceState();
        MelsadexProgressBarView restored = bar();
        restored.onRestoreInstanceState(state);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(512, restored.getProgress());

        // With ViewRestorable.a false, saving leaves this bar at 0; the flag stays false after
        // this test.
        ViewRestorable.a = false;
        bar.onSaveInstanceState();
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void soundButtonCountdownAndMute() {
        SoundButtonView button = soundButton();
        View image = button.findViewById(R.id.melsadex_ic_image);
        assertEquals(R.drawable.ic_melsadex_sdk_unmute, imageRes(button));

        // With SoundButton(true, "mute", 5) the button shows at once but its image waits: the two
        // idles put the clock at 4.9 s, still hidden, then 5.1 s, shown.
        button.configure(new SoundButton(true, "mute", 5));
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.INVISIBLE, image.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(View.INVISIBLE, image.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, image.getVisibility());
        button.setMuted(true);
        assertEquals(R.drawable.ic_melsadex_sdk_mute, imageRes(button));
        button.setMuted(false);
        assertEquals(R.drawable.ic_melsadex_sdk_unmute, imageRes(button));

        // equalizer skin: the image goes, unmuting hides the button
        button.configure(new SoundButton(true, "equalizer", 1));
        assertTrue(button.isVumeterType());
        assertFalse(button.muteBtnIsVisible());
        button.setMuted(false);
        assertEquals(View.GONE, button.getVisibility());
        // changeToMuteType(true) switches back from the equalizer skin, and the mute image returns
        // showing the mute icon.
        button.changeToMuteType(true);
        assertTrue(button.muteBtnIsVisible());
        assertEquals(R.drawable.ic_melsadex_sdk_mute, imageRes(button));

        button.configure(new SoundButton(false, "mute", 5));
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void inReadSlotInTheArticle() throws Exception {
        // Starts the local backend the article is served from, whose address appears in the
        // in-read log below, then applies the default config before the smartphone flag is
        // switched on.
        TestSupport.startBackend();
        TestSupport.configDefaults();
        BaseHomeActivity.mInsertion.mDisplay.melsadex.smartphone = true;
        ActivityController<ArticleActivity> controller = TestSupport.openArticle1001();
        Activity page = controller.get();

        WebView webView = page.findViewById(R.id.article_webview);
        // Robolectric's WebView is never laid out: give it the size the page would, then scroll to it
        webView.setRight(320);
        webView.setBottom(webView.getTop() + 2000);
        ((NestedScrollView) page.findViewById(R.id.article_scroll)).scrollTo(0, 40);
        String slot = "in-read loaded for http://localhost:8321/actualite/1001-centre-ville-pieton.html";
        // asked for while the page still loads: opened once it has finished
        assertTrue(ShadowLog.getLogsForTag("MelsadexInReadWebview").isEmpty());
        // The WebView client the article installed is fetched from the shadow and called by hand,
        // since Robolectric loads no page.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://localhost:8321/");
        assertTrue(ShadowLog.getLogsForTag("MelsadexInReadWebview").stream().anyMatch(item -> item.msg.equals(slot)));
        // getLastEvaluatedJavascript keeps only the latest script, so each data-inread state is
        // checked right after the step that should produce it.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("'data-inread','loaded'"));

        controller.pause();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("'data-inread','paused'"));
        controller.resume();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("'data-inread','playing'"));
    }
}
