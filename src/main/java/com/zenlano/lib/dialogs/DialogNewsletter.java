/*
 * Newsletter signup dialog: the email passed to newInstance is read from the arguments when the
 * dialog is created, shown in the form, and sent to UserManager together with the civility, names,
 * opt-in flags and device details. onCreateDialog runs before onCreateView, so mEmail is set by
 * the time the text is formatted, and the dialog window already exists for sizing. The optional
 * second newsletter checkbox appears only when the home activity's shared marketing data carries
 * one, and its visibility later decides whether its opt-in is sent. The submit button's progress
 * value follows the request: 50 while waiting, 100 on success, and -1 on error, then back to 0 two
 * seconds later.
 */
package com.zenlano.lib.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.zenlano.lib.App;
import com.zenlano.lib.Constant;
import com.zenlano.lib.R;
import com.zenlano.lib.activities.BaseHomeActivity;
import com.zenlano.lib.managers.UserManager;
import com.zenlano.lib.tools.Utils;
import com.zenlano.lib.views.CircularProgressButton;

import io.github.inflationx.calligraphy3.TypefaceUtils;

import java.util.HashMap;

public class DialogNewsletter extends BaseDialog
{
	public static final String TAG = "DialogNewsletter";
	public static final String BUNDLE_EMAIL = "email";

	private AppCompatCheckBox mNewsletterGoodPlans, mNewsletterSecond;
	private String mEmail;

	/**
	 * Creates the dialog, stores the email in its arguments so it survives fragment recreation,
	 * and shows it at once on the activity's fragment manager.
	 */
	public static DialogNewsletter newInstance(Activity activity, String email)
	{
		DialogNewsletter dialog = new DialogNewsletter();
		Bundle args = new Bundle();
		args.putString(BUNDLE_EMAIL, email);
		dialog.setArguments(args);
		dialog.show(activity.getFragmentManager(), "dialogNewsletter");

		return dialog;
	}

	/**
	 * Must be overridden to avoid title bar
	 * @param savedInstanceState
	 * @return dialog
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		if (getArguments() != null && getArguments().containsKey(BUNDLE_EMAIL))
			mEmail = getArguments().getString(BUNDLE_EMAIL);

		Dialog dialog = new Dialog(mActivity, R.style.AppCompatDialogStyle);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.dialog_newsletter, container);

		view.findViewById(R.id.newsletter_close).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});

		((TextView) view.findViewById(R.id.newsletter_received_email)).setText(String.format(getString(R.string.newsletter_received_email), mEmail));

		mNewsletterSecond = (AppCompatCheckBox) view.findViewById(R.id.newsletter_second);

		// Each link of the static chain is checked, so a missing insertion, marketing block or
		// second newsletter hides the checkbox.
		if (BaseHomeActivity.mInsertion != null && BaseHomeActivity.mInsertion.mMarketing != null && BaseHomeActivity.mInsertion.mMarketing.newsLetterSecond != null)
		{
			mNewsletterSecond.setVisibility(View.VISIBLE);
			mNewsletterSecond.setText("Newsletter " + BaseHomeActivity.mInsertion.mMarketing.newsLetterSecond.name);
		}
		else
			mNewsletterSecond.setVisibility(View.GONE);

		mNewsletterGoodPlans = (AppCompatCheckBox) view.findViewById(R.id.newsletter_good_plans);

		CircularProgressButton inscription = (CircularProgressButton) view.findViewById(R.id.newsletter_inscription);
		inscription.setTypeface(TypefaceUtils.load(mActivity.getAssets(), "fonts/Proximanova-semibold.ttf"));
		inscription.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				doInscription((CircularProgressButton) v);
			}
		});

		Rect displayRectangle = new Rect();
		Window window = getDialog().getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		// Minimum size is 90% of the visible display frame in each direction; a 1080 by 1920 frame
		// gives at least 972 by 1728.
		view.setMinimumWidth((int)(displayRectangle.width() * 0.9f));
		view.setMinimumHeight((int)(displayRectangle.height() * 0.9f));

		return view;
	}

	private void doInscription(final CircularProgressButton progress)
	{
		String thematic, provider = "MobileApps", newsletterSource = "app-in-feed", push;

		Utils.sendAdjustEvent(App.getInstance().getValue(Constant.IS_TABLET ? "adjust_register_tablet" : "adjust_resgister"));

		RadioButton mister = (RadioButton) getDialog().findViewById(R.id.newsletter_mister);
		RadioButton madame = (RadioButton) getDialog().findViewById(R.id.newsletter_madame);
		// Maps the checked radio button to its civility code, with no code when neither button is
		// checked.
		final String civility = mister.isChecked() ? "3" : (madame.isChecked() ? "1" : "");

		final EditText firstName = (EditText)getDialog().findViewById(R.id.newsletter_first_name);
		final EditText lastName = (EditText)getDialog().findViewById(R.id.newsletter_last_name);

		HashMap<String, Boolean> newsletterOptIns = new HashMap<>();

        if (BaseHomeActivity.mInsertion != null)
        {
			if (BaseHomeActivity.mInsertion.mMarketing.newsletter != null)
				newsletterOptIns.put(BaseHomeActivity.mInsertion.mMarketing.newsletter.slug, true);
			// The visibility set in onCreateView decides this. isShown is true only when the
			// second newsletter exists, so its slug is present here, and the value sent is the
			// checkbox state rather than a fixed true.
			if (mNewsletterSecond.isShown())
				newsletterOptIns.put(BaseHomeActivity.mInsertion.mMarketing.newsLetterSecond.slug, mNewsletterSecond.isChecked());
		}

		HashMap<String, String> nepUserFields = new HashMap<>();
		nepUserFields.put("mode", "1");
		nepUserFields.put("source", newsletterSource);
		thematic = App.getInstance().getValue("newsletter_thematic");
		nepUserFields.put("topic", thematic);
		nepUserFields.put("provider", provider);
		// Builds a device description from the thematic value, the Android release, manufacturer,
		// model and network operator name, joined with hyphens.
		StringBuilder pushStringBuilder = new StringBuilder()
				.append("App-")
				.append(thematic)
				.append("-")
				.append("Android ")
				.append(Build.VERSION.RELEASE)
				.append("-")
				.append(Build.MANUFACTURER)
				.append("-")
				.append(Build.MODEL)
				.append("-")
				.append(((TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName());
		// Caps the description at 255 characters; a 300-character string keeps only its first 255.
		push = pushStringBuilder.length() > 255 ? pushStringBuilder.substring(0, 255) : pushStringBuilder.toString();
		nepUserFields.put("name", push);

		progress.setProgress(50);

		UserManager.getInstance().doNewsletterInscription(mActivity, new UserManager.ConnectionListener()
		{
			@Override
			public void onConnectSuccess()
			{
				progress.setProgress(100);

				// Records in the app_prefs preferences that the signup succeeded.
				mActivity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean("newsletter", true).apply();

				Utils.displayDialog(mActivity, R.string.newsletter_send_ok, android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						// Dismisses the newsletter dialog itself once the confirmation is
						// acknowledged.
						dismiss();
					}
				}, -1, null);
			}

			@Override
			public void onConnectError()
			{
				// Marks the button as failed, then sets its progress back to 0 after 2000 ms so
				// the form can be submitted again.
				progress.setProgress(-1);
				progress.postDelayed(new Runnable()
				{
					public void run()
					{
						progress.setProgress(0);
					}
				}, 2000);
			}

		}, civility, mEmail, lastName.getText().toString().trim(), firstName.getText().toString().trim(), mNewsletterGoodPlans.isChecked(), newsletterOptIns, nepUserFields);
	}
}
