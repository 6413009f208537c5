// Stand-in for the Taboola SDK's TaboolaWidget (not served): a plain placeholder view keeping its
// settings; with no content network, fetchContent logs the request and reports a failed load to the
// mediation listener.
package com.cyratra.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import com.cyratra.android.listeners.MediationEventListener;

import java.util.HashMap;
import java.util.Map;

public class TaboolaWidget extends FrameLayout {

    private String mPublisher;
    private String mMode;
    private String mPlacement;
    private String mPageType;
    private String mTargetType;
    private String mPageUrl;
    private boolean mScrollEnabled;
    private boolean mAutoResizeHeight;
    private boolean mItemClickEnabled;
    private MediationEventListener mMediationEventListener;
    private String mMediatedVia;
    private final Map<String, String> mCommands = new HashMap<>();

    public TaboolaWidget(Context context) {
        super(context);
    }

    /**
     * The settings are only stored in this stub; only the publisher and placement are ever read,
     * and only for fetchContent's failure message.
     */
    public TaboolaWidget setPublisher(String publisher) {
        mPublisher = publisher;
        return this;
    }

    public TaboolaWidget setMode(String mode) {
        mMode = mode;
        return this;
    }

    public TaboolaWidget setPlacement(String placement) {
        mPlacement = placement;
        return this;
    }

    public TaboolaWidget setPageType(String pageType) {
        mPageType = pageType;
        return this;
    }

    public TaboolaWidget setTargetType(String targetType) {
        mTargetType = targetType;
        return this;
    }

    public TaboolaWidget setPageUrl(String pageUrl) {
        mPageUrl = pageUrl;
        return this;
    }

    public TaboolaWidget setScrollEnabled(boolean scrollEnabled) {
        mScrollEnabled = scrollEnabled;
        return this;
    }

    public TaboolaWidget setAutoResizeHeight(boolean autoResizeHeight) {
        mAutoResizeHeight = autoResizeHeight;
        return this;
    }

    public TaboolaWidget setItemClickEnabled(boolean itemClickEnabled) {
        mItemClickEnabled = itemClickEnabled;
        return this;
    }

    public TaboolaWidget setMediationEventListener(MediationEventListener listener) {
        mMediationEventListener = listener;
        return this;
    }

    public TaboolaWidget setMediatedVia(String mediatedVia) {
        mMediatedVia = mediatedVia;
        return this;
    }

    public TaboolaWidget pushCommands(Map<String, String> commands) {
        mCommands.putAll(commands);
        return this;
    }

    /**
     * This stub never requests content: it logs and posts onAdFailedToLoad to the main thread,
     * while the Taboola widget fetches and shows recommendations for the placement.
     */
    public void fetchContent() {
        Log.d("TaboolaWidget", "fetchContent " + mPlacement);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mMediationEventListener != null) {
                    mMediationEventListener.onAdFailedToLoad("No content for " + mPublisher + " / " + mPlacement + ": content server not reachable");
                }
            }
        });
    }

    public String getPlacement() {
        return mPlacement;
    }
}
