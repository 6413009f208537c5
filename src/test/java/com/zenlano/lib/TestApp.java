package com.zenlano.lib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.os.Bundle;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.adjust.sdk.Adjust;
import com.bumptech.glide.Glide;
import com.google.firebase.FirebaseApp;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import stub.backend.BackendServer;

/**
 * Robolectric takes this in place of App for every test: a device grants the manifest's permissions at install,
 * each test's application gets its own default FirebaseApp (the Batch and database stand-ins reach it there), and
 * Adjust stays offline (its servers can't be reached from here). A test ends as leaving the app does: the screens it
 * left open are closed and its requests and image loads in flight are dropped, so that none of them reaches a later
 * test (the main looper's queue is emptied between tests, and their answers would come into the next one).
 */
public class TestApp extends App implements TestLifecycleApplication {

    private final List<Activity> mOpen = new ArrayList<>();

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE);
        FirebaseApp.clearInstancesForTest();
        super.onCreate();
        Adjust.setOfflineMode(true);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                mOpen.add(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                mOpen.remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        for (Activity activity : new ArrayList<>(mOpen)) {
            if (activity.getWindow().getDecorView().getParent() != null) {
                activity.getWindowManager().removeViewImmediate(activity.getWindow().getDecorView());
            }
            instrumentation.callActivityOnDestroy(activity);
        }
        getRequestQueue().cancelAll(request -> true);
        getRequestQueue().stop();
        Glide.with(this).onDestroy();
        // a test class with its own shadows runs in a sandbox of its own, with its own copy of the backend: the
        // port is given back for the next test's
        BackendServer.stop();
        // what the closing posts (a detached snackbar's end, for one) is done before the queue is emptied
        shadowOf(Looper.getMainLooper()).idle();
    }
}
