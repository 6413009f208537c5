/*
 * Shows a login form with email and password fields, and sends the credentials through
 * UserManager.doConnection once both pass local checks. The connect button also shows progress: it
 * is set to 50 while the request runs, to 100 on success before the screen closes, and to -1 on
 * failure before going back to 0. The lost-password and sign-up links open in a tab through
 * ChromeCustomTabs, and the sign-up address comes from App configuration. The screen is opened for
 * a result with REQUEST_CODE and is reported to Xiti on every resume.
 */
package com.zenlano.lib.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.batch.android.Batch;
import com.google.android.material.snackbar.Snackbar;
import com.zenlano.lib.App;
import com.zenlano.lib.R;
import com.zenlano.lib.managers.UserManager;
import com.zenlano.lib.tools.ChromeCustomTabs;
import com.zenlano.lib.tools.UITools;
import com.zenlano.lib.tools.Utils;
import com.zenlano.lib.tools.Xiti;
import com.zenlano.lib.views.CircularProgressButton;

import io.github.inflationx.calligraphy3.TypefaceUtils;

public class ConnectionActivity extends BaseActivity {
    public static final String TAG = ConnectionActivity.class.getSimpleName();
    /**
     * Request code that displayConnectionActivity passes to startActivityForResult, so the
     * caller's onActivityResult can tell this screen's result apart by this value.
     */
    public static final int REQUEST_CODE = 100;
    private EditText mEmailView;
    private EditText mPasswordView;
    private CircularProgressButton mConnectView;

    public static void displayConnectionActivity(Activity activity) {
        Intent intent = new Intent(activity, ConnectionActivity.class);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stops before any layout work if the activity is already finishing after super.onCreate,
        // so none of the views below are looked up.
        if (isFinishing()) {
            return;
        }

        Utils.lockScreen(this);

        setContentView(R.layout.activity_connection);

        setToolBar(R.string.connection);

        // Each of these four labels is a format string whose placeholder is filled with the app
        // name.
        TextView viewNoAccount = (TextView) findViewById(R.id.connection_no_account);
        viewNoAccount.setText(String.format(getString(R.string.connect_no_account), getString(R.string.app_name)));
        TextView viewNoAccountRdv = (TextView) findViewById(R.id.connection_no_account_rdv);
        viewNoAccountRdv.setText(String.format(getString(R.string.connect_no_account_rdv), getString(R.string.app_name)));
        TextView viewYourAccount = (TextView) findViewById(R.id.connection_your_account);
        viewYourAccount.setText(String.format(getString(R.string.connect_your_account), getString(R.string.app_name)));
        TextView viewText = (TextView) findViewById(R.id.connection_text);
        viewText.setText(String.format(getString(R.string.connect_with_your_account), getString(R.string.app_name)));

        mEmailView = (EditText) findViewById(R.id.connection_mail);
        mEmailView.setTypeface(TypefaceUtils.load(getAssets(), "fonts/Proximanova-regular.ttf"));

        mPasswordView = (EditText) findViewById(R.id.connection_password);
        mPasswordView.setTypeface(TypefaceUtils.load(getAssets(), "fonts/Proximanova-regular.ttf"));

        TextView viewLostPasswordRdv = (TextView) findViewById(R.id.connection_password_lost_rdv);
        String textLostPassword = getString(R.string.connect_lost_password_rdv);
        SpannableString content = new SpannableString(textLostPassword);
        // Underlines the whole text, from index 0 to its length, so the lost-password label reads
        // as a link.
        content.setSpan(new UnderlineSpan(), 0, textLostPassword.length(), 0);
        viewLostPasswordRdv.setText(content);
        viewLostPasswordRdv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChromeCustomTabs.launchStandardTab(ConnectionActivity.this, "https://community.example");
            }
        });

        mConnectView = (CircularProgressButton) findViewById(R.id.connection_connect);
        mConnectView.setTypeface(TypefaceUtils.load(getAssets(), "fonts/Proximanova-regular.ttf"));
        mConnectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order on trimmed input. An invalid email stops here with a
                // snackbar on the email field, and the password is checked for blankness only once
                // the email is valid. Nothing is sent until both checks pass.
                if (!Utils.isEmailValid(mEmailView.getText().toString().trim())) {
                    Snackbar.make(mEmailView, R.string.email_nok, Snackbar.LENGTH_LONG).show();
                } else if (Utils.isBlank(mPasswordView.getText().toString().trim())) {
                    Snackbar.make(mPasswordView, R.string.password_nok, Snackbar.LENGTH_LONG).show();
                } else {
                    UITools.closeKeyboard(ConnectionActivity.this, mPasswordView);

                    // Puts the button into its in-progress state before the request; the listener
                    // below moves it on to 100 or -1.
                    mConnectView.setProgress(50);
                    UserManager.getInstance().doConnection(ConnectionActivity.this, mEmailView.getText().toString().trim(), mPasswordView.getText().toString().trim(), new UserManager.ConnectionListener() {
                        @Override
                        public void onConnectSuccess() {
                            // Tags the Batch user with the id of the user now held by UserManager,
                            // which this code expects doConnection to have set before it calls
                            // onConnectSuccess.
                            Batch.User.getEditor()
                                    .setIdentifier(UserManager.getInstance().mUser.mUserId)
                                    .save();

                            mConnectView.setProgress(100);
                            // Leaves the success state visible for one second before closing the
                            // screen.
                            mConnectView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 1000L);
                        }

                        @Override
                        public void onConnectError() {
                            // Shows the error state for two seconds, then resets the button to 0
                            // so the user can try again; the snackbar below appears at once.
                            mConnectView.setProgress(-1);
                            mConnectView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mConnectView.setProgress(0);
                                }
                            }, 2000L);

                            Snackbar.make(mConnectView, R.string.error_connection, Snackbar.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });

        findViewById(R.id.connection_inscription).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sign-up address is read from App configuration under url_inscription, with a
                // default passed as the second argument.
                ChromeCustomTabs.launchStandardTab(ConnectionActivity.this, App.getInstance().getValue("url_inscription", "https://community.example"));
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Hides the keyboard whenever the screen is paused, including when a link tab opens over
        // it.
        UITools.closeKeyboard(ConnectionActivity.this, mEmailView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen to Xiti on each resume, so coming back from a link tab counts again.
        Xiti.getInstance(ConnectionActivity.this).sendScreenOther("connexion");
    }
}
