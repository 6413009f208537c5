/*
 * Shows articles in a swipeable pager and also opens a single article by id. The list overload of
 * displayArticleActivity fills the static mList and starts this activity with the target id and
 * flags. onCreate finds that id in mList and opens the pager there. The adapter builds a phone or
 * tablet fragment for each entry and keeps weak references, so lifecycle callbacks, back presses,
 * comment results and page swipes can be sent to the current page's fragment. The channel overload
 * fetches one article from a URL template instead, falls back to the cached reply on error, and
 * starts GroupementActivity or OneArticleActivity.
 */
package com.zenlano.lib.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.zenlano.lib.ActivityLifecycle;
import com.zenlano.lib.App;
import com.zenlano.lib.Constant;
import com.zenlano.lib.R;
import com.zenlano.lib.fragments.ArticleFragment;
import com.zenlano.lib.fragments.BaseArticleFragment;
import com.zenlano.lib.fragments.TabletArticleFragment;
import com.zenlano.lib.managers.SmartAdManager;
import com.zenlano.lib.objects.Article;
import com.zenlano.lib.tools.Parser;
import com.zenlano.lib.tools.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Article activity display the selected article
 *
 */
public class ArticleActivity extends FullVideoActivity implements
		BaseArticleFragment.CloseListener {

	/**
	 * The list launcher writes these extras and onCreate reads them back.
	 */
	public static final String ARG_ARTICLE_ID = "article_id";
	public static final String ARG_ARTICLE_GROUPEMENT = "article_from_groupement";
	public static final String ARG_ARTICLE_PUSH = "article_from_push";

	public Activity mActivity;
	public static final String TAG = "ArticleActivity"; // Tag
	/**
	 * Bound to the main looper, so the progress dialog is set up and shown on the UI thread.
	 */
	public static final Handler UIHandler = new Handler(Looper.getMainLooper());
	/**
	 * Static and shared between the launcher and every instance. The adapter reads it for its
	 * count and items, so it must be filled before the activity is created.
	 */
	public static List<Article> mList = new ArrayList<Article>(); // Article list
	private ArticlePagerAdapter mArticleAdapter; // Pageradapter of the activity
	public ViewPager pager; // Viepager
	/**
	 * An index into mList. onCreate sets it from the article id, and onRefreshPage updates it on
	 * each swipe. If no id matches, it stays 0.
	 */
	private int mCurrentPosition = 0; // Current page position
	private boolean mFromPush = false; // True if article comes from push
	private boolean mFromGroupement = false; // True if article comes from groupement
	/**
	 * Lets onResume send the first-shown callback only once for each instance.
	 */
	private boolean mFirstDisplay = true; // True if this is the first display of the activity

	/**
	 *
	 * @param activity
	 * @param data
	 * @param articleId
	 * @param fromPush
	 * @param fromGroupement
	 */
	public static void displayArticleActivity(Activity activity,
			List<Article> data, String articleId, boolean fromPush,
			boolean fromGroupement) {
		// Replaces the shared list before the activity starts, so that onCreate can look up
		// articleId in it.
		mList.clear();
		mList.addAll(data);
		Intent intent = new Intent(activity, ArticleActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString(ARG_ARTICLE_ID, articleId);
		bundle.putBoolean(ARG_ARTICLE_PUSH, fromPush);
		bundle.putBoolean(ARG_ARTICLE_GROUPEMENT, fromGroupement);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}

	/**
	 * Load article from service
	 *
	 * @param view View which display the snackbar on error
	 * @param context Activity
	 * @param channel Site key
	 * @param articleId Article key
	 */
	public static void displayArticleActivity(final View view, final Activity context, String channel, final String articleId) {
		// Delegates to the full overload with fromPush set to false.
		displayArticleActivity(view, context, channel, articleId, false);
	}

	/**
	 * Load article from service
	 *
	 * @param view View which display the snackbar on error
	 * @param context Activity
	 * @param channel Site key
	 *      @param articleId Article key
	 * @param fromPush True if comes from push
	 */
	public static void displayArticleActivity(final View view, final Activity context, String channel, final String articleId, final boolean fromPush) {
		Log.i(TAG, "displayArticleActivity channel: " + channel + " articleId: " + articleId);
		// Created here but shown from a posted runnable. The response and error listeners dismiss
		// it.
		final ProgressDialog progress = new ProgressDialog(context, R.style.AppCompatDialogStyle);
		UIHandler.post(new Runnable() {
			@Override public void run() {
				progress.setMessage(context.getString(R.string.loading));
				progress.setCancelable(true);
				progress.setIndeterminate(true);
				// A transparent window background is only set below Lollipop.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				}
				progress.show();
			}
		});
		// The template comes from App.getValue under url_one_article, with a fallback. channel and
		// articleId fill its format specifiers in that order.
		final String articleUrl = String.format(App.getInstance().getValue("url_one_article", "https://api.example"), channel, articleId);
		Parser.getJsonObjectFromServer(articleUrl, true, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// If the app is in the background or the caller is gone, nothing is launched and
				// the dialog is dismissed only when its activity still exists.
				if (ActivityLifecycle.get().isBackground() || Utils.isActivityDestroyed(context)) {
					// A destroyed caller's dialog has left its window already.
					if (!Utils.isActivityDestroyed(context)) {
						progress.dismiss();
					}
					return;
				}
				// optString returns an empty string when the key is absent, and Gson turns that
				// into null, which leads to the branch below.
				Article article = new Gson().fromJson(response.optString("response"), Article.class);
				// A reply without its article shows the not-loaded message.
				if (article == null) {
					progress.dismiss();
					Utils.displayDialog(context, R.string.article_not_loaded, android.R.string.ok, null, -1, null);
					return;
				}
				// The context and the tag change are applied before the article is parceled into
				// the intent.
				article.setmContext(context);
				article.changeTags();
				// Both targets receive the article under "article_id" and the flag under
				// "from_push". These key strings differ from this class's ARG_ constants.
				if (article.isTypeGroupement()) {
					Intent intent = new Intent(context, GroupementActivity.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("article_id", article);
					bundle.putBoolean("from_push", fromPush);
					intent.putExtras(bundle);
					context.startActivity(intent);
				} else {
					// Show one article
					Intent intent = new Intent(context, OneArticleActivity.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("article_id", article);
					bundle.putBoolean("from_push", fromPush);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
				progress.dismiss();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					if (ActivityLifecycle.get().isBackground() || Utils.isActivityDestroyed(context)) {
						return;
					}
					// Load cache
					Cache.Entry entry = Parser.getCache(articleUrl);
					String json = new String(entry.data);
					JSONObject response = new JSONObject(json);
					Article article = new Gson().fromJson(response.optString("response"), Article.class);
					article.setmContext(context);
					article.changeTags();
					// Show one article
					Intent intent = new Intent(context, OneArticleActivity.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("article_id", article);
					bundle.putBoolean("from_push", fromPush);
					intent.putExtras(bundle);
					context.startActivity(intent);
				} catch (Exception e) {
					// The error is shown as a dialog when no view was passed, or as a snackbar on
					// the given view.
					Parser.displayError(error);
					if (view == null) {
						Utils.displayDialog(context, R.string.article_not_loaded, android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}, -1, null);
					} else {
						Utils.getSnackbar(view, R.string.article_not_loaded, Snackbar.LENGTH_LONG).show();
					}
				} finally {
					// Runs on every error path, including the early background return, so the
					// dialog never stays up after an error.
					progress.dismiss();
				}
			}
		});
	}

	/**
	 * Pager adapter
	 *
	 * 
	 */
	private class ArticlePagerAdapter extends FragmentStatePagerAdapter {
		// Sparse Array to keep track of registered fragments in memory
		private SparseArray<WeakReference<Fragment>> mPageReferenceMap = new SparseArray<WeakReference<Fragment>>();
		/**
		 * True only until the first instantiateItem call. That first fragment is flagged as the
		 * start page only if its position is mCurrentPosition, and only that call runs
		 * overlayStep.
		 */
		private boolean mStartPage = true;

		public ArticlePagerAdapter() {
			super(getFragmentManager());
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes the pager rebuild every page whenever the data set
			// changes.
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the fragment registered in instantiateItem rather than a new one. The base
			// class calls this to create the page, and the activity uses it to reach the live
			// fragment. It returns null when the page was never created or has been collected.
			return getFragment(position);
		}

		/**
		 * Get fragment from sparse array
		 *
		 * @param position
		 *            Fragment position
		 */
		public Fragment getFragment(int position) {
			WeakReference<Fragment> weakReference = mPageReferenceMap.get(position);
			if (weakReference != null) {
				return weakReference.get();
			} else {
				return null;
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// Removing the entry on destroy makes getItem return null for pages the pager has
			// dropped, which is why every caller checks for null.
			mPageReferenceMap.remove(position);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			BaseArticleFragment fragment;
			if (Constant.IS_TABLET) {
				// Constant.IS_TABLET selects the fragment type. onConfigurationChanged casts to
				// TabletArticleFragment only on that tablet path.
				fragment = TabletArticleFragment.newInstance(mList.get(position), mStartPage && position == mCurrentPosition, mFromPush, mFromGroupement);
			} else {
				fragment = ArticleFragment.newInstance(mList.get(position), mStartPage && position == mCurrentPosition, mFromPush, mFromGroupement);
			}
			fragment.setVideoListener(mVideoListener);
			if (mStartPage) {
				overlayStep(mActivity);
			}
			// Registered before super.instantiateItem, so that when the base class calls getItem
			// it gets back this same fragment.
			mPageReferenceMap.put(position, new WeakReference<Fragment>(fragment));
			if (mStartPage) {
				mStartPage = false;
			}
			return super.instantiateItem(container, position);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		if (isFinishing()) {
			return;
		}
		Utils.lockScreen(this);
		setContentView(R.layout.activity_article);
		setClose();

		// Get the current position
		if (getIntent().hasExtra(ARG_ARTICLE_ID)) {
			String id = getIntent().getStringExtra(ARG_ARTICLE_ID);
			// A linear search on mId. For example, with ids a, b and c and an intent id of c, the
			// pager opens at position 2.
			for (int i = 0; i < mList.size(); i++) {
				Article article = mList.get(i);
				if (article.mId.equals(id)) {
					mCurrentPosition = i;
					break;
				}
			}
		}

		if (getIntent().hasExtra(ARG_ARTICLE_GROUPEMENT)) {
			mFromGroupement = getIntent().getBooleanExtra(ARG_ARTICLE_GROUPEMENT, false);
		}

		if (getIntent().hasExtra(ARG_ARTICLE_PUSH)) {
			mFromPush = getIntent().getBooleanExtra(ARG_ARTICLE_PUSH, false);
		}

		// The fullscreen video close button is routed to whichever page is current.
		mCloseVideoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseArticleFragment fragment = (BaseArticleFragment) mArticleAdapter.getItem(mCurrentPosition);
				if (fragment != null) {
					fragment.closeVideoFullScreen();
				}
			}
		});
		pager = (ViewPager) findViewById(R.id.article_pager);
		mArticleAdapter = new ArticlePagerAdapter();
		pager.setAdapter(mArticleAdapter);
		// The listener is added after setCurrentItem, so the opening position does not go through
		// onRefreshPage. The first page gets its shown callback from onResume instead.
		pager.setCurrentItem(mCurrentPosition);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				onRefreshPage(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only tablets redo the screen setup and notify fragments about the orientation change.
		if (!Constant.IS_TABLET) {
			return;
		}
		App.getInstance().initScreen(this);
		TabletArticleFragment fragment = (TabletArticleFragment) mArticleAdapter.getItem(mCurrentPosition);
		if (fragment != null) {
			fragment.onOrientationChanged();
		}
		// The current page and one neighbour on each side are notified, within bounds. At position
		// 0, for example, only position 1 is notified as a neighbour.
		if (mCurrentPosition - 1 >= 0) {
			fragment = (TabletArticleFragment) mArticleAdapter.getItem(mCurrentPosition - 1);
			if (fragment != null) {
				fragment.onOrientationChanged();
			}
		}
		if (mCurrentPosition + 1 < mArticleAdapter.getCount()) {
			fragment = (TabletArticleFragment) mArticleAdapter.getItem(mCurrentPosition + 1);
			if (fragment != null) {
				fragment.onOrientationChanged();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		BaseArticleFragment fragment = (BaseArticleFragment) mArticleAdapter.getItem(mCurrentPosition);
		if (fragment != null) {
			// The current page is told it is hidden whenever the activity pauses.
			fragment.onFragmentHide(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		BaseArticleFragment fragment = (BaseArticleFragment) mArticleAdapter.getItem(mCurrentPosition);
		if (fragment != null) {
			fragment.loadMelsadexVideo();
		}
		// The overlay is attached to the thumbnail container each time the activity starts.
		SmartAdManager.getInstance().displayOverlay(this, (ViewGroup) findViewById(R.id.article_thumbnail_container));
	}

	@Override
	protected void onStop() {
		super.onStop();
		BaseArticleFragment fragment = (BaseArticleFragment) mArticleAdapter.getItem(mCurrentPosition);
		if (fragment != null) {
			// Cancels the current page's video on stop, the counterpart of the load in onStart.
			fragment.cancelMelsadexVideo();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mFirstDisplay) {
			BaseArticleFragment fragment = (BaseArticleFragment) mArticleAdapter.getItem(mCurrentPosition);
			if (fragment != null) {
				fragment.onFragmentShown(true, false);
			}
			mFirstDisplay = false;
		}
	}

	@Override
	public void onBackPressed() {
		BaseArticleFragment fragment = (BaseArticleFragment) mArticleAdapter.getItem(mCurrentPosition);
		// If the fragment handles the back press and returns true, the activity does not close.
		if (fragment != null && fragment.onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results from CommentActivity are handled. The posted message arrives in the
		// data_message extra and goes to the current page.
		if (requestCode == CommentActivity.REQUEST_CODE) {
			BaseArticleFragment fragment = (BaseArticleFragment) mArticleAdapter.getItem(mCurrentPosition);
			if (fragment != null && data != null) {
				fragment.onCommentPosted(data.getStringExtra("data_message"));
			}
		}
	}

	@Override
	public void onClosed() {
		// Returns early once the activity is destroyed, because the adapter's fragments may no
		// longer be usable.
		if (Utils.isActivityDestroyed(this)) {
			return;
		}
		BaseArticleFragment fragment = (BaseArticleFragment) mArticleAdapter.getItem(mCurrentPosition);
		if (fragment != null) {
			fragment.displayRelativeLinks();
		}
	}

	/**
	 * Creates the article menu
	 *
	 * @param menu
	 *            Layout
	 * @return true
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.article, menu);
		return true;
	}

	/**
	 * Called on page swipe
	 *
	 * @param position Page position
	 */
	private void onRefreshPage(int position) {
		// The old page's video is cancelled using the old mCurrentPosition before the index moves.
		// Reversing these steps would cancel the new page's video instead.
		BaseArticleFragment fragment = (BaseArticleFragment) mArticleAdapter.getItem(mCurrentPosition);
		if (fragment != null) {
			fragment.cancelMelsadexVideo();
		}
		mCurrentPosition = position;
		fragment = (BaseArticleFragment) mArticleAdapter.getItem(position);
		if (fragment != null) {
			fragment.loadMelsadexVideo();
			// The new page is marked shown and read, and the overlay step runs again on each swipe
			// that reaches a live fragment.
			fragment.onFragmentShown(false, true);
			fragment.setRead();
			overlayStep(this);
		}
	}
}
