/*
 * Cases for the home-screen widget that pages through the "une" articles. Each placement, arrow
 * tap or update broadcast makes the provider ask for AppWidget.UpdateService, which the test then
 * runs itself, and the drawn views are read back through ShadowAppWidgetManager. UpdateService
 * keeps its list, index, views, pending widget ids, handler and running flags in static fields
 * that outlive a case, so setUp resets them by reflection and sets ActivityLifecycle's mCreated to
 * 0. setUp then places one widget and waits until it shows the first article with its loaded
 * image. A redraw goes tap, then runUpdateService, then a wait on shows, and positions are stored
 * per widget id in AppWidgetPrefs.
 */
package com.zenlano.lib.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.yahoo.mobile.client.share.search.ui.activity.SearchActivity;
import com.zenlano.lib.ActivityLifecycle;
import com.zenlano.lib.R;
import com.zenlano.lib.TestSupport;
import com.zenlano.lib.activities.HomeActivity;
import com.zenlano.lib.activities.LauncherActivity;
import com.zenlano.lib.activities.OneArticleActivity;
import com.zenlano.lib.objects.Article;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AppWidgetJobTest {

    private static final String FIRST = "Valbrune : le centre-ville deviendra piéton dès l'été";
    private static final String SECOND = "Canicule : la préfecture de la Vésière déclenche le plan d'alerte";

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager widgets;
    private int id;

    @Before
    public void setUp() {
        TestSupport.startBackend();
        // mCreated 0 makes the app count as not running, so a title tap goes through the launcher.
        ReflectionHelpers.setField(ActivityLifecycle.get(), "mCreated", 0);
        // UpdateService's statics would keep the previous test's list, index and queue
        for (String name : new String[]{"articles", "mMenuIndex", "sRemoteViews"}) {
            ReflectionHelpers.setStaticField(AppWidget.UpdateService.class, name, null);
        }
        ReflectionHelpers.setStaticField(AppWidget.UpdateService.class, "sAppWidgetIds", new LinkedList<Integer>());
        ReflectionHelpers.setStaticField(AppWidget.UpdateService.class, "sThreadRunning", false);
        ReflectionHelpers.setStaticField(AppWidget.UpdateService.class, "sUpdateInProgress", false);
        // A handler on the main looper, so posted redraws run when the test idles it.
        ReflectionHelpers.setStaticField(AppWidget.UpdateService.class, "mHandler", new Handler(Looper.getMainLooper()));
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // placed on the home screen: the provider's onUpdate asks for its service
        id = widgets.createWidget(AppWidget.class, R.layout.appwidget);
        runUpdateService();
        assertTrue(TestSupport.waitFor(() -> shows(FIRST)));
    }

    /** The system starts the service the provider asked for. */
    private void runUpdateService() {
        Intent start = shadowOf(app).getNextStartedService();
        // Checks that the started service is UpdateService before building it with flags 0 and
        // start id 1.
        assertEquals(AppWidget.UpdateService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(AppWidget.UpdateService.class, start).create().startCommand(0, 1);
    }

    private View view(int viewId) {
        // The views are looked up on each call because every redraw replaces them.
        return widgets.getViewFor(id).findViewById(viewId);
    }

    /**
     * The title, then the lead image Glide loads for it. (An image still loading when the next article is
     * drawn would bring the previous views back.)
     */
    private boolean shows(String title) {
        Drawable image = ((ImageView) view(R.id.appwidget_image)).getDrawable();
        // The image must be a bitmap not made from img_default, so a placeholder does not count as
        // loaded.
        return text().equals(title) && image instanceof BitmapDrawable && shadowOf(image).getCreatedFromResId() != R.drawable.img_default;
    }

    private String text() {
        return ((TextView) view(R.id.appwidget_text)).getText().toString();
    }

    /** A tap on the widget: its PendingIntent's broadcast reaches the provider. */
    private void tap(int viewId) {
        view(viewId).performClick();
        // The click's PendingIntent broadcast is delivered to the provider when the main looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void arrow(int viewId, String expected) {
        tap(viewId);
        runUpdateService();
        assertTrue(TestSupport.waitFor(() -> shows(expected)));
    }

    @Test
    public void widgetPagesTheUneAndOpensTheArticle() {
        // On the first article the left arrow is hidden and the right one shown.
        assertEquals(View.INVISIBLE, view(R.id.appwidget_arrow_left).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.appwidget_arrow_right).getVisibility());
        arrow(R.id.appwidget_right, SECOND);
        assertEquals(View.VISIBLE, view(R.id.appwidget_arrow_left).getVisibility());
        arrow(R.id.appwidget_left, FIRST);

        tap(R.id.appwidget_search);
        // The search button opens the search activity directly.
        assertEquals(SearchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // the title opens the app (not running: the launcher), whose Home follows the widget's scheme
        tap(R.id.appwidget_text);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), open.getComponent().getClassName());
        // The scheme carries the widget's own prefix and the content id 1001 of the article shown.
        assertEquals("appwidget_gamcm://goto:content:id:1001", open.getStringExtra("scheme"));
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, open).setup().get();
        AtomicReference<Intent> home = new AtomicReference<>();
        // getAndSet returns the previous value, so an intent found on one poll makes the condition
        // true on the next, and once set it is not overwritten by a later null.
        assertTrue(TestSupport.waitFor(() -> home.get() != null || home.getAndSet(shadowOf(launcher).getNextStartedActivity()) != null));
        assertEquals(HomeActivity.class.getName(), home.get().getComponent().getClassName());
        Activity homeActivity = Robolectric.buildActivity(HomeActivity.class, home.get()).setup().get();
        AtomicReference<Intent> article = new AtomicReference<>();
        // The same two-poll capture, which also requires the intent found to be for
        // OneArticleActivity.
        assertTrue(TestSupport.waitFor(() -> (article.get() != null || article.getAndSet(shadowOf(homeActivity).getNextStartedActivity()) != null)
                && article.get().getComponent().getClassName().equals(OneArticleActivity.class.getName())));
        // The article parcel passed as article_id carries the id from the widget's scheme.
        assertEquals("1001", ((Article) article.get().getParcelableExtra("article_id")).mId);
    }

    @Test
    public void arrowsStopAtTheEndsOfTheList() {
        int clicks = 0;
        // Taps right until the right arrow is hidden, each time waiting until the text has changed
        // and its image has loaded.
        while (view(R.id.appwidget_arrow_right).getVisibility() == View.VISIBLE) {
            String before = text();
            tap(R.id.appwidget_right);
            runUpdateService();
            assertTrue(TestSupport.waitFor(() -> !text().equals(before) && shows(text())));
            clicks++;
        }
        // the une feed holds 7 articles
        assertEquals(6, clicks);
        // Starting at index 0, 6 taps reach index 6, the last of the 7 articles, and that position
        // is saved for this widget.
        assertEquals(6, AppWidgetPrefs.loadPosition(app, id));
        // the hidden arrow's last intent: nothing is redrawn
        tap(R.id.appwidget_right);
        // A tap on the hidden arrow starts no service and leaves the position at 6.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(6, AppWidgetPrefs.loadPosition(app, id));
    }

    @Test
    public void offlineUpdateFallsBackToTheCachedList() {
        arrow(R.id.appwidget_right, SECOND);
        // The backend is stopped only inside the try, and the finally block starts it again for
        // later cases.
        BackendServer.stop();
        try {
            // a full update goes back to the first article, read from the cache when the backend fails
            app.sendBroadcast(new Intent(AppWidget.ACTION_UPDATE).setClass(app, AppWidget.class));
            shadowOf(Looper.getMainLooper()).idle();
            runUpdateService();
            // Only the text is checked here.
            assertTrue(TestSupport.waitFor(() -> text().equals(FIRST)));
        } finally {
            TestSupport.startBackend();
        }
    }

    @Test
    public void foregroundNotificationHasItsIcon() {
        // started with startForegroundService: the system takes its notification only with a small icon
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(AppWidget.APP_WIDGET_NOTIFICATION_ID);
        // getSmallIcon returns null when no small icon was set.
        assertNotNull(notification.getSmallIcon());
    }

    @Test
    public void widgetBeyondAShorterListShowsItsLast() {
        arrow(R.id.appwidget_right, SECOND);
        // a second widget placed while the une holds two articles: the shared list shrinks
        TestSupport.serve(Map.of("feeds/une.json", "[\"1001\", \"1002\"]"));
        int other = widgets.createWidget(AppWidget.class, R.layout.appwidget);
        runUpdateService();
        // The new widget shows the first article of the shorter list.
        assertTrue(TestSupport.waitFor(() -> shows(other, FIRST)));
        // the first widget's right arrow, drawn for the longer list: it stays on the last article
        tap(R.id.appwidget_right);
        runUpdateService();
        // Index 1 is the last article of a two-article list, so the right arrow hides and the text
        // stays on SECOND.
        assertTrue(TestSupport.waitFor(() -> view(R.id.appwidget_arrow_right).getVisibility() == View.INVISIBLE && shows(SECOND)));
    }

    @Test
    public void widgetsRedrawnTogetherKeepTheirOwnArticles() throws InterruptedException {
        arrow(R.id.appwidget_right, SECOND);
        int other = widgets.createWidget(AppWidget.class, R.layout.appwidget);
        runUpdateService();
        assertTrue(TestSupport.waitFor(() -> shows(other, FIRST)));
        // every widget redrawn: both are built before either image loads
        app.sendBroadcast(new Intent(AppWidget.ACTION_REFRESH).setClass(app, AppWidget.class));
        shadowOf(Looper.getMainLooper()).idle();
        runUpdateService();
        // Waits up to 10 s of wall-clock time, polling every 10 ms, for the service's worker flag
        // to drop before checking both widgets.
        long end = System.currentTimeMillis() + 10000;
        while (ReflectionHelpers.<Boolean>getStaticField(AppWidget.UpdateService.class, "sThreadRunning") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Each widget must keep its own article and image after a joint redraw.
        assertTrue(TestSupport.waitFor(() -> shows(SECOND) && shows(other, FIRST)));
    }

    /** Widget widgetId shows this title and the lead image loaded for it. */
    private boolean shows(int widgetId, String title) {
        // Same check as shows(String), for any widget id.
        View widget = widgets.getViewFor(widgetId);
        Drawable image = ((ImageView) widget.findViewById(R.id.appwidget_image)).getDrawable();
        return ((TextView) widget.findViewById(R.id.appwidget_text)).getText().toString().equals(title)
                && image instanceof BitmapDrawable && shadowOf(image).getCreatedFromResId() != R.drawable.img_default;
    }
}
