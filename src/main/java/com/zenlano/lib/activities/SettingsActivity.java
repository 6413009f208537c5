/*
 * Builds the settings screen, whose values are stored in the "app_prefs" preferences:
 * "notifications" (default true), "fontsize" (0 small, 1 medium by default, 2 large) and
 * "push_inscription_<tag>". The notification switch changes Batch push types and then redraws the
 * optional event switch, which is shown only while notifications are on. Picking a font size moves
 * the activated state between three views, saves the choice, and reloads a WebView preview filled
 * with sample article content. A version label is also set.
 */
package com.zenlano.lib.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.batch.android.Batch;
import com.batch.android.PushNotificationType;
import com.zenlano.lib.App;
import com.zenlano.lib.R;
import com.zenlano.lib.tools.HtmlFormat;
import com.zenlano.lib.tools.Utils;
import com.zenlano.lib.tools.Xiti;

import java.util.EnumSet;

public class SettingsActivity extends BaseActivity {
	/* LOGCAT */
	public static final String TAG = SettingsActivity.class.getSimpleName();

	/* RESOURCES */
	private WebView mSettingsWebview;
	/**
	 * Holds whichever of the three font views is currently activated. Clicks compare against it to
	 * ignore a repeated selection and to deactivate the old view.
	 */
	private View mPreviousFontView;

	public static void displaySettingsActivity(Activity activity) {
		Intent intent = new Intent(activity, SettingsActivity.class);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing()) {
			return;
		}

		Utils.lockScreen(this);
		setContentView(R.layout.activity_settings);

		setToolBar(R.string.settings);

