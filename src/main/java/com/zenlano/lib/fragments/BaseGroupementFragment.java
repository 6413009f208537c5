/*
 * Shows one groupement (an article that holds other articles) as a list. onCreateView builds the
 * list with an empty adapter and asks the server for the full groupement by channel slug and id. A
 * usable answer replaces mGroupement, installs a new adapter and, through onFragmentShown, runs
 * loadList 500 ms later. loadList gives every sub-article a collection that links to up to five of
 * its siblings, then passes a copy of the list to the adapter. Answers that arrive while the app
 * is in the background set mAnswerDropped, and onResume fetches again. The toolbar's back
 * ImageButton puts mPreviousList into ArticleActivity.mList before leaving.
 */
package com.zenlano.lib.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.zenlano.lib.ActivityLifecycle;
import com.zenlano.lib.App;
import com.zenlano.lib.Constant;
import com.zenlano.lib.R;
import com.zenlano.lib.activities.ArticleActivity;
import com.zenlano.lib.adapters.SmartphoneListAdapter;
import com.zenlano.lib.adapters.TabletListAdapter;
import com.zenlano.lib.managers.PreCachingLayoutManager;
import com.zenlano.lib.objects.Article;
import com.zenlano.lib.tools.Connectivity;
import com.zenlano.lib.tools.Parser;
import com.zenlano.lib.tools.UITools;
import com.zenlano.lib.tools.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BaseGroupementFragment extends BaseListFragment implements SwipeRefreshLayout.OnRefreshListener
{
	public static final String TAG = "BaseGroupementFragment";

	public static final String ARG_ARTICLE = "article";
	public static final String ARG_PUSH = "from_push";
	public static final String ARG_PREVIOUS_LIST = "previous_list";

	/**
	 * Set by setArrow to the last ImageButton child of the toolbar it is given.
	 */
	public ImageButton mArrowView;
	/**
	 * The list the caller was showing, handed back through ArticleActivity.mList when the arrow is
	 * clicked; onCreate replaces it with the argument's list whenever arguments exist.
	 */
	public List<Article> mPreviousList = new ArrayList<>();
	public Article mGroupement;
	/**
	 * True only between a background-dropped answer and the next onResume, which clears it and
	 * requests again, so each dropped answer causes one new request.
	 */
	private boolean mAnswerDropped = false;

	public static BaseGroupementFragment newInstance(Article groupement, boolean isPush, boolean firstPageDisplayed ,ArrayList<Article> previousList) {
		BaseGroupementFragment fragment = new BaseGroupementFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_ARTICLE, groupement);
		args.putBoolean(ARG_PUSH, isPush);
		args.putBoolean("firstpage_displayed", firstPageDisplayed);
		args.putParcelableArrayList(ARG_PREVIOUS_LIST, previousList);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The groupement from the arguments is only a seed: its id and channel build the request
		// URL, and a usable answer then replaces it.
		if (getArguments() != null) {
			mGroupement = getArguments().getParcelable(ARG_ARTICLE);
			mPreviousList = getArguments().getParcelableArrayList(ARG_PREVIOUS_LIST);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.app_bar_groupement, container, false);


		mRecyclerView = rootView.findViewById(R.id.items_list);
		mRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration());
		PreCachingLayoutManager layoutManager = new PreCachingLayoutManager(getActivity());
		layoutManager.setOrientation(RecyclerView.VERTICAL);
		layoutManager.setExtraLayoutSpace(UITools.getScreenHeight(getActivity()));
		mRecyclerView.setLayoutManager(layoutManager);
		// A first page's delayed loadList can run before the answer, and it ends in
		// mRecycleAdapter.refresh.
		setAdapter();
		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Any scroll state change hides the connection snackbar; it is created in
				// onActivityCreated, after this view, so it can still be null here.
				if (snackbarConnection != null && snackbarConnection.isShown()) {
					snackbarConnection.dismiss();
				}
			}
		});

		mSwipeRefreshLayout = rootView.findViewById(R.id.items_refreshLayout);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		// The pull gesture stays off, so onRefresh does not run from a swipe unless the layout is
		// enabled elsewhere.
		mSwipeRefreshLayout.setEnabled(false);

		mProgressView = rootView.findViewById(R.id.items_progress);
		// The request starts here, so mProgressView must be assigned first; the method shows it
		// right away.
		getGroupementArticles();
		
		return rootView;
	}

	/**
	 * The toolbar must contain an ImageButton child; when there are several, the loop keeps the
	 * last one.
	 */
	public void setArrow(Toolbar toolbar){
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			View v = toolbar.getChildAt(i);
			if (v instanceof ImageButton) {
				mArrowView = (ImageButton) v;
			}
		}

		mArrowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fragmentManager = mActivity.getFragmentManager();
				Fragment oneArticleFragment = fragmentManager.findFragmentByTag("one_article");
				// The caller's list goes back into the static ArticleActivity.mList before
				// navigating, whichever branch follows.
				ArticleActivity.mList = mPreviousList;
				// With a fragment tagged "one_article" present, one back-stack entry is popped;
				// otherwise the whole activity closes.
				if (oneArticleFragment != null) {
					fragmentManager.popBackStack();
				} else {
					mActivity.finish();
				}
			}
		});
	}


	private void getGroupementArticles(){
		mProgressView.setVisibility(View.VISIBLE);

		// Falls back to "actualite" when the groupement, its channel or its slug is missing or
		// blank; a slug of "sport" would be used as is.
		String channelSlug = "actualite";
		if (mGroupement != null
				&& mGroupement.mChannel != null 
				&& mGroupement.mChannel.slug != null
				&& !Utils.isBlank(mGroupement.mChannel.slug)){
			channelSlug = mGroupement.mChannel.slug;
		}

		// The configured template, or the fallback, is formatted with the slug first and the
		// groupement id second.
		String url = String.format(App.getInstance().getValue("url_one_article", "https://api.magazine.example"),
				channelSlug,
				mGroupement.mId);

		Parser.getJsonObjectFromServer(url, true, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				// Responses that arrive while the app is in the background or the activity is
				// destroyed are dropped without touching any view; onResume asks again for one
				// dropped in the background.
				if(ActivityLifecycle.get().isBackground()){
					mAnswerDropped = true;
					return;
				}
				if (Utils.isActivityDestroyed(getActivity())) {
					return;
				}
				Gson gson = new Gson();
				Article article = gson.fromJson(json.optString("response"), Article.class);
				// Only an answer that has at least one sub-article is accepted; it becomes
				// mGroupement, and loadList later reads its mArticles.
				if (article != null && article.mArticles != null && article.mArticles.size() > 0) {
					article.changeTags();
					mGroupement = article;
					// A new adapter is installed before onFragmentShown schedules loadList, so the
					// delayed refresh fills this new adapter.
					setAdapter();
					onFragmentShown(false);
					
					mProgressView.setVisibility(View.GONE);
				}else {
					mProgressView.setVisibility(View.GONE);
					Utils.getSnackbar(mSwipeRefreshLayout, R.string.content_not_loaded, Snackbar.LENGTH_LONG).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network errors end the same way as an empty answer: progress hidden and the long
				// "content not loaded" snackbar shown.
				Parser.displayError(error);
				
				mProgressView.setVisibility(View.GONE);
				Utils.getSnackbar(mSwipeRefreshLayout, R.string.content_not_loaded, Snackbar.LENGTH_LONG).show();
			}
		});		
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mAnswerDropped) {
			mAnswerDropped = false;
			getGroupementArticles();
		}
	}

	@Override
	public void onFragmentShown(boolean fromDeeplink){
		if(mGroupement != null) 
			FirebaseCrashlytics.getInstance().setCustomKey("elementId", mGroupement.mId);


		// The 500 ms delay runs loadList through the Handler made with the fragment;
		// displayArticles later returns early if the fragment has detached or the activity is
		// gone.
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run(){
				loadList();
			}
		}, 500L);
	}


	@Override
	public void onFragmentHide() {
	}

	/**
	 * Rebuilds the list from the mGroupement already in memory, with no network call, so
	 * mGroupement.mArticles must be non-null. The progress view shows unless a swipe refresh is
	 * running; during a refresh while offline, the spinner stops and the snackbar reads
	 * no_connection if mobile data is on, or no_data otherwise.
	 */
	public void loadList(){
		updateAdList();

		if(!mSwipeRefreshLayout.isRefreshing()){
			mProgressView.setVisibility(View.VISIBLE);
		}else {
			if (!Connectivity.isConnected(mActivity)) {
				if(mActivity != null && Connectivity.isDataEnabled(mActivity)){
					snackbarConnection.setText(R.string.no_connection);
					mSwipeRefreshLayout.setRefreshing(false);
					snackbarConnection.show();
				}else {
					snackbarConnection.setText(R.string.no_data);
					mSwipeRefreshLayout.setRefreshing(false);
					snackbarConnection.show();
				}
			}
		}

		// Each sub-article gets a fresh collection that points at its siblings, recomputed on
		// every load.
		for (Article article : mGroupement.mArticles) {

			article.mCollections = getRelativeLinksFromGroupement(article.mId);
		}

		// A copy goes to the adapter, so the adapter does not hold the mGroupement.mArticles list
		// itself.
		List<Article> listArticle = new ArrayList<>();
		listArticle.addAll(mGroupement.mArticles);
		displayArticles(listArticle, mGroupement);
	}

	public void displayArticles(List<Article> listArticle, Article groupement){
		// Guards the delayed call: nothing is touched once the fragment is detached or the
		// activity is destroyed.
		if(isDetached()) {
			return;
		}
		if (Utils.isActivityDestroyed(mActivity)) {
			return;
		}

		// Hides whichever indicator loadList turned on: the swipe spinner during a refresh, the
		// progress view otherwise.
		if (mSwipeRefreshLayout.isRefreshing()) {
			mSwipeRefreshLayout.setRefreshing(false);
		}else {
			mProgressView.setVisibility(View.GONE);
		}

		mRecycleAdapter.refresh(listArticle, groupement);
		
		FragmentManager fragmentManager = mActivity.getFragmentManager();
		// After the refresh, the fragment tagged "groupement" (possibly this one) reloads read
		// flags and ad rows in its own adapter.
		Fragment currentFragment = fragmentManager.findFragmentByTag("groupement");
		if (currentFragment != null && currentFragment instanceof BaseListFragment){
			BaseListFragment baseListfragment = (BaseListFragment) currentFragment;
			baseListfragment.updateReadList();
			baseListfragment.updateAdList();
		}
	}


	/**
	 * A new adapter is made on every call, chosen by Constant.IS_TABLET and started with a null
	 * list; callers fill it through refresh.
	 */
	public void setAdapter() {
		if (Constant.IS_TABLET) {
			mRecycleAdapter = new TabletListAdapter(mActivity, null);
		}else{
			mRecycleAdapter = new SmartphoneListAdapter(mActivity, null);
		}
		mRecyclerView.setAdapter(mRecycleAdapter);
	}

	/**
	 * Called when orientation chnaged
	 */
	public void onOrientationChanged() {
		// The current rows are copied before setAdapter replaces the adapter, then shown again in
		// the new one; with no adapter, null is passed on.
		List<Article> newList = null;
		if (mRecycleAdapter != null) {
			newList = new ArrayList<>();
			newList.addAll(mRecycleAdapter.mList);
		}
		setAdapter();
		displayArticles(newList, mGroupement);
	}

	@Override
	public void onRefresh() {
		loadList();
	}


	/**
	 * For id B in a groupement A,B,C,D,E,F,G, the siblings are A,C,D,E,F,G; the cap keeps
	 * A,C,D,E,F. The result is one collection describing the groupement with those five links, or
	 * an empty list when mGroupement is null.
	 */
	private List<Article.Collection> getRelativeLinksFromGroupement(String id) {

		List<Article> listArticle = new ArrayList<>();

		if (mGroupement != null &&  mGroupement.mArticles !=null) {
			for (Article article : mGroupement.mArticles) {

				if (!article.mId.equals(id)) {
					listArticle.add(article);
				}
			}
			// Caps the siblings at five: a size of 5 is unchanged and 6 or more keeps the first
			// five.
			if(listArticle.size() > 4){
				listArticle = listArticle.subList(0, 5);
			}
		}

		List<Article.RelatedLinks> relatedLinks = new ArrayList<>();

		for (Article article : listArticle) {
			Article.RelatedLinks relatedLink = new Article.RelatedLinks();
			relatedLink.id = article.mId;
			relatedLink.url = article.mUrl;
			relatedLink.type = article.mType;
			relatedLink.channel = article.mChannel;
			relatedLink.title = article.mTitle;
			relatedLink.images = article.mImages;

			relatedLinks.add(relatedLink);
		}
		List<Article.Collection> collections = new ArrayList<>();

		if (mGroupement != null) {
			Article.Collection collection = new Article.Collection();
			collection.id = mGroupement.mId;
			collection.title = mGroupement.mTitle;
			collection.lead = mGroupement.mLead;
			collection.url = mGroupement.mUrl;
			collection.images =mGroupement.getLeadImage();
			collection.channel = mGroupement.mChannel;
			collection.related_links = relatedLinks;
			collections.add(collection);
		}
		return collections;
	}

	class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

		/**
		 * 8 dp is converted to pixels once, when the decoration is created in onCreateView, so
		 * mActivity must already be set by then.
		 */
		private final int mVerticalSpaceHeight = UITools.dpToPx(mActivity, 8);

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			// Only a bottom gap is added, so each item, the last one included, is followed by 8
			// dp.
			outRect.top = 0;
			outRect.bottom = mVerticalSpaceHeight;
			outRect.left = 0;
			outRect.right = 0;
		}
	}

}
