package com.zenlano.lib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A WebView for HTML5 video: with a VideoEnabledWebChromeClient set, the page can tell it that the
 * fullscreen video ended (through the "_VideoEnabledWebView" JavaScript object), which closes the
 * fullscreen view.
 */
public class VideoEnabledWebView extends WebView {

    static final String JS_INTERFACE_NAME = "_VideoEnabledWebView";

    private VideoEnabledWebChromeClient mVideoChromeClient;

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        if (client instanceof VideoEnabledWebChromeClient) {
            if (mVideoChromeClient == null) {
                addJavascriptInterface(this, JS_INTERFACE_NAME);
            }
            mVideoChromeClient = (VideoEnabledWebChromeClient) client;
        } else {
            mVideoChromeClient = null;
        }
        super.setWebChromeClient(client);
    }

    @JavascriptInterface
    public void notifyVideoEnd() {
        // Called from the page's JavaScript thread
        post(new Runnable() {
            @Override
            public void run() {
                if (mVideoChromeClient != null) {
                    mVideoChromeClient.onHideCustomView();
                }
            }
        });
    }
}
