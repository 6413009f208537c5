package com.zenlano.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.net.BindException;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.backend.BackendServer;

/** Test helper: the backend stand-in on its port, and waiting for answers delivered on the main looper. */
public final class TestSupport {

    private TestSupport() {
    }

    public static void startBackend() {
        try {
            BackendServer.start(BackendServer.DEFAULT_PORT);
        } catch (BindException e) {
            // already served by the copy another Robolectric sandbox started
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper (its clock included) until the condition holds; false after 10 s. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The first view in the tree whose text is exactly this one, else null. */
    public static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether the activity's window shows this string. */
    public static boolean shown(Activity activity, int message) {
        return withText(activity.getWindow().getDecorView(), activity.getString(message)) != null;
    }

    /** The next activity of that class started (all activities' starts are recorded together), else null. */
    public static Intent started(Activity activity, Class<?> type) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && !intent.getComponent().getClassName().equals(type.getName()));
        return intent;
    }

    /** Every view of that type in the tree, in order. */
    public static void collect(View view, Class<?> type, List<View> out) {
        if (type.isInstance(view)) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }
}
