package com.zenlano.lib.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.zenlano.lib.ActivityLifecycle;

/**
 * Entry point for scheme URIs and push opens. It forwards the URI and push data to the home or
 * launcher activity and never stays on screen.
 */
public class SchemeActivity extends BaseActivity {
	/* LOGCAT */
	public static final String TAG = SchemeActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing()) {
			return;
		}

		// finish() only schedules the close, so the forwarding below still runs. This activity is
		// kept off the back stack.
		finish();

		/* GET ARGUMENT */
		Uri url = getIntent().getData();
		Bundle arg = new Bundle();
		if (url != null) {
			arg.putString("scheme", url.toString());
		}
		arg.putBoolean("appforeground_", ActivityLifecycle.get().isForeground());
		arg.putBoolean("fromPush", getFromPushValue(getIntent().getExtras()));
		arg.putString("pushId", getPushIdValue(getIntent().getExtras()));
		Log.d(TAG, "fromPush: " + getFromPushValue(getIntent().getExtras()) + " pushId: " + getPushIdValue(getIntent().getExtras()));

		/* LOG */
		Log.i(TAG, "------------- APP EXIST: " + ActivityLifecycle.get().isAppExist() + " mMenuIndex: " + BaseHomeActivity.mMenuIndex);

		/* START FIRST ACTIVITY */
		Intent i;
		// A non-null mMenuIndex is taken to mean the home screen already exists, so it is brought
		// back with CLEAR_TOP. Otherwise the launcher starts in a new task.
		if (BaseHomeActivity.mMenuIndex != null) {
			/* OUVERTURE HOMEACTIVITY */
			i = new Intent(this, HomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		else {
			/* OUVERTURE DE L'ACTIVITY PAR DEFAUT */
			i = new Intent(this, LauncherActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		i.putExtras(arg);
		startActivity(i);
	}

	/* ------------- */
	/*     UTILS     */
	/* ------------- */
	public static boolean getFromPushValue(Bundle bundle) {
		// Searches nested bundles depth-first. A nested Bundle without the flag set leaves the
		// search going on with the keys after it. Only the text "true" in any case yields true.
		if (bundle == null) {
			return false;
		}

		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			if (value instanceof Bundle) {
				if (getFromPushValue((Bundle) value)) {
					return true;
				}
			}
			else if (key.equals("fromPush")) {
				return Boolean.valueOf(value.toString());
			}
		}
		return false;
	}

	public static String getPushIdValue(Bundle bundle) {
		// Same search rule as getFromPushValue: a nested Bundle without the key leaves the search
		// going on. Returns "" for a null bundle or a missing key.
		if (bundle == null) {
			return "";
		}

		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			if (value instanceof Bundle) {
				String pushId = getPushIdValue((Bundle) value);
				if (!pushId.isEmpty()) {
					return pushId;
				}
			}
			else if (key.equals("pushId")) {
				return String.valueOf(value.toString());
			}
		}
		return "";
	}

	/**
	 * Text dump of a bundle and its nested bundles for logging; null for a null bundle.
	 */
	public static String bundle2string(Bundle bundle) {
		if (bundle == null) {
			return null;
		}
		String string = "Bundle{";
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			if (value instanceof Bundle) {
				string += " Bundle => " + bundle2string((Bundle) value) + ";";
			}
			else {
				string += " " + key + " => " + value + ";";
			}
		}
		string += " }Bundle";
		return string;
	}
}
