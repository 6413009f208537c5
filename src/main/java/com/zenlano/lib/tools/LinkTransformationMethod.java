package com.zenlano.lib.tools;

import android.app.Activity;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.method.TransformationMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class LinkTransformationMethod implements TransformationMethod {
	private static final String TAG = LinkTransformationMethod.class.getSimpleName();
	private Activity context;
	
	public LinkTransformationMethod(Activity context) {
		this.context = context;
	}
	
	@Override
	public CharSequence getTransformation(CharSequence source, View view) {
		if (!(view instanceof TextView)) {
			return source;
		}
		
		TextView textView = (TextView) view;
		// Linkify rewrites the TextView's own text as a Spannable with URLSpans, which the cast
		// below relies on; with no link found it leaves the text as it was.
		if (!Linkify.addLinks(textView, Linkify.WEB_URLS)) {
			return source;
		}
		Spannable spannable = (Spannable) textView.getText();
		source = spannable;
		URLSpan[] urlSpans = spannable.getSpans(0, textView.length(), URLSpan.class);
		if (urlSpans.length == 0) {
			return source;
		}
		// Only the first link is replaced, over the same text range.
		String url = urlSpans[0].getURL();
		int start = spannable.getSpanStart(urlSpans[0]);
		int end = spannable.getSpanEnd(urlSpans[0]);
		spannable.removeSpan(urlSpans[0]);
		try {
			spannable.setSpan(new CustomTabsUrlSpan(url, context), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		} catch (Exception e) {
			Log.e(TAG, "getTransformation: exception: ", e);
		}
		
		return source;
	}
	
	@Override
	public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {}
}
