/*
 * Tests login and logout through the real screens against the local backend: the launcher opens
 * HomeActivity, its connection menu item opens ConnectionActivity, and connect() fills the form
 * and clicks the progress button. A successful login must leave three traces that are checked
 * together: the UserManager singleton's user, a file named by UserManager.FILE_USER in the app's
 * files dir, and an identifier in the "batch_stub" shared preferences. Resetting the singleton
 * between launches shows the stored file is read back; logout and refused logins must remove, or
 * never create, all three.
 */
package com.zenlano.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenlano.lib.R;
import com.zenlano.lib.TestSupport;
import com.zenlano.lib.managers.UserManager;
import com.zenlano.lib.views.CircularProgressButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ConnectionJobTest {

    @Before
    public void setUp() {
        TestSupport.startBackend();
        // Drops the singleton's in-memory state so each test starts logged out.
        UserManager.getInstance().onDestroy();
    }

    @Test
    public void loginIsKeptAcrossStartsUntilLogout() {
        HomeActivity home = launchHome();
        ConnectionActivity connection = openConnection(home);
        CircularProgressButton button = connect(connection, "claire.dumas@example.org", "valbrune2024");
        assertTrue(TestSupport.waitFor(() -> UserManager.getInstance().isLogged()));
        // Progress 100 is the button's finished state; refusedLogins checks -1 for failure and 0
        // once it resets.
        assertEquals(100, button.getProgress());
        // The identifier read back by batchIdentifier from the preferences.
        assertEquals("u1001", batchIdentifier(connection));
        assertTrue(new File(connection.getFilesDir(), UserManager.FILE_USER).isFile());
        // The screen closes itself after a delay, so one second of main-looper time is run first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(connection.isFinishing());

        // next start: the launcher reads the stored user back
        UserManager.getInstance().onDestroy();
        // A fresh launcher run; with the singleton emptied just before, the name can only come
        // from the stored file.
        home = launchHome();
        assertEquals("Claire Dumas", UserManager.getInstance().mUser.mName);

        // logout asks first: cancel keeps the user, OK clears user, file and Batch identifier
        shadowOf(home).clickMenuItem(R.id.action_connection);
        confirm(home, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(UserManager.getInstance().isLogged());
        shadowOf(home).clickMenuItem(R.id.action_connection);
        confirm(home, AlertDialog.BUTTON_POSITIVE);
        assertFalse(UserManager.getInstance().isLogged());
        assertFalse(new File(home.getFilesDir(), UserManager.FILE_USER).exists());
        assertNull(batchIdentifier(home));
    }

    @Test
    public void refusedLogins() {
        ConnectionActivity connection = openConnection(launchHome());

        // An address with nothing after the @ is rejected as a bad email.
        connect(connection, "claire.dumas@", "valbrune2024");
        assertTrue(TestSupport.waitFor(() -> TestSupport.shown(connection, R.string.email_nok)));
        // A password of only spaces is rejected as a bad password.
        connect(connection, "claire.dumas@example.org", "   ");
        assertTrue(TestSupport.waitFor(() -> TestSupport.shown(connection, R.string.password_nok)));

        CircularProgressButton button = connect(connection, "claire.dumas@example.org", "valbrune2023");
        assertTrue(TestSupport.waitFor(() -> TestSupport.shown(connection, R.string.error_connection)));
        // -1 is the button's error state; two seconds later it falls back to 0, ready for another
        // try.
        assertEquals(-1, button.getProgress());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, button.getProgress());
        assertFalse(UserManager.getInstance().isLogged());
        assertFalse(new File(connection.getFilesDir(), UserManager.FILE_USER).exists());
        assertNull(batchIdentifier(connection));
        // A failed login leaves the screen open for a retry.
        assertFalse(connection.isFinishing());
    }

    private static HomeActivity launchHome() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // Polls until the launcher has started HomeActivity, keeping that intent in the
        // one-element array for use outside the lambda.
        assertTrue(TestSupport.waitFor(() -> (next[0] = TestSupport.started(launcher, HomeActivity.class)) != null));
        return Robolectric.buildActivity(HomeActivity.class, next[0]).setup().get();
    }

    /** Not logged in, the home menu's connection item opens the login screen. */
    private static ConnectionActivity openConnection(HomeActivity home) {
        shadowOf(home).clickMenuItem(R.id.action_connection);
        // Builds the real ConnectionActivity from the intent the home screen started.
        return Robolectric.buildActivity(ConnectionActivity.class, TestSupport.started(home, ConnectionActivity.class)).setup().get();
    }

    private static CircularProgressButton connect(ConnectionActivity connection, String email, String password) {
        ((EditText) connection.findViewById(R.id.connection_mail)).setText(email);
        ((EditText) connection.findViewById(R.id.connection_password)).setText(password);
        // Returned so callers can read its progress value after the click.
        CircularProgressButton button = connection.findViewById(R.id.connection_connect);
        button.performClick();
        return button;
    }

    private static void confirm(Activity activity, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirms the latest dialog is the remove-user prompt before clicking the chosen button;
        // idling afterwards lets the click's work run on the main looper.
        assertTrue(TestSupport.withText(dialog.getWindow().getDecorView(), activity.getString(R.string.remove_user)) != null);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String batchIdentifier(Context context) {
        // Null when no identifier is stored, which the logout and refused-login checks expect.
        return context.getSharedPreferences("batch_stub", Context.MODE_PRIVATE).getString("identifier", null);
    }
}
