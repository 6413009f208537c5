/*
 * Robolectric tests that run an incoming push through the app's receive-and-display pipeline and
 * check the notification it produces. The broadcast goes to PushReceiver, which must queue
 * PushService work on JobScheduler; the test then runs that work itself on a worker thread and
 * reads the notification from the shadowed NotificationManager. The package-visible static helpers
 * are meant to be called in order: reset state, build the intent, receive it, then run the work.
 * State that outlives a test is put back before each one: the activity counter in
 * ActivityLifecycle, JobIntentService's static enqueuer map and the Batch notification type. One
 * test follows the content intent through the launcher, home and article screens; the other checks
 * the plain defaults and a silenced push.
 */
package com.zenlano.lib.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import com.batch.android.Batch;
import com.batch.android.PushNotificationType;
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
import org.robolectric.util.ReflectionHelpers;

import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    /**
     * The Robolectric application, so every system service fetched from it is the shadowed one the
     * helpers share.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private NotificationManager manager;

    @Before
    public void setUp() {
        // Static state is cleared before the manager is fetched, so nothing from an earlier test's
        // scheduler or settings carries over.
        reset();
        manager = context.getSystemService(NotificationManager.class);
    }

    /** No activity alive, notifications on; JobIntentService's static enqueuer from the previous test dropped. */
    static void reset() {
        TestSupport.startBackend();
        // A zero counter makes the app look as if no activity is alive, which sends the
        // notification's content intent to the launcher; the second test sets it to 1 to get the
        // running-app path.
        ReflectionHelpers.setField(ActivityLifecycle.get(), "mCreated", 0);
        // JobIntentService keeps the previous test's JobScheduler in a static map
        ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
        // Display is switched back on here because the second test sets NONE, which would
        // otherwise silence every later push.
        Batch.Push.setNotificationsType(EnumSet.of(PushNotificationType.ALERT));
    }

    /** A Batch push as the SDK's receiver gets it (see BatchPushPayload). */
    static Intent push(String deeplink, boolean withExtras) {
        // The payload rides in the "com.batch" extra as JSON; for example push("", false) gives
        // {"id":"p1","deeplink":""}, and big_picture is added only when withExtras is true.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("com.batch", "{\"id\":\"p1\",\"deeplink\":\"" + deeplink + "\""
                + (withExtras ? ",\"big_picture\":\"http://localhost:8321/img/push_bleu.png\"}" : "}"));
        intent.putExtra("msg", "Le centre-ville deviendra piéton");
        // Without extras only msg is present, which is what the default title, no actions and
        // big-text checks rely on.
        if (withExtras) {
            intent.putExtra("title", "Alerte");
            intent.putExtra("url", "http://localhost:8321/actualite/1001.html");
            intent.putExtra("categorie", "Actualité");
            intent.putExtra("url_visuel", "http://localhost:8321/img/push_rouge.png");
            intent.putExtra("has_share", "true");
            intent.putExtra("has_bookmarks", "true");
            intent.putExtra("has_delay", "true");
        }
        return intent;
    }

    /** The push reaches PushReceiver, which queues PushService's work (JOB_ID) on JobScheduler. */
    static void receive(Context context, Intent push) {
        // Clearing pending jobs first means the lookup below can only find the job this broadcast
        // queued.
        context.getSystemService(JobScheduler.class).cancelAll();
        // A copy aimed explicitly at PushReceiver is sent, so the caller's intent stays unchanged
        // and can be passed to runWork afterwards.
        context.sendBroadcast(new Intent(push).setComponent(new ComponentName(context, PushReceiver.class)));
        // The receiver runs only when the main looper is idled, so this must come before the
        // pending-job lookup.
        shadowOf(Looper.getMainLooper()).idle();
        // getPendingJob returns null when nothing was queued, so the next line then fails instead
        // of passing silently.
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(PushService.JOB_ID);
        assertEquals(PushService.class.getName(), job.getService().getClassName());
    }

    /** Runs the queued work as the job does: onHandleWork on a worker thread. */
    static void runWork(Intent work) {
        // The service is created directly rather than started by JobScheduler, and the original
        // push intent is handed to onHandleWork as the queued work.
        PushService service = Robolectric.buildService(PushService.class).create().get();
        // onHandleWork runs off the main thread as JobIntentService would run it, so work that
        // must not block the main thread runs as in the app.
        Thread worker = new Thread(() -> service.onHandleWork(work));
        worker.start();
        // The test fails if waitFor gives up before the worker thread has ended.
        assertTrue(TestSupport.waitFor(() -> !worker.isAlive()));
    }

    /**
     * Clears existing notifications, receives and handles the push, then asserts exactly one
     * notification exists and returns it.
     */
    static Notification showPush(Context context, Intent push) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.cancelAll();
        receive(context, push);
        runWork(push);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void pushBecomesNotificationThatOpensItsArticle() {
        Notification n = showPush(context, push("gamcm://goto:content:x:1001", true));

        assertEquals(context.getString(R.string.channel_id), n.getChannelId());
        assertEquals("Alerte", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Le centre-ville deviendra piéton", n.extras.getString(Notification.EXTRA_TEXT));
        // The category extra "Actualité" comes back upper-cased as "ACTUALITÉ" in the summary
        // text.
        assertEquals("ACTUALITÉ", n.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
        // Both a big picture and a large icon are expected when the push carries its two image
        // URLs.
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertNotNull(n.getLargeIcon());
        // One action for each of the three has_* flags, in share, bookmark, delay order, each
        // pointing at its own listener component.
        assertEquals(3, n.actions.length);
        assertEquals(context.getString(R.string.share), n.actions[0].title);
        assertEquals(PushShareListener.class.getName(), shadowOf(n.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(PushBookmarkListener.class.getName(), shadowOf(n.actions[1].actionIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(PushDelayedListener.class.getName(), shadowOf(n.actions[2].actionIntent).getSavedIntent().getComponent().getClassName());

        // Opening it (no activity alive): the launcher, which hands the deeplink to Home, which opens the article.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LauncherActivity.class.getName(), open.getComponent().getClassName());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, open).setup().get();
        AtomicReference<Intent> home = new AtomicReference<>();
        // Once home holds a non-null intent the || short-circuits, so the first activity the
        // launcher starts is kept and never replaced by a later poll.
        assertTrue(TestSupport.waitFor(() -> home.get() != null || (home.getAndSet(shadowOf(launcher).getNextStartedActivity()) != null)));
        assertEquals(HomeActivity.class.getName(), home.get().getComponent().getClassName());
        assertEquals("gamcm://goto:content:x:1001", home.get().getStringExtra("scheme"));
        Activity homeActivity = Robolectric.buildActivity(HomeActivity.class, home.get()).setup().get();
        AtomicReference<Intent> article = new AtomicReference<>();
        // The first started intent is kept, so this passes only if that first intent is for
        // OneArticleActivity; a different first activity makes the wait fail.
        assertTrue(TestSupport.waitFor(() -> (article.get() != null || article.getAndSet(shadowOf(homeActivity).getNextStartedActivity()) != null)
                && article.get().getComponent().getClassName().equals(OneArticleActivity.class.getName())));
        // The article id is the last segment of the deeplink, "1001".
        assertEquals("1001", ((Article) article.get().getParcelableExtra("article_id")).mId);
    }

    @Test
    public void plainPushWhileAppRunsAndSilencedPush() {
        // Counter at 1 simulates a running activity, so the content intent should target
        // HomeActivity directly.
        ReflectionHelpers.setField(ActivityLifecycle.get(), "mCreated", 1);
        Notification n = showPush(context, push("", false));
        // no title: the app name; no flags: no actions; no picture: big text
        assertEquals(context.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertNull(n.actions);
        assertNull(n.getLargeIcon());
        assertEquals("Le centre-ville deviendra piéton", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        // Only the CLEAR_TOP bit is required; other flags may also be set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, open.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // An empty deeplink gives no "scheme" extra.
        assertNull(open.getStringExtra("scheme"));

        // notifications turned off in the settings: nothing is shown
        manager.cancelAll();
        // receive still asserts the job was queued, so a NONE setting must suppress the
        // notification during the work, not in the receiver.
        Batch.Push.setNotificationsType(EnumSet.of(PushNotificationType.NONE));
        Intent push = push("gamcm://goto:content:x:1001", true);
        receive(context, push);
        runWork(push);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }
}
