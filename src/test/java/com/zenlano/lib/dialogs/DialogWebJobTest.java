/*
 * Robolectric tests for DialogWeb, a dialog fragment that shows either a URL or an HTML embed in a
 * WebView. Each test builds a plain activity, shows the dialog on its platform fragment manager
 * and idles the main looper so the dialog's views exist. The tests then drive the WebView's chrome
 * and view clients through their shadows to check the progress bar, the close button, base64
 * loading of an embed and the link-override listener that can close the dialog.
 */
package com.zenlano.lib.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import com.zenlano.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class DialogWebJobTest {

    @Test
    public void urlIsShownUntilClosed() {
        // A plain Activity is enough as host because the dialog is shown through
        // getFragmentManager, the platform fragments.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogWeb dialog = DialogWeb.newInstance(activity, "http://localhost:8321/mentions.html");
        // Idling commits the show transaction; until then getDialog() would not return the built
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = dialog.getDialog().findViewById(R.id.webview);
        assertEquals("http://localhost:8321/mentions.html", shadowOf(webView).getLastLoadedUrl());

        // the progress bar shows while loading and hides at 100
        View progress = dialog.getDialog().findViewById(R.id.webview_progress);
        // Any value under 100 counts as still loading.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());

        dialog.getDialog().findViewById(R.id.webview_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // isAdded turns false only after the dismissal posted by the click has been processed.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void embedIsLoadedAndListenerMayTakeOverLinks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built by hand instead of through newInstance so the arguments can carry BUNDLE_EMBED
        // instead of a URL.
        DialogWeb dialog = new DialogWeb();
        Bundle args = new Bundle();
        // The embed contains "#" and "%", which must reach the WebView unchanged.
        String embed = "<iframe src=\"http://localhost:8321/player#start=10\" width=\"100%\"></iframe>";
        args.putString(DialogWeb.BUNDLE_EMBED, embed);
        dialog.setArguments(args);
        boolean[] closed = new boolean[1];
        // |= keeps the flag true once any close callback has passed true.
        dialog.setCloseListener(create -> closed[0] |= create);
        dialog.setOverrideUrlLoadingListener(url -> url.startsWith("app://"));
        dialog.show(activity.getFragmentManager(), "dialogWebEmbed");
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = dialog.getDialog().findViewById(R.id.webview);
        // read whole by the WebView, "#" and "%" included
        ShadowWebView.LoadData data = shadowOf(webView).getLastLoadData();
        // The embed is passed base64-encoded and decodes back to the exact original string.
        assertEquals("base64", data.encoding);
        assertEquals(embed, new String(Base64.decode(data.data, Base64.DEFAULT), StandardCharsets.UTF_8));

        // a link the listener declines stays in the WebView; one it takes closes the dialog
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost:8321/other"));
        assertTrue(dialog.isAdded());
        // A claimed link returns true, and after the looper idles the close listener has received
        // true and the dialog is gone.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "app://article/1001"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closed[0]);
        assertFalse(dialog.isAdded());
    }
}
