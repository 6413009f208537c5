/*
 * Link span whose click opens its URL through ChromeCustomTabs.launchStandardTab, passing the
 * activity stored at construction instead of URLSpan's default handling.
 */
package com.zenlano.lib.tools;

import android.app.Activity;
import android.os.Parcel;
import android.text.style.URLSpan;
import android.view.View;

public class CustomTabsUrlSpan extends URLSpan {
	private Activity context;
	
	public CustomTabsUrlSpan(String url, Activity context) {
		super(url);
		this.context = context;
	}
	
	public CustomTabsUrlSpan(Parcel src){
		super(src);
	}
	
	@Override public void onClick(View widget) {
		ChromeCustomTabs.launchStandardTab(context, getURL());
	}
}
