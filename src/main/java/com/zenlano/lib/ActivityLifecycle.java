/*
 * Keeps two counters that the Android activity lifecycle callbacks update once this object is
 * registered with the application. One rises on create and falls on destroy. The other rises on
 * start and falls on stop, so the app is in the foreground while any activity is started. The one
 * shared instance is reached through get(), and resume and pause are passed on to the Adjust SDK.
 */
package com.zenlano.lib;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adjust.sdk.Adjust;

/**
 * Counts the app's activities: created and not destroyed (app exists) and started (foreground).
 * Also tells Adjust, which tracks sessions, when an activity is resumed or paused.
 */
public class ActivityLifecycle implements Application.ActivityLifecycleCallbacks {
    private static ActivityLifecycle mInstance;

    private int mCreated;
    /**
     * When switching screens, the next activity usually starts before the previous one stops: A
     * started (1), B started (2), A stopped (1). The count never touches 0, so the app stays in
     * the foreground throughout.
     */
    private int mStarted;

    public static ActivityLifecycle get() {
        if (mInstance == null) {
            mInstance = new ActivityLifecycle();
        }
        return mInstance;
    }

    public boolean isForeground() {
        return mStarted > 0;
    }

    public boolean isBackground() {
        return mStarted == 0;
    }

    public boolean isAppExist() {
        return mCreated > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mCreated++;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStarted++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Adjust.onResume();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Adjust.onPause();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStarted--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mCreated--;
    }
}