		/* GET SETTINGS */
		SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);

		/* NOTIFICATION EVENEMENTIEL */
		final SwitchCompat switchNotifEventView = (SwitchCompat) findViewById(R.id.settings_notifications_evenementiel);

		/* NOTIFICATION */
		final SwitchCompat switchNotifView = (SwitchCompat) findViewById(R.id.settings_notifications);
		switchNotifView.setChecked(prefs.getBoolean("notifications", true));
		// The listener is attached after setChecked, so restoring the saved state does not trigger
		// a save.
		switchNotifView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton view, boolean check) {
				saveNotificationSettings(check, switchNotifView, switchNotifEventView);
			}
		});

		/* NOTIFICATION EVENEMENTIELLE */
		displayNotificationSettings(switchNotifEventView, switchNotifView, prefs);

		// For a stored value outside 0 to 2, such as 5, no view is activated, mPreviousFontView
		// becomes lvLarge, and displayWebview shows font-medium.
		int position = prefs.getInt("fontsize", 1);

		View lvSmall = findViewById(R.id.settings_font_size_small);
		lvSmall.setActivated(position == 0);
		// The tag holds the position that the click handler parses back and saves.
		lvSmall.setTag(0);
		lvSmall.setOnClickListener(onFontSizeItemClick);

		View lvMedium = findViewById(R.id.settings_font_size_medium);
		lvMedium.setActivated(position == 1);
		lvMedium.setTag(1);
		lvMedium.setOnClickListener(onFontSizeItemClick);

		View lvLarge = findViewById(R.id.settings_font_size_large);
		lvLarge.setActivated(position == 2);
		lvLarge.setTag(2);
		lvLarge.setOnClickListener(onFontSizeItemClick);

		// Chooses the activated view, falling back to lvLarge when none is activated.
		mPreviousFontView = lvSmall.isActivated() ? lvSmall : lvMedium.isActivated() ? lvMedium : lvLarge;

		/* FONT PREVIEW */
		mSettingsWebview = (WebView) findViewById(R.id.settings_webview);
		mSettingsWebview.getSettings().setJavaScriptEnabled(true);

		/* VERSION */
		TextView lVersionView = (TextView) findViewById(R.id.settings_version);
		lVersionView.setText(String.format(getString(R.string.version), Utils.getVersion(this)));

		/* AFFICHAGE */
		displayWebview(position);

	}

	@Override
	public void onResume() {
		super.onResume();
		Xiti.getInstance(this).sendScreenOther("reglages");
	}

	/* LISTENER */
	public View.OnClickListener onFontSizeItemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Tapping the size that is already selected writes nothing and does not reload the
			// preview.
			if (v == mPreviousFontView) {
				return;
			}

			int position = Integer.parseInt(v.getTag().toString());

			// The new view is activated, the old one deactivated, then the pointer moved, so only
			// one view stays activated.
			v.setActivated(true);
			mPreviousFontView.setActivated(false);
			mPreviousFontView = v;

			/* SAVE CHANGE */
			SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
			// apply writes in the background; the preview below uses the in-memory position, not
			// the stored value.
			prefs.edit().putInt("fontsize", position).apply();

			/* UPDATE WEBVIEW */
			displayWebview(position);
		}
	};

	/**
	 * Both branches save the flag, then call displayNotificationSettings, which reads
	 * switchNotifView.isChecked() to show or hide the event switch.
	 */
	public void saveNotificationSettings(boolean check, SwitchCompat switchNotifView, SwitchCompat switchNotifEventView) {
		/* GET PREFS */
		SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);

		if (check) {
			Utils.sendAdjustEvent(App.getInstance().getValue("adjust_state_push"));
			// Turning notifications on asks Batch for alerts, lights, sound and vibration.
			EnumSet<PushNotificationType> types = EnumSet.of(PushNotificationType.ALERT, PushNotificationType.LIGHTS, PushNotificationType.SOUND, PushNotificationType.VIBRATE);
			Batch.Push.setNotificationsType(types);
			prefs.edit().putBoolean("notifications", true).apply();

			displayNotificationSettings(switchNotifEventView, switchNotifView, prefs);
		} else {
			/* BATCH DESACTIVATION */
			Batch.Push.setNotificationsType(EnumSet.of(PushNotificationType.NONE));
			// Turning notifications off sets the Batch type to NONE and hides the event switch
			// through the call below.
			prefs.edit().putBoolean("notifications", false).apply();

			displayNotificationSettings(switchNotifEventView, switchNotifView, prefs);
		}
	}

	/**
	 * Each subscription is stored twice: as the Batch tag id in the "push_optin" collection, and
	 * as a local flag that rechecks the switch the next time it is shown.
	 */
	public void saveNotificationEvenementielSettings(boolean check, String id) {
		SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);

		if (check) {
			Batch.User.editor().addTag("push_optin", id).save();
			prefs.edit().putBoolean("push_inscription_" + id, true).apply();
		} else {
			Batch.User.editor().removeTag("push_optin", id).save();
			prefs.edit().putBoolean("push_inscription_" + id, false).apply();

		}
	}

	public void displayNotificationSettings(SwitchCompat switchNotifEventView, SwitchCompat switchNotifView, SharedPreferences prefs) {
		// The event switch is shown only when the main switch is on, mInsertion and
		// mPushInscription exist, the subscription is active, and batch_tag is not blank; in every
		// other case it is set to GONE.
		if (switchNotifView.isChecked() && BaseHomeActivity.mInsertion != null && BaseHomeActivity.mInsertion.mPushInscription != null) {
			final String id = BaseHomeActivity.mInsertion.mPushInscription.batch_tag;
			String title = BaseHomeActivity.mInsertion.mPushInscription.title;

			if (BaseHomeActivity.mInsertion.mPushInscription.active && !Utils.isBlank(id)) {
				switchNotifEventView.setVisibility(View.VISIBLE);
				// A blank title leaves the switch with its text from the layout.
				if (!Utils.isBlank(title)) {
					switchNotifEventView.setText(title);
				}

				/* GET NEWS ACTIVITE */
				switchNotifEventView.setChecked(prefs.getBoolean("push_inscription_" + id, false));
				// Attached after setChecked, so loading the saved state does not write it back.
				switchNotifEventView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton view, boolean check) {
						saveNotificationEvenementielSettings(check, id);
					}
				});
			}
			else {
				switchNotifEventView.setVisibility(View.GONE);
			}
		}
		else {
			switchNotifEventView.setVisibility(View.GONE);
		}
	}

	/* DISPLAY */
	public void displayWebview(int fontsize) {
		// Fills the shared HTML template's placeholders with sample content so the font size can
		// be previewed.
		String html = HtmlFormat.getInstance(this).mHtml;
		html = html.replace("#color-section#", "color-app");
		html = html.replace("#section#", "");
		html = html.replace("#title#", "");

		String author;
		author =  getString(R.string.by) + " " + App.getInstance().getValue("app_domain") + "</br>" + getString(R.string.published_at) + " 07/01/2015 à 16:43, mis à jour le 08/01/2015 à 8:12";
		html = html.replace("#author#", author);

		String lead = "Homines enim eruditos et sobrios ut infaustos et inutiles vitant, eo quoque accedente quod.";
		html = html.replace("#lead#", lead);

		String body = "<div class='#fontsize# no-live'>Huic Arabia est conserta, ex alio latere Nabataeis contigua; opima varietate conmerciorum castrisque oppleta validis et castellis, quae ad repellendos gentium vicinarum excursus sollicitudo pervigil veterum per oportunos saltus erexit et cautos.</div>";
		// The body carries its own #fontsize# placeholder, so it must be inserted before the
		// replaceAll below.
		html = html.replace("#body#", body);

		// 0 maps to font-small, 2 to font-large, and any other value to font-medium; for example,
		// 1 gives font-medium.
		html = html.replaceAll("#fontsize#", fontsize == 0 ? "font-small" : fontsize == 2 ? "font-large" : "font-medium");

		// The base URL comes from the app value "url_app", so relative references in the template
		// resolve against it.
		mSettingsWebview.loadDataWithBaseURL(App.getInstance().getValue("url_app"), html, "text/html", "UTF-8", "");
	}
}
