package com.zenlano.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlano.lib.activities.HomeActivity;
import com.zenlano.lib.activities.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start (README): the backend stand-in, then the app from LauncherActivity under Robolectric, followed
 * to the screen it reaches, whose menu entries and first section's titles are printed. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        if (!"off".equals(System.getProperty("backend"))) {
            TestSupport.startBackend();
        }
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // A one-element array lets the lambda, which can capture only effectively final locals,
        // keep the intent that ended the wait.
        Intent[] next = new Intent[1];
        // The wait's result is ignored. If 10 s pass with no start and no finish, next[0] stays
        // null and the branch below reports the launcher screen.
        TestSupport.waitFor(() -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null || launcher.isFinishing());
        if (next[0] == null || !HomeActivity.class.getName().equals(next[0].getComponent().getClassName())) {
            System.out.println("Launch ended on the launcher screen: " + texts(launcher.getWindow().getDecorView()));
            return;
        }
        Activity home = Robolectric.buildActivity(HomeActivity.class, next[0]).setup().get();
        ListView menu = home.findViewById(R.id.menu_list);
        List<String> entries = new ArrayList<>();
        // Each row is built fresh from the adapter with no view to reuse, so even rows the
        // ListView has not laid out are read.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            entries.addAll(texts(menu.getAdapter().getView(i, null, menu)));
        }
        System.out.println("Home menu: " + entries);
        // Moves the looper clock forward 1 s so that delayed posts, such as the pager's first
        // page, run before the search.
        shadowOf(home.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> titles = new ArrayList<>();
        TestSupport.waitFor(() -> {
            RecyclerView list = TestSupport.find(home.findViewById(R.id.home_pager), RecyclerView.class);
            titles.clear();
            if (list != null) {
                // RecyclerView adds its rows only during layout, so it is measured 1080 px wide
                // and up to 20000 px tall and then laid out. Without this it has no children to
                // read.
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
                list.layout(0, 0, 1080, list.getMeasuredHeight());
                titles.addAll(texts(list));
            }
            return !titles.isEmpty();
        });
        System.out.println("First section: " + (titles.isEmpty() ? texts(home.getWindow().getDecorView()) : titles));
    }

    /**
     * Walks the tree depth-first in child order. A view that is not VISIBLE cuts off its whole
     * subtree and empty texts are skipped: a visible layout holding TextView "A" and GONE TextView
     * "B" gives [A].
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
