/*
 * Builds the header of a grouping page: a collapsing toolbar with the grouping's lead image, a
 * legend and a title, plus an up arrow that changes with the collapse. newInstance packs the
 * grouping, the push flag, the first-page flag and the previous articles into the arguments.
 * onViewCreated makes the toolbar the activity's action bar, loads the image, hides the logo, then
 * registers an offset listener. As the app bar scrolls, that listener fades the logo and title in
 * over the second half of the collapse. It shows the arrow only when the bar is fully expanded
 * (white) or fully collapsed (black).
 */
package com.zenlano.lib.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.zenlano.lib.Constant;
import com.zenlano.lib.R;
import com.zenlano.lib.objects.Article;
import com.zenlano.lib.tools.UITools;
import com.zenlano.lib.tools.Utils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Fragment used for displaying a Grouping.
 */
public class GroupementFragment extends BaseGroupementFragment implements SwipeRefreshLayout.OnRefreshListener {
    @SuppressWarnings("unused")
    public static final String TAG = "GroupementFragment";

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     *
     * @param groupement         Grouping associated to the fragment.
     * @param fromPush           Did the fragment come from a push?
     * @param firstPageDisplayed Was the first page already displayed?
     * @param previousList       Previously displayed articles.
     * @return A new instance of fragment GroupementFragment.
     */
    public static GroupementFragment newInstance(Article groupement, boolean fromPush, boolean firstPageDisplayed, ArrayList<Article> previousList) {
        GroupementFragment fragment = new GroupementFragment();
        Bundle args = new Bundle();
        args.putParcelable("article", groupement);
        args.putBoolean("from_push", fromPush);
        args.putBoolean("firstpage_displayed", firstPageDisplayed);
        args.putParcelableArrayList("previous_list", previousList);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onViewCreated(final View rootView, final Bundle savedInstanceState) {
        // A finishing activity gets no setup, which skips the action bar and Glide calls on it.
        if (mActivity.isFinishing()) {
            return;
        }

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // The logo is set before Utils.getToolbarLogoIcon reads its view below, where it is hidden
        // until the app bar collapses.
        toolbar.setLogo(R.drawable.logo_square);
        ((AppCompatActivity) mActivity).setSupportActionBar(toolbar);
        ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) mActivity).getSupportActionBar().setTitle("");

        // The white scrim shows when the bar is collapsed. The built-in title is transparent, so
        // only the custom toolbar_title text is seen, faded by the listener.
        CollapsingToolbarLayout toolbarLayout = (CollapsingToolbarLayout) rootView.findViewById(R.id.toolbar_layout);
        toolbarLayout.setContentScrimColor(Color.WHITE);
        toolbarLayout.setCollapsedTitleTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextDark));
        toolbarLayout.setExpandedTitleColor(Color.TRANSPARENT);

        ImageView imageView = (ImageView) rootView.findViewById(R.id.item_picture);

        // The lead image is requested in landscape at the screen width and the app bar height,
        // skipping the memory cache.
        Glide.with(mActivity)
                .load(mGroupement.getLeadImageUrl("paysage", Constant.SCREEN_WIDTH, mActivity.getResources().getDimensionPixelOffset(R.dimen.app_bar_height)))
                .skipMemoryCache(true)
                .error(R.drawable.img_default)
                .crossFade()
                .into(imageView);

        final View logoView = Utils.getToolbarLogoIcon(toolbar);
        // It starts invisible to match offset 0, where the listener computes an alpha of -1 (with
        // a half range of 200, (0 - 200) / 200).
        logoView.setAlpha(0F);
        logoView.setPadding(0, 0, UITools.dpToPx(mActivity, 10), 0);

        setArrow(toolbar);

        TextView legend = (TextView) rootView.findViewById(R.id.item_legend);
        // The legend keeps the title's case, while the toolbar title below is upper-cased with the
        // default locale.
        legend.setText(mGroupement.mTitle);

        final TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);

        toolbarTitle.setText(mGroupement.mTitle.toUpperCase(Locale.getDefault()));

        AppBarLayout appBarLayout = (AppBarLayout) rootView.findViewById(R.id.app_bar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

                // Offset callbacks can arrive after the fragment has lost its activity, and the
                // animation loads below need it.
                if (mActivity == null) {
                    return;
                }

                // Fade in logo and title over the second half of the collapse
                int halfRange = appBarLayout.getTotalScrollRange() >> 1;
                // halfRange is half the scroll range. With a range of 400, halfRange is 200: offset
                // -300 gives alpha 0.5 and offset -400 gives 1. During the first half, alpha is
                // below 0.
                float alpha = ((float) (Math.abs(verticalOffset) - halfRange)) / halfRange;
                logoView.setAlpha(alpha);
                toolbarTitle.setAlpha(alpha);

                int offset = Math.abs(verticalOffset);
                // This is the fully collapsed state: the arrow turns black over the white scrim
                // and fades in if hidden. mArrowView is inherited from the base class.
                if (offset == appBarLayout.getTotalScrollRange()) {
                    mArrowView.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#FF000000"), PorterDuff.Mode.SRC_ATOP));
                    // The isShown check keeps the fade from restarting on every offset event while
                    // the arrow is already visible.
                    if (!mArrowView.isShown()) {
                        mArrowView.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.fade_in));
                        mArrowView.setVisibility(View.VISIBLE);
                    }
                } else if (offset == 0) {
                    // This is the fully expanded state: the arrow turns white over the header
                    // image.
                    mArrowView.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#FFFFFFFF"), PorterDuff.Mode.SRC_ATOP));
                    if (!mArrowView.isShown()) {
                        mArrowView.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.fade_in));
                        mArrowView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // At any offset between the two ends, the arrow fades out and becomes
                    // INVISIBLE, which keeps its space in the toolbar.
                    if (mArrowView.isShown()) {
                        mArrowView.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.fade_out));
                        mArrowView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }
}
