/*
 * Hosts a single article fragment; Constant.IS_TABLET chooses between the tablet and phone
 * variants. The fragment is built from the intent's parcelled article and its push and groupement
 * flags, and is found again by tag after the activity is recreated. The full-screen video close
 * button and the video listener from FullVideoActivity are wired to the fragment. On pause, the
 * fragment's pending runnable is removed from its handler.
 */
package com.zenlano.lib.activities;

import android.os.Bundle;
import android.view.View;

import com.zenlano.lib.Constant;
import com.zenlano.lib.R;
import com.zenlano.lib.fragments.ArticleFragment;
import com.zenlano.lib.fragments.BaseArticleFragment;
import com.zenlano.lib.fragments.TabletArticleFragment;
import com.zenlano.lib.objects.Article;
import com.zenlano.lib.tools.Utils;

public class OneArticleActivity extends FullVideoActivity {
	/* LOGCAT */
	public static final String TAG = OneArticleActivity.class.getSimpleName();
	/**
	 * This tag is used when committing the fragment and when finding it again after recreation, so
	 * both uses must stay the same.
	 */
	public static final String FRAGMENT_TAG = "single";

	public static final String ARG_ARTICLE = "article_id";
	public static final String ARG_FROM_PUSH = "from_push";
	public static final String ARG_FROM_GROUPEMENT = "from_groupement";

	/* DISPLAY */
	BaseArticleFragment mArticleFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing()) {
			return;
		}

		Utils.lockScreen(this);
		setContentView(R.layout.activity_one_article);
		setClose();

		/* GET ARTICLE */
		Article article = getIntent().getParcelableExtra(ARG_ARTICLE);
		boolean fromPush = getIntent().getBooleanExtra(ARG_FROM_PUSH, false);
		boolean fromGroupement = getIntent().getBooleanExtra(ARG_FROM_GROUPEMENT, false);

        mCloseVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The null check covers a click that arrives before mArticleFragment has been
                // assigned.
                if (mArticleFragment != null)
                    mArticleFragment.closeVideoFullScreen();
            }
        });

        /* FRAGMENT */
        if (savedInstanceState == null) {
			// A fragment is created only on first launch. On recreation the FragmentManager
			// restores the old one, and a replace here would swap in a fresh fragment and lose its
			// state.
			if (Constant.IS_TABLET) {
				mArticleFragment = TabletArticleFragment.newInstance(article, true, fromPush, fromGroupement);
			} else {
				mArticleFragment = ArticleFragment.newInstance(article, true, fromPush, fromGroupement);
			}

			getFragmentManager().beginTransaction()
					.replace(R.id.article_frame, mArticleFragment, FRAGMENT_TAG)
					.commit();
		} else {
			mArticleFragment = (BaseArticleFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		}
        // This is set on both paths, so a restored fragment also reports its video events to this
        // activity.
        mArticleFragment.setVideoListener(mVideoListener);

        overlayStep(this);
    }

	@Override
	protected void onPause() {
		super.onPause();

		// Removes the fragment's pending runnable so it does not run while the activity is paused.
		if (mArticleFragment != null && mArticleFragment.myHandler != null && mArticleFragment.myRunnable != null) {
			mArticleFragment.myHandler.removeCallbacks(mArticleFragment.myRunnable);
		}
	}
}
