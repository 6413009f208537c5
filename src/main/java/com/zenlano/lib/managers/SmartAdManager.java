/*
 * Shows Smart AdServer interstitials and an overlay banner from a singleton, and tells one
 * caller-supplied listener when the ad flow is over. displayAd stores the listener, then loads an
 * interstitial either at once or only after the per-device timer, measured from a time saved in
 * shared preferences, has run out. loadInterstitial builds the placement from App settings,
 * records the load time on success and shows the ad. A missing configuration, a missing fast
 * connection, a load or show failure and a click all end the flow through closeListener, and after
 * an interstitial resume does the same. displayOverlay reuses that listener field, so its failure
 * and click callbacks end whatever flow displayAd last started.
 */
package com.zenlano.lib.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.zenlano.lib.App;
import com.zenlano.lib.Constant;
import com.zenlano.lib.activities.BaseHomeActivity;
import com.zenlano.lib.tools.Connectivity;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.model.SASAdPlacement;
import com.smartadserver.android.library.ui.SASBannerView;
import com.smartadserver.android.library.ui.SASInterstitialManager;

public class SmartAdManager {
	public static final String TAG = "SmartAdManager";
	private static SmartAdManager mInstance;
	/**
	 * The single pending callback, shared by the interstitial and overlay flows; closeListener and
	 * resume clear it after firing.
	 */
	private SmartAdListener mListener;
	// Mediation Interstitial
	private SASInterstitialManager mInterstitialManager;
	private SASAdPlacement mInterstitialPlacement;
	//
	private SASBannerView mThumbnailView;

	public static SmartAdManager getInstance() {
		if (mInstance == null) {
			mInstance = new SmartAdManager();
		}
		return mInstance;
	}

	public interface SmartAdListener {
		public void onAdClosed();
	}

	/**
	 * Releases the current interstitial manager, logging and swallowing any exception; the field
	 * keeps pointing at the released object.
	 */
	public void destroy() {
		if (mInterstitialManager != null) {
			try {
				mInterstitialManager.onDestroy();
			} catch (Exception e) {
				Log.e(TAG, "Destroy interstitial : " + e.getMessage());
			}
		}
	}

	/**
	 * onInterstitialAdDismissed only logs, so when the screen resumes after an interstitial, this
	 * is where the waiting listener learns the ad is over; it fires only once an interstitial
	 * manager has been created.
	 */
	public void resume() {
		if (mInterstitialManager != null && mListener != null) {
			mListener.onAdClosed();
			mListener = null;
		}
	}

	public void displayAd(final Context context, final SmartAdListener listener) {
		displayAd(context, listener, false);
	}

	/**
	 * With checkTiming false, the interstitial loads unconditionally and loadInterstitial resets
	 * overlay_step. Otherwise it loads only once the device's timer has elapsed since
	 * overlay_timer. Missing insertion config ends the flow immediately.
	 */
	public void displayAd(final Context context, final SmartAdListener listener, final boolean checkTiming) {
		Log.d(TAG, "loadInterstitial displayAd start");
		mListener = listener;
		if (BaseHomeActivity.mInsertion == null) {
			closeListener();
			return;
		}

		if (!checkTiming) {
			loadInterstitial(context, true, BaseHomeActivity.mInsertion.mDisplay.smartad_interstitiel.interstitiel_timeout);
			return;
		}

		// INTERSTITIAL
		SharedPreferences prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
		// overlay_timer defaults to 0, so before any interstitial has loaded, the difference is
		// the whole current epoch time and the check passes unless the timer exceeds that.
		long lastLoad = prefs.getLong("overlay_timer", 0);
		long adTimer = -1;

		if (BaseHomeActivity.mInsertion != null) {
			// The tablet or smartphone timer is scaled by 1000 to match milliseconds. A value of
			// 180 gives 180,000 ms, so a new interstitial loads only when more than three minutes
			// have passed since the last successful load.
			adTimer = Integer.valueOf(Constant.IS_TABLET ? BaseHomeActivity.mInsertion.mTabletTimer : BaseHomeActivity.mInsertion.mSmartphoneTimer) * 1000;
		}

		Log.d(TAG, "loadInterstitial now: " + System.currentTimeMillis() + " lastLoad : " + lastLoad + " adTimer: " + adTimer + " diff: " + (System.currentTimeMillis() - lastLoad));

		// -1 means no timer was derived; in that case, or while the interval has not yet passed,
		// the listener is released without showing an ad.
		if (adTimer != -1 && (System.currentTimeMillis() - lastLoad) > adTimer) {
			// load interstitial
			loadInterstitial(context, false, BaseHomeActivity.mInsertion.mDisplay.smartad_interstitiel.interstitiel_timeout);
		} else {
			closeListener();
		}
	}

