package com.zenlano.lib.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zenlano.lib.R;
import com.zenlano.lib.tools.Utils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Base of every screen: Calligraphy fonts, the toolbar with its up arrow, and the deep link
 * (scheme) handed over in the extras by SchemeActivity, a push or the widget.
 */
public class BaseActivity extends AppCompatActivity {
    public static String TAG = "BaseActivity";
    private static final String WIDGET_PREFIX = "appwidget_";

    public static FirebaseRemoteConfig mRemoteConfig;
    public static Utils.LinkListener mLinkListener;
    public Bundle mSchemeBundle;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored after the process was killed: the loaded configuration is gone, so start over.
        if (savedInstanceState != null && BaseHomeActivity.mMenuIndex == null && !(this instanceof LauncherActivity)) {
            startActivity(new Intent(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        }
    }

    protected void setToolBar(int titleRes) {
        setToolBar(getString(titleRes));
    }

    protected void setToolBar(String title) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the deep link held in mSchemeBundle ("scheme"), once: it is removed after use.
     */
    protected void checkScheme(boolean fromNewIntent) {
        if (mSchemeBundle == null || mSchemeBundle.getString("scheme") == null) {
            return;
        }
        String scheme = mSchemeBundle.getString("scheme");
        if (scheme.startsWith(WIDGET_PREFIX)) {
            scheme = scheme.substring(WIDGET_PREFIX.length());
        }
        Log.i(TAG, "checkScheme fromNewIntent: " + fromNewIntent + " scheme: " + scheme + " pushId: " + mSchemeBundle.getString("pushId")
                + " appforeground: " + mSchemeBundle.getBoolean("appforeground_"));
        mSchemeBundle.remove("scheme");
        getIntent().removeExtra("scheme");
        Utils.manageUrlScheme(this, scheme, mLinkListener, mSchemeBundle.getBoolean("fromPush"));
    }
}
