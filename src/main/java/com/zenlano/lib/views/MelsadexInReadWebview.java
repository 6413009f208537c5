package com.zenlano.lib.views;

import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenlano.lib.fragments.BaseArticleFragment;

/**
 * Drives the in-read video slot of an article: the paragraph with class "tead" in the article
 * WebView. Once the page is loaded and the slot was asked for, the slot is opened at 16:9 of its
 * width; play / pause / cancel are marked on it (data-inread attribute) for the page's player.
 */
public class MelsadexInReadWebview implements BaseArticleFragment.WebviewClient.MelsadexWebviewClientListener {

    private static final String TAG = "MelsadexInReadWebview";

    private static final String STATE_LOADED = "loaded";
    private static final String STATE_PLAYING = "playing";
    private static final String STATE_PAUSED = "paused";
    private static final String STATE_CANCELLED = "cancelled";

    public boolean mFullscreenShown = false;

    private final AppCompatActivity mActivity;
    private final VideoEnabledWebView mWebView;
    private final String mArticleUrl;

    private boolean mPageFinished;
    private boolean mLoadRequested;
    private String mState;

    public MelsadexInReadWebview(AppCompatActivity activity, VideoEnabledWebView webView, BaseArticleFragment.WebviewClient client, String articleUrl) {
        mActivity = activity;
        mWebView = webView;
        mArticleUrl = articleUrl;
        client.setMelsadexListener(this);
    }

    public void loadInRead() {
        mLoadRequested = true;
        if (mPageFinished && mState == null) {
            setSlot(STATE_LOADED, true);
        }
    }

    public void play() {
        if (STATE_LOADED.equals(mState) || STATE_PAUSED.equals(mState)) {
            setSlot(STATE_PLAYING, true);
        }
    }

    public void pause() {
        if (STATE_PLAYING.equals(mState) || STATE_LOADED.equals(mState)) {
            setSlot(STATE_PAUSED, true);
        }
    }

    public void cancelLoad() {
        mLoadRequested = false;
        if (mState != null) {
            setSlot(STATE_CANCELLED, false);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // A new page has a fresh slot
        mPageFinished = true;
        mState = null;
        if (mLoadRequested) {
            loadInRead();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Links are left to the article's client
        return false;
    }

    private void setSlot(String state, boolean open) {
        if (mActivity.isFinishing()) {
            return;
        }
        mState = state;
        Log.d(TAG, "in-read " + state + " for " + mArticleUrl);
        String height = open ? "Math.round(s.offsetWidth*9/16)+'px'" : "'0px'";
        mWebView.evaluateJavascript("(function(){var s=document.querySelector('.tead');if(!s)return;"
                + "s.setAttribute('data-inread','" + state + "');s.style.overflow='hidden';"
                + "s.style.height=" + height + ";})();", null);
    }
}
