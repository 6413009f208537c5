/*
 * Fragment showing an article grouping on tablets under a collapsing app bar, with a header image,
 * a title and a lead text that can be expanded. onViewCreated fills the views from the inherited
 * mGroupement and adds an offset listener. As the bar collapses, that listener fades in the
 * toolbar logo and title and switches the back arrow between white, hidden and black.
 * onOrientationChanged reapplies margins and rebuilds the list from the articles the old adapter
 * held. onResume reports the screen to Xiti.
 */
package com.zenlano.lib.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.zenlano.lib.tools.Xiti;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TabletGroupementFragment extends BaseGroupementFragment implements SwipeRefreshLayout.OnRefreshListener {

    public static final String TAG = TabletGroupementFragment.class.getSimpleName();

    private TextView chapoView = null;

    private ImageView expandCollapseTitleArrow = null;

    private View mRelativeViewTitle;
    private View mCardView;

    /**
     * Packs the arguments into a Bundle under fixed keys, so any code reading them must use the
     * same key strings.
     */
    public static TabletGroupementFragment newInstance(Article article, boolean fromPush, boolean firstpageDisplayed, ArrayList<Article> previousList) {
        TabletGroupementFragment fragment = new TabletGroupementFragment();
        Bundle args = new Bundle();
        args.putParcelable("article", article);
        args.putBoolean("from_push", fromPush);
        args.putBoolean("firstpage_displayed", firstpageDisplayed);
        args.putParcelableArrayList("previous_list", previousList);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shared by both the lead text and its arrow, so tapping either one toggles the same state.
     * The test against 3 decides the state: exactly 3 lines means collapsed, so any other value
     * collapses it back to 3.
     */
    public View.OnClickListener onExpandCollapseTitleClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (chapoView.getMaxLines() == 3) {
                chapoView.setMaxLines(Integer.MAX_VALUE);
                expandCollapseTitleArrow.setImageResource(R.drawable.arrow_up);
            } else {
                chapoView.setMaxLines(3);
                expandCollapseTitleArrow.setImageResource(R.drawable.arrow_down);
            }
        }
    };

    /**
     * Returns without touching the views when the activity is finishing, so nothing is bound to a
     * dying activity.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (mActivity.isFinishing()) {
            return;
        }

        Toolbar toolbar = view.findViewById(R.id.toolbar);

        // The logo is set here so that Utils.getToolbarLogoIcon can later fetch its view for
        // fading.
        toolbar.setLogo(R.drawable.logo_square);

        ((AppCompatActivity) mActivity).setSupportActionBar(toolbar);
        ((AppCompatActivity) mActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) mActivity).getSupportActionBar().setTitle("");

        CollapsingToolbarLayout collapsingToolbar = view.findViewById(R.id.toolbar_layout);

        // Transparent expanded title plus white scrim means the collapsing layout's own title only
        // shows once the bar is collapsed.
        collapsingToolbar.setContentScrimColor(Color.WHITE);
        collapsingToolbar.setCollapsedTitleTextColor(ContextCompat.getColor(getActivity(), R.color.colorTextDark));
        collapsingToolbar.setExpandedTitleColor(Color.TRANSPARENT);

        ImageView itemImageView = view.findViewById(R.id.item_picture);

        // width screen factor
        int width = Constant.SCREEN_WIDTH;

        int heightImageHeader = mActivity.getResources().getDimensionPixelOffset(R.dimen.app_bar_height);

        // Requests a landscape lead image sized to the full screen width and the app bar height.
        // It bypasses Glide's memory cache and falls back to the default image on error.
        Glide.with(mActivity)
                .load(mGroupement.getLeadImageUrl("paysage", width, heightImageHeader))
                .skipMemoryCache(true)
                .error(R.drawable.img_default).crossFade()
                .into(itemImageView);

        // logo toolbar
        View logoView = Utils.getToolbarLogoIcon(toolbar);

        // hide logo at the begining
        logoView.setAlpha(0f);
        // Starts fully transparent, because the offset listener raises the alpha only past half of
        // the scroll range.
        logoView.setPadding(0, 0, UITools.dpToPx(mActivity, 10), 0);

        setArrow(toolbar);

        mCardView = view.findViewById(R.id.item_card_info);
        mRelativeViewTitle = view.findViewById(R.id.item_infos);

        TextView itemLegende = view.findViewById(R.id.item_legend);
        itemLegende.setText(mGroupement.mTitle);

        // The lead starts collapsed at 3 lines, which matches the state onExpandCollapseTitleClick
        // tests for.
        chapoView = view.findViewById(R.id.item_title);
        chapoView.setText(mGroupement.mLead);
        chapoView.setMaxLines(3);

        expandCollapseTitleArrow = view.findViewById(R.id.item_title_arrow);

        chapoView.setOnClickListener(onExpandCollapseTitleClick);
        expandCollapseTitleArrow.setOnClickListener(onExpandCollapseTitleClick);

        final TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(mGroupement.mTitle.toUpperCase(Locale.getDefault()));

        AppBarLayout appBarLayout = view.findViewById(R.id.app_bar);
        // Runs on every scroll step of the app bar, so the isShown checks keep the fade animations
        // from restarting on each call.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                // Guards against scroll callbacks that arrive after the inherited activity
                // reference is gone.
                if (mActivity == null) return;
                int half = appBarLayout.getTotalScrollRange() / 2;

                // title color
                float alpha = (float) (Math.abs(offset) - half) / half;
                // Maps the second half of the scroll to a fade. With a range of 400, half is 200:
                // offset -200 gives 0, -300 gives 0.5 and -400 gives 1. Before half the value is
                // negative.
                logoView.setAlpha(alpha);
                toolbarTitle.setAlpha(alpha);

                // arrow color
                int absOffset = Math.abs(offset);

                // arrow_color to black on the end of the scrolling
                if (absOffset == appBarLayout.getTotalScrollRange()) {
                    // end of scroll
                    int color = Color.parseColor("#FF000000");
                    // Fully collapsed means a white background behind the arrow, so it is tinted
                    // black.
                    mArrowView.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
                    if (!mArrowView.isShown()) {
                        Animation fadeIn = AnimationUtils.loadAnimation(mActivity, R.anim.fade_in);
                        mArrowView.startAnimation(fadeIn);
                        mArrowView.setVisibility(View.VISIBLE);
                    }
                }
                // arrow_color to white on the top of the scrolling
                else if (absOffset == 0) {
                    // Fully expanded means the arrow sits over the header image, so it is tinted
                    // white.
                    int color = Color.parseColor("#FFFFFFFF");
                    mArrowView.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
                    if (!mArrowView.isShown()) {
                        Animation fadeIn = AnimationUtils.loadAnimation(mActivity, R.anim.fade_in);
                        mArrowView.startAnimation(fadeIn);
                        mArrowView.setVisibility(View.VISIBLE);
                    }
                }
                // hide arrow in between
                else {
                    // Any intermediate offset hides the arrow. INVISIBLE keeps its space, so the
                    // toolbar layout does not shift while scrolling.
                    if (mArrowView.isShown()) {
                        Animation fadeOut = AnimationUtils.loadAnimation(mActivity, R.anim.fade_out);
                        mArrowView.startAnimation(fadeOut);
                        mArrowView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Reapplies orientation-dependent paddings and margins from resources, which resolve to the
     * values for the current configuration.
     */
    @Override
    public void onOrientationChanged() {
        final int groupementTitlePadding = mActivity.getResources().getDimensionPixelOffset(R.dimen.groupement_title_margin);
        final int groupementTitleSpace = UITools.dpToPx(mActivity, 20);

        mRelativeViewTitle.setPadding(groupementTitlePadding, groupementTitleSpace, groupementTitlePadding, 0);

        int padding = mActivity.getResources().getDimensionPixelOffset(R.dimen.title_groupement_padding);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCardView.getLayoutParams();
        layoutParams.leftMargin = padding;
        layoutParams.rightMargin = padding;
        mCardView.setLayoutParams(layoutParams);

        // The current articles are copied before setAdapter replaces the adapter, so they can be
        // shown again without reloading. If there was no adapter, null is passed on.
        List<Article> previousList = null;
        if (mRecycleAdapter != null) {
            previousList = new ArrayList<>();
            previousList.addAll(mRecycleAdapter.mList);
        }

        // reset adapter and result
        setAdapter();

        // display glue list
        displayArticles(previousList, mGroupement);
    }

    /**
     * A screen view is sent only when the grouping has a type with a non-blank slug, because the
     * slug is passed as the screen's category.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mGroupement != null &&
                mGroupement.mType != null &&
                !Utils.isBlank(mGroupement.mType.slug)) {
            Xiti.getInstance(mActivity).sendScreenArticle(mGroupement, mGroupement.mType.slug, false);
        }
    }
}
