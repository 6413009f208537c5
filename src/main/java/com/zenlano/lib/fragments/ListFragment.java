/*
 * Shows the article list for one menu entry in a RecyclerView, loading it as JSON from a URL built
 * from that entry. When the page is shown, loading starts after 500 ms; hiding it cancels the
 * request for the same URL. Pull to refresh runs the same load. A failed request falls back to the
 * cached response for that URL, or shows an empty list. While scrolling, a toaster is scheduled on
 * downward scrolls and cancelled on upward ones. The adapter type follows the tablet flag and is
 * rebuilt on orientation change.
 */
package com.zenlano.lib.fragments;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Cache;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenlano.lib.Constant;
import com.zenlano.lib.R;
import com.zenlano.lib.activities.BaseHomeActivity;
import com.zenlano.lib.adapters.SmartphoneListAdapter;
import com.zenlano.lib.adapters.TabletListAdapter;
import com.zenlano.lib.managers.PreCachingLayoutManager;
import com.zenlano.lib.managers.ToasterManager;
import com.zenlano.lib.objects.Article;
import com.zenlano.lib.objects.Insertion;
import com.zenlano.lib.objects.MenuEntry;
import com.zenlano.lib.tools.Connectivity;
import com.zenlano.lib.tools.Parser;
import com.zenlano.lib.tools.UITools;
import com.zenlano.lib.tools.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListFragment extends BaseListFragment implements SwipeRefreshLayout.OnRefreshListener {
	public static final String TAG = ListFragment.class.getSimpleName();
	private static final String ARG_ENTRY = "menu_entry";
	
	/**
	 * Handler on the thread that creates the fragment, used both for the delayed toaster and for
	 * the delayed list load.
	 */
	private Handler mHandler = new Handler();

	private Runnable mRunGetToaster = new Runnable() {
		public void run() {
			ToasterManager.getInstance().displayToaster(mActivity);
		}
	};

	public static ListFragment newInstance(MenuEntry pEntry, boolean pFirstPageDisplayed) {
		ListFragment fragment = new ListFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_ENTRY, pEntry);
		// Stored under the same literal key that sibling fragments read into mFirstPage.
		args.putBoolean("firstpage_displayed", pFirstPageDisplayed);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mMenuEntry = getArguments().getParcelable(ARG_ENTRY);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootview = inflater.inflate(R.layout.fragment_recycle, container, false);

		mRecyclerView = (RecyclerView) rootview.findViewById(R.id.items_list);
		// Adds the 12 dp gap defined by the inner decoration class below each item.
		mRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration());

		PreCachingLayoutManager layoutManager = new PreCachingLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		// Extends the layout space by one screen height so that rows beyond the visible area are
		// laid out ahead of time.
		layoutManager.setExtraLayoutSpace(UITools.getScreenHeight(getActivity()));

		mRecyclerView.setLayoutManager(layoutManager);

		final Insertion.Display display = BaseHomeActivity.mInsertion != null?BaseHomeActivity.mInsertion.mDisplay:null;
		mActivity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);

		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Toaster handling applies only when the home activity holds an insertion with a
				// displayable toaster.
				if (display != null && display.isDisplayable(display.toaster, getActivity())) {
					if (dy > 0) {
						mHandler.removeCallbacks(mRunGetToaster);
						// Each downward scroll removes and reposts the task, so the toaster
						// appears only after scrolling stops for the full delay; the delay is read
						// in seconds, so 4 becomes 4000 ms.
						mHandler.postDelayed(mRunGetToaster, Integer.valueOf(Utils.isTablet(getActivity()) ? BaseHomeActivity.mInsertion.mDisplay.toaster.tablet_toaster_delay_before_display : BaseHomeActivity.mInsertion.mDisplay.toaster.smartphone_toaster_delay_before_display)*1000);

					} else {
						mHandler.removeCallbacks(mRunGetToaster);
						ToasterManager.getInstance().removeCallToaster();
					}
				}
			}
		});

		// Entries that are not the front page lose their padding on phones; tablets and the front
		// page keep the layout's padding.
		if (!mMenuEntry.isUne() && !Constant.IS_TABLET) {
			rootview.setPadding(0, 0, 0, 0);
		}

		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Any change of scroll state hides a connection snackbar that is currently shown.
				if (snackbarConnection != null && snackbarConnection.isShown()) {
					snackbarConnection.dismiss();
				}
			}
		});

		setAdapter();

		mSwipeRefreshLayout = (SwipeRefreshLayout) rootview.findViewById(R.id.items_refreshLayout);
		mSwipeRefreshLayout.setOnRefreshListener(this);

		mProgressView = rootview.findViewById(R.id.items_progress);

		return rootview;
	}

	@Override
	public void onFragmentHide() {
		cancelRequest();
	}

	@Override
	public void onFragmentShown(boolean pFromDeeplink) {
		// The load runs 500 ms after the page is shown, and loadList returns early if the fragment
		// is hidden by then.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				loadList();
			}
		}, 500);

	}

	public String getUrl() {
		String url;
		// Sectioned entries use their own URL field; a value not starting with "http" is treated
		// as a path and prefixed with the API host.
		if (mMenuEntry.isSectionned()) {
			url = mMenuEntry.mUrlSectionned;
		} else {
			url = mMenuEntry.mUrl;
		}

		if (!url.startsWith("http")) {
			url = "https://api.news-site.example" + url;
		}
		return url;
	}

	/**
	 * The request is identified by its URL, so this cancels the same request that loadList
	 * started.
	 */
	public void cancelRequest() {
		Parser.cancelRequest(getUrl());
	}

	public void loadList() {

		if (isHidden()) {
			cancelRequest();
			return;
		}

		updateAdList();

		// Connectivity is checked only for pull-to-refresh; a first load shows the spinner and
		// goes straight to the request, letting the error path handle being offline.
		if (!mSwipeRefreshLayout.isRefreshing()) {
			mProgressView.setVisibility(View.VISIBLE);
		} else if (!Connectivity.isConnected(mActivity)) {
			// Chooses the "no data" text when mobile data is off and "no connection" otherwise,
			// and stops the refresh indicator before returning.
			if (mActivity == null || !Connectivity.isDataEnabled(mActivity)) {
				snackbarConnection.setText(R.string.no_data);
				mSwipeRefreshLayout.setRefreshing(false);
				snackbarConnection.show();
			} else {
				snackbarConnection.setText(R.string.no_connection);
				mSwipeRefreshLayout.setRefreshing(false);
				snackbarConnection.show();
			}
			return;
		}

		final String url = getUrl();

		Parser.getJsonObjectFromServer(url, true, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				JSONArray dataJsonArray = response.optJSONArray("response");

				try {
					// A missing "response" array reaches the parser as null; a
					// NullPointerException there ends with an empty display instead of a crash.
					displayArticles(getArticleListFromJson(dataJsonArray, mActivity));
				} catch (NullPointerException e) {
					Log.e(TAG, "loadList: null pointer exception", e);
					displayArticles(null);
				}

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Parser.displayError(error);
				if (error instanceof NoConnectionError) {
					if (mActivity != null && Connectivity.isDataEnabled(mActivity)) {
						snackbarConnection.setText(R.string.no_connection);
						snackbarConnection.show();
					} else {
						snackbarConnection.setText(R.string.no_data);
						snackbarConnection.show();
					}
				}
				try {

					// Any failure here, such as no cache entry or invalid JSON, is caught below
					// and ends with an empty display.
					Cache.Entry entry = Parser.getCache(url);
					JSONObject cacheResponse = new JSONObject(new String(entry.data));

					JSONArray dataJsonArray = cacheResponse.optJSONArray("response");

					displayArticles(getArticleListFromJson(dataJsonArray, getActivity().getApplicationContext()));

				} catch (Exception e) {
					displayArticles(null);
				}

			}
		});
	}

	private void displayArticles(List<Article> pArticles) {

		// The callbacks can arrive after the fragment or its activity has gone, so both cases drop
		// the result.
		if (isDetached()) {
			return;
		}

		if (Utils.isActivityDestroyed(mActivity)) {
			return;
		}

		// Hides whichever indicator loadList showed: the pull-to-refresh spinner, or the progress
		// view for a normal load.
		if (mSwipeRefreshLayout.isRefreshing()) {
			mSwipeRefreshLayout.setRefreshing(false);
		} else {
			mProgressView.setVisibility(View.GONE);
		}

		mRecycleAdapter.refresh(pArticles, null);
	}

	public void setAdapter() {

		if (Constant.IS_TABLET) {
			mRecycleAdapter = new TabletListAdapter(mActivity, mMenuEntry);
		} else {
			mRecycleAdapter = new SmartphoneListAdapter(mActivity, mMenuEntry);
		}

		mRecyclerView.setAdapter(mRecycleAdapter);
	}

	/**
	 * Copies the current items before setAdapter replaces the adapter, then shows them again
	 * without a new request; with no adapter yet, null is passed.
	 */
	public void onOrientationChanged() {
		List<Article> articles = null;

		if (mRecycleAdapter != null) {
			articles = new ArrayList<>();
			articles.addAll(mRecycleAdapter.mList);
		}

		setAdapter();
		displayArticles(articles);
	}

	@Override
	public void onRefresh() {
		loadList();
	}

	private class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

		private final int mVerticalSpaceHeight;

		public VerticalSpaceItemDecoration() {
			mVerticalSpaceHeight = UITools.dpToPx(mActivity, 12);
		}

		@Override
		public void getItemOffsets(Rect pOutRect, View pView, RecyclerView pParent, RecyclerView.State pState) {
			// Each item gets space only below it; the other three sides get none.
			pOutRect.top = 0;
			pOutRect.bottom = mVerticalSpaceHeight;
			pOutRect.left = 0;
			pOutRect.right = 0;
		}
	}
}
