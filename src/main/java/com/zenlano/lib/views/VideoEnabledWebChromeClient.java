/*
 * Moves a WebView's HTML5 fullscreen video into a separate layout and back again. onShowCustomView
 * stores the video view, its container and the web view's callback, hides the regular content, and
 * injects a script that hooks the video's ended event to the JavaScript bridge. onHideCustomView
 * undoes these steps and clears that state. mVideoFullscreen guards both directions, so a second
 * show or a repeated hide does nothing. onBackPressed and the bridge's end notification both go
 * through onHideCustomView, and subclasses may override getVideoLayout to choose another
 * container.
 */
package com.zenlano.lib.views;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows the WebView's HTML5 fullscreen video in videoLayout while nonVideoLayout is hidden, and
 * reverses it when the video leaves fullscreen, ends, or back is pressed.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    // Tells the web view when the playing video ends
    private static final String VIDEO_END_JS = "(function(){var v=document.querySelector('video');"
            + "if(v&&!v._endHooked){v._endHooked=true;v.addEventListener('ended',function(){"
            + VideoEnabledWebView.JS_INTERFACE_NAME + ".notifyVideoEnd();});}})();";

    private final View mNonVideoLayout;
    private final ViewGroup mVideoLayout;
    private final View mLoadingView;
    protected final VideoEnabledWebView mWebView;

    private boolean mVideoFullscreen;
    private View mVideoView;
    /**
     * Remembers which container received the view, because getVideoLayout may return something
     * other than mVideoLayout in a subclass.
     */
    private ViewGroup mVideoContainer;
    private CustomViewCallback mVideoViewCallback;
    private ToggledFullscreenCallback mToggledFullscreenCallback;

    public VideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, VideoEnabledWebView webView) {
        mNonVideoLayout = nonVideoLayout;
        mVideoLayout = videoLayout;
        mLoadingView = loadingView;
        mWebView = webView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        mToggledFullscreenCallback = callback;
    }

    public boolean isVideoFullscreen() {
        return mVideoFullscreen;
    }

    /**
     * The layout that receives the fullscreen video, or null when there is none.
     */
    protected ViewGroup getVideoLayout() {
        return mVideoLayout;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        ViewGroup container = getVideoLayout();
        // A second fullscreen request while one is showing, or a missing container, is refused by
        // telling the web view at once that the custom view is hidden.
        if (mVideoFullscreen || container == null) {
            callback.onCustomViewHidden();
            return;
        }
        mVideoFullscreen = true;
        mVideoView = view;
        mVideoContainer = container;
        mVideoViewCallback = callback;

        if (mNonVideoLayout != null) {
            mNonVideoLayout.setVisibility(View.INVISIBLE);
        }
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.setVisibility(View.VISIBLE);

        // The end-of-video hook works only with JavaScript enabled; the _endHooked flag in the
        // script stops repeated fullscreen entries from adding a second listener to the same video
        // element.
        if (mWebView != null && mWebView.getSettings().getJavaScriptEnabled()) {
            mWebView.evaluateJavascript(VIDEO_END_JS, null);
        }
        if (mToggledFullscreenCallback != null) {
            mToggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        if (!mVideoFullscreen) {
            return;
        }
        mVideoFullscreen = false;

        mVideoContainer.removeView(mVideoView);
        // Only the layout this class owns is hidden; a container supplied by an overriding
        // getVideoLayout keeps its visibility.
        if (mVideoContainer == mVideoLayout) {
            mVideoLayout.setVisibility(View.GONE);
        }
        if (mNonVideoLayout != null) {
            mNonVideoLayout.setVisibility(View.VISIBLE);
        }
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
        // The callback is copied and the fields are cleared before it runs, so anything it
        // triggers finds this client already out of fullscreen.
        CustomViewCallback callback = mVideoViewCallback;
        mVideoView = null;
        mVideoContainer = null;
        mVideoViewCallback = null;
        // Lets the web view leave its own fullscreen state
        if (callback != null) {
            callback.onCustomViewHidden();
        }
        if (mToggledFullscreenCallback != null) {
            mToggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        if (mLoadingView != null) {
            // The loading view is made visible here and hidden again in onHideCustomView.
            mLoadingView.setVisibility(View.VISIBLE);
            return mLoadingView;
        }
        return super.getVideoLoadingProgressView();
    }

    /**
     * Leaves the fullscreen video if one is shown.
     *
     * @return true when back was used to leave fullscreen
     */
    public boolean onBackPressed() {
        if (mVideoFullscreen) {
            onHideCustomView();
            return true;
        }
        return false;
    }
}
