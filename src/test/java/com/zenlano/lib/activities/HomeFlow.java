package com.zenlano.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlano.lib.R;
import com.zenlano.lib.TestSupport;
import com.zenlano.lib.fragments.BaseArticleFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Test helper for the bookmark, read, settings, magazine and toaster jobs: the app's own way to home and on. */
public final class HomeFlow {

    private static final List<ActivityController<HomeActivity>> sHomes = new ArrayList<>();

    private HomeFlow() {
    }

    public static ActivityController<HomeActivity> launchHome() {
        return launchHome(null);
    }

    /** LauncherActivity, on this intent, run to the HomeActivity it starts, which is then created and shown. */
    public static ActivityController<HomeActivity> launchHome(Intent start) {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, start).setup().get();
        Intent[] next = new Intent[1];
        assertTrue(TestSupport.waitFor(() -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null));
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, next[0]).setup();
        sHomes.add(home);
        return home;
    }

    /** Closes the homes this test left open, as leaving the app does; those of earlier tests went with their application. */
    public static void closeHomes() {
        for (ActivityController<HomeActivity> home : sHomes) {
            if (!home.get().isDestroyed() && home.get().getApplication() == RuntimeEnvironment.getApplication()) {
                home.pause().stop().destroy();
            }
        }
        sHomes.clear();
    }

    /** The first section's list once its rows are shown (frames are drawn as the clock moves on). */
    public static RecyclerView feed(Activity home) {
        RecyclerView[] list = new RecyclerView[1];
        assertTrue(TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return (list[0] = TestSupport.find(home.findViewById(R.id.home_pager), RecyclerView.class)) != null && list[0].getChildCount() > 2;
        }));
        return list[0];
    }

    /** The touch area of the feed card titled title. */
    public static View card(RecyclerView feed, String title) {
        View text = TestSupport.withText(feed, title);
        assertNotNull(title, text);
        View card = (View) text.getParent();
        while (card.findViewById(R.id.item_touch) == null) {
            card = (View) card.getParent();
        }
        return card.findViewById(R.id.item_touch);
    }

    /** The activity that from started last, created and shown. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The view viewId of the article page showing article id. */
    public static View articleView(Activity article, String id, int viewId) {
        View[] found = new View[1];
        assertTrue(TestSupport.waitFor(() -> {
            for (Fragment fragment : article.getFragmentManager().getFragments()) {
                if (fragment instanceof BaseArticleFragment && ((BaseArticleFragment) fragment).mArticle != null
                        && id.equals(((BaseArticleFragment) fragment).mArticle.mId) && fragment.getView() != null) {
                    found[0] = fragment.getView().findViewById(viewId);
                }
            }
            return found[0] != null;
        }));
        return found[0];
    }

    /** A file of the app's files dir, "" when absent. */
    public static String file(String name) {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    public static void write(String name, String text) {
        try {
            Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
