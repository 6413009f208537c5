/*
 * Reads the text asset article_css.html and keeps it in mHtml, shared through an instance that
 * getInstance creates on first use.
 */
package com.zenlano.lib.tools;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class HtmlFormat
{
	private static HtmlFormat mInstance = null;
	public  String mHtml;
	public  static final String TAG = HtmlFormat.class.getSimpleName();

	public HtmlFormat(Context context)
	{
		loadHtml(context);
	}

	public static HtmlFormat getInstance(Context context)
	{
		// The first caller's context loads the asset; later calls return the same instance and
		// ignore their context.
		if (mInstance == null)
			mInstance = new HtmlFormat(context);

		return mInstance;
	}

	public static String loadAssetTextAsString(Context context, String name) {
		BufferedReader in = null;
		try {
			StringBuilder buf = new StringBuilder();
			InputStream is = context.getAssets().open(name);
			in = new BufferedReader(new InputStreamReader(is));
			String str;
			// The newline goes between lines, not after them, so the result never ends in a
			// newline; readLine also drops line terminators such as \r\n.
			boolean isFirst = true;
			while ( (str = in.readLine()) != null ) {
				if (isFirst)
					isFirst = false;
				else
					buf.append('\n');
				buf.append(str);
			}
			return buf.toString();
		} catch (IOException e) {
			Log.e(TAG, "Error opening asset " + name);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(TAG, "Error closing asset " + name);
				}
			}
		}
		// Reached only after an IOException, so callers get null when the asset can't be opened or
		// read.
		return null;
	}
	public void loadHtml(Context context)
	{
		// A failed load leaves mHtml null, so a later call tries to load it again.
		if (mHtml == null)
		{
			mHtml = loadAssetTextAsString(context, "article_css.html");
		}
	}

}