	/**
	 * Replaces any previous overlay banner with a new one inside containerOverlay, using the site,
	 * page and overlay format ids from App settings; without a fast connection it ends the flow
	 * through closeListener instead.
	 */
	public void displayOverlay(final Context context, final ViewGroup containerOverlay) {
		if (mThumbnailView != null) {
			mThumbnailView.onDestroy();
		}

		if (!Connectivity.isConnectedFast(context)) {
			// Call listener
			closeListener();
			return;
		}

		long siteId = App.getInstance().getLongValue("smartad_site_id");
		String pageId = App.getInstance().getValue("smartad_page_id_pave");
		long formatId = App.getInstance().getLongValue("smartad_format_overlay");

		Log.d(TAG, "displayOverlay - siteId/pageId/format : " + siteId + "/" + pageId + "/" + formatId);
		// Instantiate the adPlacement object with the required parameters.
		SASAdPlacement adPlacement = new SASAdPlacement(siteId, pageId, formatId, "");

		// The new banner's listener ends the pending flow through closeListener only on a failed
		// load or a click; all other banner events are only logged.
		mThumbnailView = new SASBannerView(context);
		// Create the BannerListener
		SASBannerView.BannerListener listener = new SASBannerView.BannerListener() {
			@Override
			public void onBannerAdLoaded(SASBannerView banner, SASAdElement adElement) {
				Log.d(TAG, "displayOverlay - Banner loading completed");
			}

			@Override
			public void onBannerAdFailedToLoad(SASBannerView banner, Exception e) {
				Log.d(TAG, "displayOverlay - Banner loading failed: " + e.getMessage());
				closeListener();
			}

			@Override
			public void onBannerAdClicked(SASBannerView banner) {
				Log.d(TAG, "displayOverlay - Banner was clicked");
				closeListener();
			}

			@Override
			public void onBannerAdExpanded(SASBannerView banner) {
				Log.d(TAG, "displayOverlay - Banner was expanded");
			}

			@Override
			public void onBannerAdCollapsed(SASBannerView banner) {
				Log.d(TAG, "displayOverlay - Banner was collapsed");
			}

			@Override
			public void onBannerAdResized(SASBannerView banner) {
				Log.d(TAG, "displayOverlay - Banner was resized");
			}

			@Override
			public void onBannerAdClosed(SASBannerView banner) {
				Log.d(TAG, "displayOverlay - Banner was closed");
			}

			@Override
			public void onBannerAdVideoEvent(SASBannerView banner, int videoEvent) {
				Log.d(TAG, "Video event " + videoEvent + " was triggered on Banner");
			}
		};

		// Attach listener to the SASBannerView
		mThumbnailView.setBannerListener(listener);
		// Earlier views in the container are removed so the new banner is the only child.
		containerOverlay.removeAllViews();
		containerOverlay.addView(mThumbnailView);
		// Launch the ad loading;
		mThumbnailView.loadAd(adPlacement);
	}

	/**
	 * Fires the pending callback and nulls it, so the listener given to displayAd is notified at
	 * most once, however many ad callbacks end the flow.
	 */
	private void closeListener() {
		if (mListener != null) {
			mListener.onAdClosed();
			mListener = null;
		}
	}

