/*
 * Tests the three actions on a push notification: share, bookmark and later. PushJobTest.push
 * builds a push intent and showPush posts it and returns the Notification. tap sends an action's
 * PendingIntent and idles the main looper so that its receiver runs. Results are read from started
 * activities, toasts, BookmarkManager's file, the alarm manager and the job scheduler. setUp
 * resets the push state and clears the BookmarkManager singleton, so each test reads bookmarks
 * from a new instance.
 */
package com.zenlano.lib.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.zenlano.lib.R;
import com.zenlano.lib.TestSupport;
import com.zenlano.lib.managers.BookmarkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushActionsJobTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        PushJobTest.reset();
        // Nulls the static singleton, so getInstance builds a new manager for this test.
        ReflectionHelpers.setStaticField(BookmarkManager.class, "mInstance", null);
    }

    /** Taps the notification's action: its PendingIntent reaches the listener. */
    private static void tap(Notification.Action action) throws PendingIntent.CanceledException {
        action.actionIntent.send();
        // The action's broadcast is only handled once the looper runs, so checks after tap see its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean toast(int text) {
        // Compares the resource text with the text of the latest toast shown.
        return context.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOpensTheChooserAndBlankUrlFails() throws Exception {
        Notification n = PushJobTest.showPush(context, PushJobTest.push("gamcm://goto:content:x:1001", true));
        // Action 0 is share.
        tap(n.actions[0]);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the push title, a newline, then the article URL.
        assertEquals("Le centre-ville deviendra piéton\nhttp://localhost:8321/actualite/1001.html", send.getStringExtra(Intent.EXTRA_TEXT));

        // A blank "url" extra overrides the article URL.
        Intent push = PushJobTest.push("gamcm://goto:content:x:1001", true).putExtra("url", " ");
        tap(PushJobTest.showPush(context, push).actions[0]);
        // With a blank URL no chooser opens, and a failure toast is shown instead.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(toast(R.string.action_share_nok));
    }

    @Test
    public void bookmarkSavesTheArticleOnce() throws Exception {
        Notification n = PushJobTest.showPush(context, PushJobTest.push("gamcm://goto:content:x:1001", true));
        tap(n.actions[1]);
        // Saving happens off the main thread, so the test polls for the toast.
        assertTrue(TestSupport.waitFor(() -> toast(R.string.bookmark_saved_ok)));
        BookmarkManager.getInstance().mBookmarksList.clear();
        // The list is emptied and read back from the file, which proves the bookmark was saved to
        // disk.
        BookmarkManager.getInstance().readArticlesFromFile(context);
        assertEquals(1, BookmarkManager.getInstance().mBookmarksList.size());
        assertEquals("1001", BookmarkManager.getInstance().mBookmarksList.get(0).mId);

        ShadowToast.reset();
        // A second tap on the same article must not add a duplicate.
        tap(n.actions[1]);
        assertTrue(TestSupport.waitFor(() -> toast(R.string.bookmark_saved_already)));
    }

    @Test
    public void bookmarkWithoutArticleFails() throws Exception {
        // the push's own "id" comes before the deeplink's: an article the backend lacks
        Intent push = PushJobTest.push("gamcm://goto:content:x:1001", true).putExtra("id", "content:x:9999");
        tap(PushJobTest.showPush(context, push).actions[1]);
        assertTrue(TestSupport.waitFor(() -> toast(R.string.bookmark_saved_nok)));

        // a deeplink that names no article
        ShadowToast.reset();
        tap(PushJobTest.showPush(context, PushJobTest.push("gamcm://goto:bookmarks", true)).actions[1]);
        // A link with no article fails at once, without a background wait.
        assertTrue(toast(R.string.bookmark_saved_nok));
        assertTrue(BookmarkManager.getInstance().mBookmarksList.isEmpty());
    }

    @Test
    public void laterHidesThePushAndShowsItAgainFiveSecondsOn() throws Exception {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Intent push = PushJobTest.push("gamcm://goto:content:x:1001", true);
        Notification n = PushJobTest.showPush(context, push);
        // The notification id is read from the later action's saved intent; -1 means it is
        // missing.
        int id = shadowOf(n.actions[2].actionIntent).getSavedIntent().getIntExtra(PushService.NOTIFICATION_ID, -1);
        assertNotNull(shadowOf(manager).getNotification(id));
        // Cancels the jobs queued so far, so the pending-job check below only sees one scheduled
        // by the alarm.
        context.getSystemService(JobScheduler.class).cancelAll();

        tap(n.actions[2]);
        // Later removes the notification at once.
        assertNull(shadowOf(manager).getNotification(id));
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // Robolectric's clock only moves when the looper is advanced, so the trigger is exactly
        // now plus 5000 ms.
        assertEquals(SystemClock.elapsedRealtime() + 5000, alarm.triggerAtTime);

        // the alarm brings the push back to PushService, which shows it again under the same id
        alarms.fireAlarm(alarm);
        // The alarm's broadcast is delivered, and it queues PushService's job.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(context.getSystemService(JobScheduler.class).getPendingJob(PushService.JOB_ID));
        // Runs the job with the intent the alarm carried.
        PushJobTest.runWork(shadowOf(alarm.operation).getSavedIntent());
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // The push is shown again under its first id with the same title.
        assertEquals("Alerte", shadowOf(manager).getNotification(id).extras.getString(Notification.EXTRA_TITLE));
    }
}
