/*
 * Home screen built on BaseHomeActivity's pager of section fragments. On creation it compares the
 * remote-config app version with the one saved in preferences and offers a store update when the
 * remote one is newer and the device API level meets the remote minimum. onRefreshPage drives page
 * changes: it hides the old fragment, updates mCurrentPosition, the logo and the title, then shows
 * the new fragment. Orientation changes go to the current page and its existing neighbours. The
 * options menu opens other activities, starts an email or logs the user out.
 */
package com.zenlano.lib.activities;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.MenuItem;

import com.batch.android.Batch;
import com.zenlano.lib.App;
import com.zenlano.lib.R;
import com.zenlano.lib.fragments.BaseFragment;
import com.zenlano.lib.fragments.ListFragment;
import com.zenlano.lib.managers.UserManager;
import com.zenlano.lib.tools.Utils;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.calligraphy3.TypefaceUtils;

import java.util.Locale;

public class HomeActivity extends BaseHomeActivity {
	public static final String TAG = "HomeActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(isFinishing()) {
			return;
		}

		//For transitions
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		//Check app version
		final SharedPreferences sharedPref = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
		// Read before the put below so the comparison uses the previously saved version; the
		// fallback value applies when nothing is stored yet.
		int lastVersion = sharedPref.getInt("app_version", 610002);
		if(mRemoteConfig != null) {

			//Save remote app version
			sharedPref.edit().putInt("app_version", (int)mRemoteConfig.getLong("and_version")).apply();
			// Devices below the remote minimum API level are never prompted, since the update
			// could not run on them.
			if (Build.VERSION.SDK_INT >= mRemoteConfig.getLong("and_version_min_api")) {
				if (mRemoteConfig.getLong("and_version") > lastVersion) {
					Utils.displayDialog(HomeActivity.this, R.string.maj_app_message, R.string.maj_app_positive, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Utils.launchPlayStore(HomeActivity.this);
						}
					}, R.string.maj_app_negative, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
				}
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// When the pager is already built, the menu is rebuilt and the current page is refreshed
		// before the new intent's extras are handled.
		if(mAdapter != null) {
			setMenu();
			mAdapter.notifyDataSetChanged();
			onRefreshPage(mCurrentPosition);
		}

		// The new extras replace mSchemeBundle, and checkScheme(true) then acts on them.
		mSchemeBundle = intent.getExtras();
		Log.i(TAG, "scheme HomeActivity onNewIntent************** mSchemeBundle: " + mSchemeBundle);
		checkScheme(true);
		super.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == ConnectionActivity.REQUEST_CODE) {
			// The result code is ignored; the menu is rebuilt so the connection item reflects the
			// login state after the connection screen returns.
			invalidateOptionsMenu();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		App.getInstance().initScreen(HomeActivity.this);
		changeOrientation(mCurrentPosition);
		// Neighbours are notified only when they exist: at position 0 only pages 0 and 1 are
		// notified, and on the last page only it and the one before.
		if(mCurrentPosition - 1 >= 0) {
			changeOrientation(mCurrentPosition - 1);
		}
		if(mAdapter != null && (mCurrentPosition + 1) < mAdapter.getCount()) {
			changeOrientation(mCurrentPosition + 1);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.action_mag:
				MagazineActivity.displayMagazineActivity(this);
				break;
			case R.id.action_bookmark:
				BookmarkActivity.displayBookmarkActivity(this);
				break;
			case R.id.action_connection:
				//Déconnection
				if(UserManager.getInstance().isLogged()) {
					// Logging out needs confirmation; on OK the user is removed, the Batch
					// identifier is cleared and the menu is rebuilt to show the logged-out state.
					Utils.displayDialog(this, R.string.remove_user, android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							UserManager.getInstance().removeUser(HomeActivity.this);
							Batch.User.getEditor().setIdentifier(null).save();
							invalidateOptionsMenu();
						}
					}, android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
				} else {
					ConnectionActivity.displayConnectionActivity(this);
				}
				break;
			case R.id.action_settings:
				SettingsActivity.displaySettingsActivity(this);
				break;
			case R.id.action_contact:
				// The contact email is sent only when remote config is available; its subject
				// comes from the app's "contact_subject" value.
				if(mRemoteConfig != null) {
					Utils.sendEmail(HomeActivity.this, "subscriptions@publisher.example", App.getInstance().getValue("contact_subject"), "");
				}
				break;
			case R.id.action_notation:
				Utils.launchPlayStore(this);
				break;
			case R.id.action_mentions:
				MentionActivity.displayMentionActivity(this);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void changeOrientation(int position) {
		if(mAdapter != null) {
			Fragment list = mAdapter.getItem(position);
			if(list instanceof ListFragment) {
				((ListFragment) list).onOrientationChanged();
			}
		}
	}

	@Override
	public void onRefreshPage(int position) {
		//Notify the un-diplayed fragment
		BaseFragment fragmentHide = (BaseFragment)mAdapter.getItem(mCurrentPosition);
		if(fragmentHide != null) {
			fragmentHide.onFragmentHide();
		}

		mCurrentPosition = position;

		//Change the logo
		mToolbar.setLogo(mCurrentPosition == 0 ? R.drawable.logo_header : R.drawable.logo_square);


		//Change the title
		SpannableString s = new SpannableString(mCurrentPosition == 0 ? "" : " " + mMenuIndex.mListPagerEntry.get(mCurrentPosition).mLabel.toUpperCase(Locale.getDefault()));
		Typeface tf = TypefaceUtils.load(getAssets(), "fonts/Proximanova-semibold.ttf");
		// The typeface span covers the whole string, including the leading space.
		s.setSpan(new CalligraphyTypefaceSpan(tf), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mToolbar.setTitle(s);


		//Invalidate the options menu
		invalidateOptionsMenu();

		//Notify the displayed fragment
		BaseFragment fragmentShown = (BaseFragment)mAdapter.getItem(mCurrentPosition);
		if(fragmentShown != null) {
			fragmentShown.onFragmentShown(false);
		}
	}
}
