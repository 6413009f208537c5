/*
 * Abstract base for list screens that holds the list view, adapter, progress view, swipe layout,
 * connection snackbar and Handler, all assigned by subclasses. A static parser turns a JSON array
 * into displayable articles marked read or unread. The other methods re-bind adapter rows after
 * read state changes or rebuild ad, event and push-signup rows. mSwipeRefreshLayout must be set
 * before onActivityCreated, because the snackbar is anchored to it there.
 */
package com.zenlano.lib.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.zenlano.lib.R;
import com.zenlano.lib.adapters.BaseListAdapter;
import com.zenlano.lib.managers.ReadManager;
import com.zenlano.lib.objects.Article;
import com.zenlano.lib.objects.Block;
import com.zenlano.lib.objects.MenuEntry;
import com.zenlano.lib.tools.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public  abstract class BaseListFragment extends BaseFragment
{
	public static final String TAG = "BaseListFragment";

	public BaseListAdapter mRecycleAdapter;
	public MenuEntry mMenuEntry;
	public RecyclerView mRecyclerView;
	public View mProgressView;
	public Snackbar snackbarConnection;
	public Handler mHandler = new Handler();
	public SwipeRefreshLayout mSwipeRefreshLayout;

	/**
	 * Each element is parsed with Gson and kept only if displayable; kept articles get their read
	 * flag, context and tags. A null array yields an empty list.
	 */
	public static List<Article> getArticleListFromJson(JSONArray response, Context context) {
		List<Article> list = new ArrayList<>();
		Gson gson = new Gson();
		ReadManager rm = ReadManager.getInstance();
		if (response != null) {
			for (int i = 0 ;i < response.length() ;i++) {
				
				Article article = gson.fromJson(response.optString(i), Article.class);
												
				if (article.isArticleDisplayable()) {
					article.mIsRead = rm.isRead(article.mId);
					article.setmContext(context);
					article.changeTags();
					list.add(article);
				}
			}
		}
		
		// A single groupement with no displayable entry of its own is expanded into its articles

		if(list.size() == 0 && response != null && response.length() == 1) {
			// Runs only when nothing was kept and the array has exactly one element: a lone
			// groupement such as [G{a,b}] gives a and b if they are displayable.
			Article article = gson.fromJson(response.optString(0), Article.class);
			
			if (article != null && article.isTypeGroupement()) {
				for (Article subArticle : article.mArticles) {
					if (subArticle.isArticleDisplayable()) {
						subArticle.mIsRead = rm.isRead(subArticle.mId);
						subArticle.setmContext(context);
						subArticle.changeTags();
						list.add(subArticle);
					}	
				}
			}
		}
		
		return list;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Created after the subclass view exists; before this point snackbarConnection is null.
		snackbarConnection = Utils.getSnackbar(mSwipeRefreshLayout, R.string.no_connection, Snackbar.LENGTH_INDEFINITE);
	}

	public void refreshList() {
		if (mRecycleAdapter != null) {
			for (int i = 0 ; i < mRecycleAdapter.getItemCount() ; i++) {
				mRecycleAdapter.notifyItemChanged(i);
			}
		}
	}

	/**
	 * Relies on mListBlock holding at least getItemCount blocks and on every block item being an
	 * Article. Only blocks with at least one read article are re-bound; other blocks have their
	 * flags updated without a notify.
	 */
	public void updateReadList() {
		ReadManager rm = ReadManager.getInstance();
		if (mRecycleAdapter != null) {
			for (int i = 0 ; i < mRecycleAdapter.getItemCount() ; i++) {
				Block block = mRecycleAdapter.mListBlock.get(i);
				boolean doUpdate = false;
				for (int j = 0; j < block.mItems.size(); j++) {
					Article article = (Article) block.mItems.get(j);
					if (article.isArticleDisplayable()) {
						boolean isRead = rm.isRead(article.mId);
						if (isRead) {
							doUpdate = true;
						}
						article.mIsRead = isRead;
					}
				}
				if (doUpdate) {
					Log.d(TAG, "-------------- AdmobViewHolder updateReadList doUpdate: " + doUpdate);
					mRecycleAdapter.notifyItemChanged(i);
				}
			}
		}
	}


	public void updateAdList() {
		// Cached view holders are discarded first so that rebuilt rows get new holders;
		// mRecyclerView must already exist, as it is used before the adapter null check.
		mRecyclerView.getRecycledViewPool().clear();
		if (mRecycleAdapter != null) {
			mRecycleAdapter.refreshLineAd();
		}
	}

	public void updateEvenement(){
		mRecyclerView.getRecycledViewPool().clear();
		if (mRecycleAdapter != null) {
			mRecycleAdapter.refreshEvenement();
		}
	}

	public void updatePushModule(){
		mRecyclerView.getRecycledViewPool().clear();
		if (mRecycleAdapter != null) {
			mRecycleAdapter.refreshPushInscription();
		}
	}
}
