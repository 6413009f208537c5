/*
 * Tracks whether a TaboolaWidget is on screen and reports the result to one listener and as a
 * system broadcast. Scroll changes on the widget's view tree, or direct calls to
 * startVisibilityCheck, schedule a delayed check on a Handler. Each new request replaces any
 * pending one, so a burst of scrolls produces a single check. The check computes visibility from
 * the widget's global visible rect. If visible, it passes a JSON description of the widget and
 * root bounds to the listener. release cancels pending work and detaches the scroll listener;
 * after it, no further checks are posted.
 */
package com.cyratra.android.utils;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.ViewTreeObserver;

import com.cyratra.android.TaboolaWidget;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Monitor widget visibility changes and propagate events to interested parties
 */
public class TaboolaVisibilityManager {
    private static final String TAG = "TaboolaSDK :: TaboolaVisibilityManager";

    /**
     * Milliseconds between the last check request and the actual check.
     */
    private static final int VISIBILITY_CHECK_DELAY = 3000;
    public static final String ACTION_TABOOLA_VISIBILITY_EVENT ="action_taboola_visibility_event";
    public static final String ARG_VISIBILITY_EVENT ="arg_taboola_visibility_event_val";
    public static final String ARG_TABOOLA_ID ="ARG_taboola_id";
    private OnTaboolaVisibilityListener mVisibilityListener = null;
    private TaboolaWidget mTaboolaWidget;
    /**
     * Kept so release can remove the listener that subscribeForScrollEvents registered.
     */
    private ViewTreeObserver.OnScrollChangedListener mScrollListener;

    public TaboolaVisibilityManager(TaboolaWidget taboolaWidget) {
        if (taboolaWidget == null) {
            throw new IllegalArgumentException("TaboolaWidget must not be null");
        }

        mTaboolaWidget = taboolaWidget;
    }

    public interface OnTaboolaVisibilityListener {
        void onVisible(String visibilityDataJSON);
        void onInvisible();
    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs this manager.
     */
    private Handler mLayoutFinishedHandler = new Handler();
    private Runnable mLayoutFinishedRunnable = new Runnable() {
        @Override
        public void run() {
            // Nothing is reported, neither to the listener nor as a broadcast, unless the widget
            // has a non-zero size and a listener is set.
            if ( isViewDrawn(mTaboolaWidget) && mVisibilityListener != null){
                boolean isVisible = isVisible();
                if (isVisible) {
                    mVisibilityListener.onVisible(createVisibleBoundsJsonObject().toString());
                }else{
                    mVisibilityListener.onInvisible();
                }
                Logger.d(TAG, "mLayoutFinishedRunnable :: isVisible " +isVisible);
                sendVisibilityBroadcast(isVisible);
            }
        }
    };