	/**
	 * Logs each location update; the other callbacks do nothing.
	 */
	private LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onLocationChanged(Location location) {
			Log.d(TAG, "onLocationChanged location: " + location);
		}
	};

	private void loadInterstitial(final Context context, final boolean resetStep, int timeout) {

		Log.d(TAG, "loadInterstitial connectionFast: " + Connectivity.isConnectedFast(context));
		// An earlier manager is released before its field is overwritten by the new one.
		if (mInterstitialManager != null) {
			destroy();
		}

		if (!Connectivity.isConnectedFast(context)) {
			// Call listener
			closeListener();
			return;
		}

		// Tablets read their own site and page ids, while the interstitial format id is the same
		// for both.
		long siteId = App.getInstance().getLongValue(Constant.IS_TABLET ? "smartad_site_id_tablet" : "smartad_site_id");
		String pageId = App.getInstance().getValue(Constant.IS_TABLET ? "smartad_page_id_interstitiel_tablet" : "smartad_page_id_interstitiel");
		long formatId = App.getInstance().getLongValue("smartad_format_interstitiel");

		// Instantiate the adPlacement object with the required parameters.
		mInterstitialPlacement = new SASAdPlacement(siteId, pageId, formatId, "");
		mInterstitialManager = new SASInterstitialManager(context, mInterstitialPlacement);

		// Create the listener.
		SASInterstitialManager.InterstitialListener listener = new SASInterstitialManager.InterstitialListener() {

			@Override
			public void onInterstitialAdLoaded(SASInterstitialManager interstitialManager, SASAdElement adElement) {
				// Called when the ad is loaded. Show it.
				Log.d(TAG, "loadInterstitial adLoadingCompleted");
				// This stored time is what displayAd compares against, so the timer restarts only
				// when an ad actually loaded, not when one was merely requested; resetStep
				// additionally sets overlay_step to 1.
				SharedPreferences prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
				prefs.edit().putLong("overlay_timer", System.currentTimeMillis()).apply();
				if (resetStep) {
					prefs.edit().putInt("overlay_step", 1).apply();
				}
				// The ad is shown directly from the load callback, as soon as it is ready.
				interstitialManager.show();
			}

			@Override
			public void onInterstitialAdFailedToLoad(SASInterstitialManager interstitialManager, Exception cause) {
				// Called when the ad fails to load.
				Log.d(TAG, "loadInterstitial onInterstitialAdFailedToLoad : " + cause);
				closeListener();
			}

			@Override
			public void onInterstitialAdShown(SASInterstitialManager interstitialManager) {
				// Called when the ad is shown.
				Log.d(TAG, "loadInterstitial onInterstitialAdShown");
			}

			@Override
			public void onInterstitialAdFailedToShow(SASInterstitialManager interstitialManager, Exception cause) {
				// Called when the ad was loaded but failed to display properly.
				Log.d(TAG, "loadInterstitial onInterstitialAdFailedToShow" + cause);
				// Nothing is shown, so the flow ends for the caller here.
				closeListener();
			}

			@Override
			public void onInterstitialAdClicked(SASInterstitialManager interstitialManager) {
				// Called when the user clicks the ad.
				Log.d(TAG, "loadInterstitial onInterstitialAdClicked");
				closeListener();
			}

			@Override
			public void onInterstitialAdDismissed(SASInterstitialManager interstitialManager) {
				// Called when the user dismiss the interstitial.
				Log.d(TAG, "loadInterstitial onInterstitialAdDismissed");
			}

			@Override
			public void onInterstitialAdVideoEvent(SASInterstitialManager interstitialManager, int videoEvent) {
				// Called on video events of the interstitial.
				Log.d(TAG, "loadInterstitial onInterstitialAdVideoEvent");
			}
		};

		// Attach listener to interstitialManager
		mInterstitialManager.setInterstitialListener(listener);
		mInterstitialManager.loadAd();
	}

	/**
	 * Looks up the platform's status_bar_height dimension by name and returns it in pixels, or 0
	 * when no such resource id is found.
	 */
	public int getStatusBarHeight(Context context) {
		int result = 0;
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
}
