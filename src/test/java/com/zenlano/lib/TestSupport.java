package com.zenlano.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zenlano.lib.activities.ArticleActivity;
import com.zenlano.lib.activities.BaseActivity;
import com.zenlano.lib.activities.BaseHomeActivity;
import com.zenlano.lib.fragments.BaseListFragment;
import com.zenlano.lib.objects.Insertion;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stub.backend.BackendServer;

/** Test helper: the backend stand-in on its port, and waiting for answers delivered on the main looper. */
public final class TestSupport {

    private TestSupport() {
    }

    public static void startBackend() {
        System.clearProperty("backend.data");
        try {
            BackendServer.start(BackendServer.DEFAULT_PORT);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Until the next startBackend, the backend serves a copy of stubs/backend-data with these files (path in it, text) put in. */
    public static void serve(Map<String, String> files) {
        try {
            Path data = Paths.get("stubs/backend-data");
            Path copy = Files.createTempDirectory("backend-data");
            try (Stream<Path> paths = Files.walk(data)) {
                for (Path path : (Iterable<Path>) paths::iterator) {
                    Files.copy(path, copy.resolve(data.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            for (Map.Entry<String, String> file : files.entrySet()) {
                Files.createDirectories(copy.resolve(file.getKey()).getParent());
                Files.write(copy.resolve(file.getKey()), file.getValue().getBytes(StandardCharsets.UTF_8));
            }
            System.setProperty("backend.data", copy.toString());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Remote config on its XML defaults, and the Insertion the launch builds from it. */
    public static FirebaseRemoteConfig configDefaults() {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        Task<Void> defaults = config.setDefaultsAsync(R.xml.firebase_remote_config_defaults);
        assertTrue(waitFor(defaults::isComplete));
        BaseActivity.mRemoteConfig = config;
        BaseHomeActivity.mInsertion = new Insertion(config);
        return config;
    }

    /** ArticleActivity on the backend's article 1001, started as a feed starts it, created and shown. */
    public static ActivityController<ArticleActivity> openArticle1001() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ArticleActivity.displayArticleActivity(caller, BaseListFragment.getArticleListFromJson(
                new JSONArray().put(new JSONObject(data("articles/1001.json"))), RuntimeEnvironment.getApplication()), "1001", false, false);
        ActivityController<ArticleActivity> page = Robolectric.buildActivity(ArticleActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /** A file of stubs/backend-data. */
    public static String data(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs/backend-data", path)), StandardCharsets.UTF_8);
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

    /** The latest start of that activity class (all starts are recorded together, taken newest first; those passed over, an implicit one too, are dropped), else null. */
    public static Intent started(Activity activity, Class<?> type) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && !new ComponentName(activity, type).equals(intent.getComponent()));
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
