/*
 * Base dialog fragment that builds an untitled dialog with a white, full-width window and reports
 * closing to an optional listener. It captures the host activity in onAttach, and onAttach must
 * run before onCreateDialog, which relies on mActivity. Subclasses call close to dismiss and pass
 * a result flag, while onDetach reports false whenever the fragment detaches.
 */
package com.zenlano.lib.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zenlano.lib.Constant;
import com.zenlano.lib.R;
import com.zenlano.lib.tools.Utils;

/**
 * Base dialog with common management
 */
public class BaseDialog extends DialogFragment
{
	public static final String TAG = "BaseDialog";

	public static final String BUNDLE_DISPLAY_ACTION_BAR = "action_bar";
	public static final String BUNDLE_LAYOUT_WIDTH = "layout_width";
	public static final String BUNDLE_LAYOUT_HEIGHT = "layout_height";
	public static final String BUNDLE_ANIM = "anim";
	public static final String BUNDLE_GRAVITY = "tablet_gravity";

	public Activity mActivity;
	public boolean mHasActionBar = true;
	public OnCloseDialogClickListener mCloseListener;
	/**
	 * Window height used in onCreateDialog and checked by onOrientationChanged; an orientation
	 * change resizes the width only while this is MATCH_PARENT.
	 */
	public int mHeight = FrameLayout.LayoutParams.MATCH_PARENT;

	public interface OnCloseDialogClickListener
	{
		void onDialogEditClosed(boolean create);
	}

	/**
	 * Must be overridden to avoid title bar
	 * @param savedInstanceState
	 * @return dialog
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Dialog dialog;
		Window window;

		dialog = new Dialog(mActivity, R.style.AppCompatDialogStyle);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		RelativeLayout rl = new RelativeLayout(mActivity);
		rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		dialog.setContentView(rl);

		window = dialog.getWindow();
		// On non-tablets the dimming behind the dialog is removed; tablets keep the default dim.
		if (!Constant.IS_TABLET)
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.white)));
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, mHeight);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		return dialog;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		if (mCloseListener != null)
		{
			mCloseListener.onDialogEditClosed(false);
		}
	}

	/**
	 * On tablets with full height, narrows the window to half the screen width in landscape and
	 * restores full width in portrait; with SCREEN_WIDTH 1600, a landscape turn gives a width of
	 * 800. getDialog must be non-null, so call this only while the dialog exists.
	 */
	public void onOrientationChanged()
	{
		if (!Constant.IS_TABLET)
			return;

		if (mHeight == FrameLayout.LayoutParams.MATCH_PARENT)
			getDialog().getWindow().setLayout(Utils.isScreenLandscape(getActivity()) ? (Constant.SCREEN_WIDTH >> 1) : Constant.SCREEN_WIDTH, mHeight);
	}

	public void setCloseListener(OnCloseDialogClickListener closeListener)
	{
		mCloseListener = closeListener;
	}

	public void close(boolean create)
	{
		dismiss();

		if (mCloseListener != null)
		{
			mCloseListener.onDialogEditClosed(create);
		}
	}
}
