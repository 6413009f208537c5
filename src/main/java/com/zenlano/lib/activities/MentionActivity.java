/*
 * Shows the legal-mentions screen: a layout with a toolbar titled from R.string.mentions. Each
 * resume reports the "mentions_legales" screen through Xiti.
 */
package com.zenlano.lib.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenlano.lib.R;
import com.zenlano.lib.tools.Utils;
import com.zenlano.lib.tools.Xiti;

public class MentionActivity extends BaseActivity {
	/* LOGCAT */
	public static final String TAG = MentionActivity.class.getSimpleName();

	public static void displayMentionActivity(Activity activity) {
		Intent intent = new Intent(activity, MentionActivity.class);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If super.onCreate has already finished the activity, the rest of the setup is skipped
		// and no layout is set.
		if (isFinishing()) {
			return;
		}

		Utils.lockScreen(this);
		setContentView(R.layout.activity_mention);

		setToolBar(R.string.mentions);
	}

	@Override
	public void onResume() {
		super.onResume();
		Xiti.getInstance(this).sendScreenOther("mentions_legales");
	}
}
