/*
 * Application subclass that sets things up once per process in onCreate. It stores itself as the
 * static instance, starts Firebase, registers the activity counter, sets the default Calligraphy
 * font and creates the notification channels on Android 8 and later. It then starts Adjust with
 * values read from string resources and records the screen measures in Constant. Other classes
 * read settings through getValue on the static instance, and the numeric getters build on it. The
 * Volley queue is created on first use, and requests are tagged so they can be cancelled as a
 * group.
 */
package com.zenlano.lib;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.firebase.FirebaseApp;
import com.zenlano.lib.tools.Utils;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

/**
 * The application: app settings (string resources named by their key, res/values/settings.xml),
 * the Volley queue, screen constants and the start of the SDKs the code uses.
 */
public class App extends Application {
    public static final String TAG = "App";

    private static App mInstance;
    private RequestQueue mRequestQueue;

    public static App getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that code run later in this method, or any class calling getInstance, finds
        // it; getInstance returns null before onCreate has run.
        mInstance = this;
        FirebaseApp.initializeApp(this);
        // Registered before any activity exists, so the counts include the first activity's
        // created and started callbacks.
        registerActivityLifecycleCallbacks(ActivityLifecycle.get());
        ViewPump.init(ViewPump.builder().addInterceptor(new CalligraphyInterceptor(
                new CalligraphyConfig.Builder().setDefaultFontPath("fonts/Proximanova-regular.ttf").build())).build());
        // Notification channels exist only from API 26; older versions post without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // PushService posts on R.string.channel_id, the widget's update service on its own id.
            for (String id : new String[]{getString(R.string.channel_id), "cote_maison_channel_id"}) {
                // Both channels use the app name as their visible label and default importance.
                manager.createNotificationChannel(new NotificationChannel(id, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        // Both values come from string resources; a missing or empty one reaches AdjustConfig as
        // "".
        Adjust.onCreate(new AdjustConfig(this, getValue("adjust_app_token"), getValue("adjust_environment")));
        initScreen(this);
    }

    /**
     * "package" cannot name a resource (aapt refuses Java keywords): it is the app's own package.
     */
    public String getValue(String key, String defaultValue) {
        // getIdentifier returns 0 when the app's package has no string resource with that name.
        int id = getResources().getIdentifier(key, "string", getPackageName());
        if (id == 0) {
            return "package".equals(key) ? getPackageName() : defaultValue;
        }
        String value = getString(id);
        // A resource that exists but is empty also yields the default, so callers cannot tell it
        // apart from a missing one.
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    public String getValue(String key) {
        return getValue(key, "");
    }

    public int getIntValue(String key) {
        String value = getValue(key);
        // An empty value means the setting is missing and gives 0. Otherwise spaces are trimmed
        // before parsing, so " 30 " gives 30, and a non-numeric value throws
        // NumberFormatException.
        return value.isEmpty() ? 0 : Integer.parseInt(value.trim());
    }

    public long getLongValue(String key) {
        String value = getValue(key);
        return value.isEmpty() ? 0 : Long.parseLong(value.trim());
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Built on the application context, so the queue keeps no activity alive.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // A null or empty tag falls back to TAG, so cancelPendingRequests(App.TAG) cancels every
        // request queued without a tag.
        request.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(request);
    }

    public void cancelPendingRequests(Object tag) {
        // If nothing was ever queued, the queue was never created and there is nothing to cancel.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    public void initScreen(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Constant.SCREEN_WIDTH = metrics.widthPixels;
        Constant.SCREEN_HEIGHT = metrics.heightPixels;
        Constant.IS_TABLET = Utils.isTablet(context);
        Constant.IS_TABLET_XLARGE = Constant.IS_TABLET && !Utils.isLarge(context);
    }
}
