/*
 * Shows one grouped article in a list fragment, picking the tablet or phone fragment from
 * Constant.IS_TABLET. On creation it snapshots the shared ArticleActivity.mList into previousList
 * and hands the fragment a separate copy of it. Pressing back writes the snapshot back into the
 * shared list, so the list is as it was before this screen opened. After recreation the fragment
 * is found again by FRAGMENT_TAG, and on resume and configuration changes the activity asks it to
 * refresh its read and ad lists or re-lay itself out.
 */
package com.zenlano.lib.activities;

import android.content.res.Configuration;
import android.os.Bundle;

import com.zenlano.lib.App;
import com.zenlano.lib.Constant;
import com.zenlano.lib.R;
import com.zenlano.lib.fragments.BaseListFragment;
import com.zenlano.lib.fragments.GroupementFragment;
import com.zenlano.lib.fragments.TabletGroupementFragment;
import com.zenlano.lib.objects.Article;
import com.zenlano.lib.tools.Utils;
import com.zenlano.lib.tools.Xiti;

import java.util.ArrayList;
import java.util.List;

public class GroupementActivity extends BaseActivity {
	public static final String TAG = "GroupementActivity";

	public static final String ARG_ARTICLE = "article_id";
	public static final String ARG_FROM_PUSH = "from_push";
	public static final String FRAGMENT_TAG = "groupement";

	// View
	private BaseListFragment mArticleFragment;

	// Data
	private Article mGroupement;
	private boolean mFromPush;
	private List<Article> previousList = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The base class may already be finishing the activity; returning here avoids inflating a
		// screen that is being torn down.
		if(isFinishing()) {
			return;
		}


		//Check rotation
		Utils.lockScreen(this);

		// Clearing first makes the snapshot hold exactly the current shared list, with no older
		// entries.
		previousList.clear();
		previousList.addAll(ArticleActivity.mList);

		setContentView(R.layout.activity_groupement);

		mGroupement = getIntent().getParcelableExtra(ARG_ARTICLE);
		mFromPush = getIntent().getBooleanExtra(ARG_FROM_PUSH, false);

		// Only a fresh start builds the fragment; after recreation the FragmentManager restores
		// it, so it is looked up by tag instead of adding a duplicate.
		if(savedInstanceState == null) {
			if(Constant.IS_TABLET) {
				// A new ArrayList is passed so the fragment and previousList never share one list
				// instance.
				mArticleFragment = TabletGroupementFragment.newInstance(mGroupement, mFromPush, true, new ArrayList<Article>(previousList));
			} else {
				mArticleFragment = GroupementFragment.newInstance(mGroupement, mFromPush, true, new ArrayList<Article>(previousList));
			}
			getFragmentManager().beginTransaction().replace(R.id.article_frame, mArticleFragment, FRAGMENT_TAG).commit();
		} else {
			mArticleFragment = (BaseListFragment)getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		}
	}

	@Override
	public void onBackPressed() {
		// Restores the shared list from the snapshot before the default back handling closes the
		// activity.
		ArticleActivity.mList.clear();
		ArticleActivity.mList.addAll(previousList);
		super.onBackPressed();

	}
	@Override
	public void onResume() {
		super.onResume();

		if(mArticleFragment != null && mArticleFragment instanceof BaseListFragment) {
			mArticleFragment.updateReadList();
			mArticleFragment.updateAdList();
		}

		if(mGroupement != null) {
			// Sends a tracking screen for the grouped article on every resume, using its type
			// slug.
			Xiti.getInstance(this).sendScreenArticle(mGroupement, mGroupement.mType.slug, false);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		App.getInstance().initScreen(GroupementActivity.this);

		changeOrientation();
	}

	private void changeOrientation() {
		if(mArticleFragment instanceof TabletGroupementFragment) {
			((TabletGroupementFragment)mArticleFragment).onOrientationChanged();
		}
	}
}