    public void subscribeForScrollEvents() {
        // Each scroll change restarts the delay, so checks only run once scrolling settles.
        mTaboolaWidget.getViewTreeObserver().addOnScrollChangedListener(mScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                startVisibilityCheck();
            }
        });
        Logger.d(TAG, "subscribeForScrollEvents ::");
    }

    /**
     * Schedules a delayed visibility check, replacing any pending one
     */
    public void startVisibilityCheck() {
        // An undrawn widget leaves any already pending check untouched.
        if (!isViewDrawn(mTaboolaWidget)){
            return;
        }

        // Cancel-then-post debounces: requests at 0 s, 1 s and 2 s yield one check at 5 s.
        cancelVisibilityCheck();
        if (mLayoutFinishedHandler != null) {
            mLayoutFinishedHandler.postDelayed(mLayoutFinishedRunnable, VISIBILITY_CHECK_DELAY);
        }
    }

    public void release(){
        cancelVisibilityCheck();
        mTaboolaWidget.getViewTreeObserver().removeOnScrollChangedListener(mScrollListener);
        // Nulling these makes later startVisibilityCheck and cancelVisibilityCheck calls do
        // nothing.
        mLayoutFinishedHandler = null;
        mLayoutFinishedRunnable = null;
        Logger.d(TAG, "startVisibilityCheck ::");
    }

    public void setVisibilityListener(OnTaboolaVisibilityListener listener) {
        mVisibilityListener = listener;
    }

    private void cancelVisibilityCheck() {
        if (mLayoutFinishedHandler != null) {
            mLayoutFinishedHandler.removeCallbacks(mLayoutFinishedRunnable);
        }
    }

    /**
     * Visible means at least 1 percent visible after truncation, shown in the hierarchy, and both
     * root and widget with non-zero size.
     */
    private boolean isVisible() {
        View rootView = mTaboolaWidget.getRootView();
        if (getVisiblePercent() <= 0) return false;
        if (!mTaboolaWidget.isShown()) return false;
        return isViewDrawn(rootView) && isViewDrawn(mTaboolaWidget);
    }

    private WeakReference<Bitmap> createBitmapReference(Bitmap bitmap){
        return new WeakReference<>(bitmap);
    }

    /**
     * Find and crop the widget bitmap
     * @param decorView - Global View - The top view in root view hierarchy
     */
    private Bitmap captureWidgetBitmapFromRootView(View decorView){
        Rect rect = new Rect();
        mTaboolaWidget.getGlobalVisibleRect(rect);

        Bitmap bitmapNew = createBitmapFromView(decorView, decorView.getWidth(), decorView.getHeight());

        WeakReference<Bitmap> bitmapWeakReference = createBitmapReference(bitmapNew);
        Bitmap taboolaWidgetBitmap = Bitmap.createBitmap(bitmapWeakReference.get(), rect.left, rect.top, rect.width(), rect.height());
        recycleWeakReference(bitmapWeakReference);
        Logger.d(TAG, "captureWidgetBitmapFromRootView ::");
        return taboolaWidgetBitmap;
    }

    /**
     * In landscape the pixels are not compared and the result depends only on the widget being
     * partly visible. Otherwise Bitmap.sameAs is used, which needs API 12 or higher.
     */
    private boolean areBitmapsSame(WeakReference<Bitmap> bitmapNew, WeakReference<Bitmap> bitmapOld) {
        if ( getOrientation() == Configuration.ORIENTATION_LANDSCAPE ){
            if (getVisiblePercent() <= 0){
                return false;
            }
            return true;
        }

        if (bitmapNew.get() == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1 || !bitmapNew.get().sameAs(bitmapOld.get())) return false;
        return true;
    }

    private boolean isViewDrawn(View view){
        return view != null && view.getWidth() != 0 && view.getHeight() != 0;
    }

    private void recycleWeakReference(WeakReference<Bitmap> weakRef){
        if (weakRef == null){
            return;
        }
        weakRef.get().recycle();
        weakRef.clear();
        Logger.d(TAG, "recycleWeakReference ::" );
    }

    /**
     * Returns null for a zero dimension. The canvas is detached after drawing so only the returned
     * bitmap holds the pixels.
     */
    private Bitmap createBitmapFromView(View v, int width, int height) {
        if (width == 0 || height == 0){
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        v.draw(canvas);
        canvas.setBitmap(null);
        return bitmap;
    }


    /**
     * @return returns the percent view is visible, -1 if the view is not shown
     */
    private int getVisiblePercent() {
        if (mTaboolaWidget.isShown()) {
            Rect r = new Rect();
            mTaboolaWidget.getGlobalVisibleRect(r);
            double visibleAreaTimes100 = (r.width() * r.height()) * 100.0;
            double widgetArea =  (mTaboolaWidget.getWidth() * mTaboolaWidget.getHeight());

            int visiblePercent = (int) (visibleAreaTimes100 / widgetArea);
            Logger.d(TAG, "getVisiblePercent :: " + visiblePercent);
            return visiblePercent;
        } else {
            return -1;
        }
    }

    /**
     * Produces
     * {"rects":{"boundingClientRect":...,"rootBounds":...},"intersection":true,"placement":...};
     * on a JSON error the partly filled object is still returned.
     */
    private JSONObject createVisibleBoundsJsonObject(){
        JSONObject visibilityCheckData = new JSONObject();
        JSONObject visibleBounds = new JSONObject();
        try {
            visibleBounds.put("boundingClientRect", getWidgetJsonRect());
            visibleBounds.put("rootBounds", getScreenJsonRect());
            visibilityCheckData.put("rects", visibleBounds);
            visibilityCheckData.put("intersection", true);
            visibilityCheckData.put("placement", mTaboolaWidget.getPlacement());

        } catch (JSONException e) {
            Logger.e(TAG, "createVisibleBoundsJsonObject :: " + e.toString());
        }
        Logger.d(TAG, "createVisibleBoundsJsonObject :: " + visibilityCheckData.toString());
        return visibilityCheckData;
    }

    private JSONObject getWidgetJsonRect(){
        Rect visibleRect = new Rect();
        mTaboolaWidget.getGlobalVisibleRect(visibleRect);
        // Bottom is replaced by widget height plus root height minus visible height. For example,
        // 400 + 1920 - 200 gives 2120, and the reported height is then bottom minus top.
        visibleRect.bottom = mTaboolaWidget.getHeight() +  mTaboolaWidget.getRootView().getHeight() - visibleRect.height();
        return createRectJSON(visibleRect);
    }

    private JSONObject getScreenJsonRect(){
        Rect visibleRect = new Rect();
        mTaboolaWidget.getRootView().getGlobalVisibleRect(visibleRect);
        return createRectJSON(visibleRect);
    }

    /**
     * x and y repeat left and top; any put failure yields an empty object instead of a partial
     * one.
     */
    private JSONObject createRectJSON(Rect rect){
        JSONObject rectJSON = new JSONObject();
        try {
            rectJSON.put("bottom", rect.bottom);
            rectJSON.put("height", rect.height());
            rectJSON.put("left", rect.left);
            rectJSON.put("right", rect.right);
            rectJSON.put("top", rect.top);
            rectJSON.put("width", rect.width());
            rectJSON.put("x", rect.left);
            rectJSON.put("y", rect.top);
        } catch (JSONException e) {
            Logger.e(TAG, "createRectJSON :: " + e.toString());
            return new JSONObject();
        }

        return rectJSON;
    }


    /**
     * Sent to all receivers through Context.sendBroadcast, carrying the visibility flag and the
     * widget's view id.
     */
    private void sendVisibilityBroadcast(boolean isVisible){
        Intent intent = new Intent(ACTION_TABOOLA_VISIBILITY_EVENT);
        intent.putExtra(ARG_VISIBILITY_EVENT, isVisible);
        intent.putExtra(ARG_TABOOLA_ID, mTaboolaWidget.getId());
        mTaboolaWidget.getContext().sendBroadcast(intent);
    }

    private int getOrientation(){
        return mTaboolaWidget.getResources().getConfiguration().orientation;
    }

    @SuppressWarnings("unused")
    private String getBase64(Bitmap bitmap){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] bitmapData = baos.toByteArray();
        String base64 = Base64.encodeToString(bitmapData, Base64.DEFAULT);
        Logger.d(TAG, base64);
        return base64;
    }



}
