/*
 * Full-screen white dialog hosting a WebView that loads either a URL or an HTML snippet taken from
 * its arguments. onCreateDialog reads the arguments, onCreateView configures the WebView and
 * starts loading, a chrome client drives the progress bar, and onDestroy tears the WebView down. A
 * registered listener can intercept navigations: when it claims a URL, the dialog closes with a
 * true result.
 */
package com.zenlano.lib.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zenlano.lib.R;

import java.nio.charset.StandardCharsets;

public class DialogWeb extends BaseDialog
{
	public static final String TAG = "DialogWeb";

	public static final String BUNDLE_URL = "url";
	public static final String BUNDLE_EMBED = "embed";

	private WebView mWebview;
	private ProgressBar mProgress;
	private String mUrl, mEmbed;
	private OnOverrideUrlLoadingListener mOverrideUrlLoadingListener;

	/**
	 * Stores only the URL argument and shows the dialog immediately.
	 */
	public static DialogWeb newInstance(Activity activity, String url)
	{
		DialogWeb dialog = new DialogWeb();
		Bundle args = new Bundle();
		args.putString(BUNDLE_URL, url);
		dialog.setArguments(args);
		dialog.show(activity.getFragmentManager(), "dialogWebUrl");

		return dialog;
	}

	public void setOverrideUrlLoadingListener(OnOverrideUrlLoadingListener overrideUrlLoadingListener)
	{
		mOverrideUrlLoadingListener = overrideUrlLoadingListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		RelativeLayout rl = new RelativeLayout(mActivity);
		rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		Dialog dialog = new Dialog(mActivity, R.style.AppTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(rl);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.white)));
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// getArguments must be non-null here; dialogs built by newInstance always have arguments.
		if (getArguments().containsKey(BUNDLE_URL))
			mUrl = getArguments().getString(BUNDLE_URL);

		if (getArguments().containsKey(BUNDLE_EMBED))
			mEmbed = getArguments().getString(BUNDLE_EMBED);

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.dialog_webview, container);
		mProgress = (ProgressBar)view.findViewById(R.id.webview_progress);

		mWebview = (WebView)view.findViewById(R.id.webview);
		mWebview.setWebViewClient(new MyWebViewClient());
		mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebview.getSettings().setUseWideViewPort(true);
		mWebview.getSettings().setLoadWithOverviewMode(true);
		mWebview.getSettings().setDomStorageEnabled(true);

		// A URL takes precedence; the embedded HTML is used only when no URL is present, and with
		// neither the WebView stays empty.
		if (mUrl != null)
		{
			mWebview.loadUrl(mUrl);
		}
		else if (mEmbed != null)
		{
			// The HTML is Base64-encoded from its UTF-8 bytes so that loadData receives it
			// unaltered, including non-ASCII text and characters such as # or % that an unencoded
			// loadData call treats specially.
			mWebview.loadData(Base64.encodeToString(mEmbed.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "text/html; charset=UTF-8", "base64");
		}

		mWebview.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				mProgress.setVisibility(View.VISIBLE);
				mProgress.setProgress(newProgress);

				// The bar is shown on every update and hidden only when loading reaches 100.
				if (newProgress == 100 && mProgress.isShown())
				{
					mProgress.setVisibility(View.GONE);
				}
			}
		});

		view.findViewById(R.id.webview_close).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});

		return view;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (mWebview != null)
		{
			// Pauses, blanks and destroys the WebView, then clears the field so that a later call
			// skips the teardown.
			mWebview.onPause();
			mWebview.loadUrl("about:blank");
			mWebview.destroy();
			mWebview = null;
		}
	}

	private class MyWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// When the listener claims the URL, the dialog closes reporting true and the WebView
			// does not load it; otherwise returning false lets the WebView load it.
			if (mOverrideUrlLoadingListener != null && mOverrideUrlLoadingListener.onOverrideUrlLoading(url))
			{
				close(true);
				return true;
			}

			return false;
		}
	}

	public interface OnOverrideUrlLoadingListener
	{
		boolean onOverrideUrlLoading(String url);
	}
}
