package com.zenlano.lib.views;

import android.view.View;
import android.view.ViewGroup;

/**
 * Chrome client of the header video player. Its layouts may be null: without a video layout the
 * fullscreen video covers the content of the web view's window.
 */
public class EnteteVideoEnabledWebChromeClient extends VideoEnabledWebChromeClient {

    public EnteteVideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, VideoEnabledWebView webView) {
        super(nonVideoLayout, videoLayout, loadingView, webView);
    }

    @Override
    protected ViewGroup getVideoLayout() {
        ViewGroup layout = super.getVideoLayout();
        if (layout == null && mWebView != null) {
            layout = (ViewGroup) mWebView.getRootView().findViewById(android.R.id.content);
        }
        return layout;
    }
}
