/*
 * Builds the article screen on top of BaseArticleFragment. onCreateView inflates the layout, runs
 * the base setup helpers, shows the push sign-up block only when the static
 * BaseHomeActivity.mInsertion and the "app_prefs" preferences allow it, and wires the
 * recommendation widget, comments, search, floating button and bottom bar. onViewCreated makes the
 * layout's toolbar the activity's action bar and attaches a scroll listener that fades the logo
 * and title in and recolours or hides the back arrow. On the first page it also marks the article
 * read and fetches recommendations. displayRelativeLinks and displayLigatusContent fill their
 * sections from mArticle and mHtmlLigatus.
 */
package com.zenlano.lib.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.zenlano.lib.App;
import com.zenlano.lib.R;
import com.zenlano.lib.activities.BaseHomeActivity;
import com.zenlano.lib.managers.ReadManager;
import com.zenlano.lib.objects.Article;
import com.zenlano.lib.tools.Connectivity;
import com.zenlano.lib.tools.UITools;
import com.zenlano.lib.tools.Utils;
import com.cyratra.android.TaboolaWidget;

import java.util.Locale;

public class ArticleFragment extends BaseArticleFragment
{
    public static final String TAG = "ArticleFragment";

    /**
     * Packs the article and flags into the fragment arguments so they survive recreation;
     * BaseFragment.onCreate reads ARG_PAGE into mFirstPage, and the other keys ("article",
     * "from_push", "from_groupement") are read by name elsewhere.
     */
    public static ArticleFragment newInstance(Article article, boolean firstPage, boolean fromPush, boolean fromGroup)
    {
        ArticleFragment fragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putParcelable("article", article);
        args.putBoolean(ARG_PAGE, firstPage);
        args.putBoolean("from_push", fromPush);
        args.putBoolean("from_groupement", fromGroup);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_article, container, false);

        setHeader(view);
        setHead(view);
        setWebview(view);

        // Hidden by default; it becomes visible only through setPushInscriptionView when the check
        // below passes.
        FrameLayout insertionInscription = (FrameLayout) view.findViewById(R.id.insertion_push_inscription);
        insertionInscription.setVisibility(View.GONE);

        SharedPreferences prefs = getActivity().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);

        // All four parts must hold: an insertion with push sign-up data exists, the preferences
        // hold no "push_inscription_article_<batch_tag>" key at all (any stored value blocks),
        // "push_inscription_<batch_tag>" is not true, and the sign-up is active.
        if (BaseHomeActivity.mInsertion != null && BaseHomeActivity.mInsertion.mPushInscription != null &&
            !prefs.contains("push_inscription_article_" + BaseHomeActivity.mInsertion.mPushInscription.batch_tag) && !prefs.getBoolean("push_inscription_" + BaseHomeActivity.mInsertion.mPushInscription.batch_tag, false) &&
            BaseHomeActivity.mInsertion.mPushInscription.active)
        {
            setPushInscriptionView(view, insertionInscription);
        }

        LinearLayout taboolaView = (LinearLayout) view.findViewById(R.id.taboola_view);

        // The widget is built with mActivity, configured through its chained setters, then added
        // to the taboola_view container.
        mTaboolaWidget = new TaboolaWidget(mActivity);
        mTaboolaWidget.setPublisher("lexpress-network")
            .setMode("thumbnails-h2")
            .setPageType("article")
            .setPageUrl("www.cotemaison.fr")
            .setPlacement("Android Below Article Thumbnails");
        taboolaView.addView(mTaboolaWidget);

        mRelativeLinksLayout = (LinearLayout) view.findViewById(R.id.article_relativelinks);

        setCommentsLayout(view);
        setYahooSearch(view);
        setFloatingButton(view);

        // Only looked up here; displayLigatusContent loads it later and tolerates it being null.
        mLigatusWebview = (WebView) view.findViewById(R.id.ligatus_webview);

        setAppBarLayoutListener(view);

        // Must be assigned before setLayoutBar, which looks up every bar button inside it.
        mBarLayout = (LinearLayout) view.findViewById(R.id.bar_layout);
        setLayoutBar();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Skips all toolbar and listener setup when the host activity is already finishing.
        if (mActivity.isFinishing())
            return;

        // Does not call super, so first-page handling happens further down rather than in
        // BaseFragment.onViewCreated.
        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        mActivity.setSupportActionBar(toolbar);
        mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The built-in title is cleared because the channel name is shown in the custom
        // toolbar_title view instead.
        mActivity.getSupportActionBar().setTitle("");

        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) view.findViewById(R.id.toolbar_layout);
        collapsingToolbarLayout.setContentScrimColor(Color.WHITE);
        collapsingToolbarLayout.setCollapsedTitleTextColor(mActivity.getResources().getColor(R.color.colorTextDark));
        // A transparent expanded title keeps the collapsing layout's own title hidden until the
        // bar collapses.
        collapsingToolbarLayout.setExpandedTitleColor(Color.TRANSPARENT);

        final TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        // mChannel is static on BaseHomeActivity; when it is null the title keeps its text from
        // the layout.
        if (BaseHomeActivity.mChannel != null)
            toolbarTitle.setText(BaseHomeActivity.mChannel.toUpperCase(Locale.getDefault()));
        final View logoView = toolbar.findViewById(R.id.toolbar_logo);
        // The logo starts invisible, and the offset listener raises its alpha as the bar
        // collapses.
        logoView.setAlpha(0);
        setArrow(toolbar);

        AppBarLayout appBarLayout = (AppBarLayout) view.findViewById(R.id.app_bar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
        {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, final int verticalOffset)
            {
                // The listener can still fire after onDetach has cleared mActivity, which the
                // animation loading below needs.
                if (mActivity == null)
                    return;

                // Fade logo and title in over the second half of the collapse
                int pastHalf = (Math.abs(verticalOffset) - (appBarLayout.getTotalScrollRange() >> 1));
                // With a total scroll range of 400, half is 200; an offset of -300 gives pastHalf
                // 100 and alpha 0.5, and -400 gives 1.0.
                float alpha = (((float) pastHalf) / (appBarLayout.getTotalScrollRange() >> 1));

                logoView.setAlpha(alpha);
                toolbarTitle.setAlpha(alpha);

                int offsetAbs = Math.abs(verticalOffset);
                // Fully collapsed tints the arrow black and fully expanded tints it white; the
                // isShown checks make the fade-in run only when the arrow was hidden.
                if (offsetAbs == appBarLayout.getTotalScrollRange()) {
                    mArrowView.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#FF000000"), PorterDuff.Mode.SRC_ATOP));
                    if(!mArrowView.isShown()) {
                        mArrowView.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.fade_in));
                        mArrowView.setVisibility(View.VISIBLE);
                    }
                } else if (offsetAbs == 0){
                    mArrowView.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#FFFFFFFF"), PorterDuff.Mode.SRC_ATOP));
                    if(!mArrowView.isShown()) {
                        mArrowView.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.fade_in));
                        mArrowView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Anywhere between the two ends, a visible arrow fades out and becomes
                    // INVISIBLE, so it keeps its space in the toolbar.
                    if (mArrowView.isShown()) {
                        mArrowView.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.fade_out));
                        mArrowView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        if (mFirstPage) {
            // Cleared before the work so this instance marks the article read and fetches
            // recommendations only once, even if its view is rebuilt.
            mFirstPage = false;

            setRead();
            fetchTaboola();
        }

        // Calls the two-argument onFragmentShown on every view creation, not only for the first
        // page.
        onFragmentShown(false, false);
    }

    /**
     * Overrides the base hook with no action, so nothing is resized for this layout.
     */
    @Override
    public void setCommentWidth()
    {
    }

    /**
     * Wires each bar button to the shared click listeners and keeps the bookmark and comment views
     * in fields; mBarLayout must already be set.
     */
    public void setLayoutBar()
    {
        mBarLayout.findViewById(R.id.bar_font).setOnClickListener(onFontSizeClick);

        mBookmarkView = (ImageView) mBarLayout.findViewById(R.id.bar_bookmark);
        mBookmarkView.setOnClickListener(onBookmarkClick);

        mBarLayout.findViewById(R.id.bar_search).setOnClickListener(onSearchClick);

        mBarLayout.findViewById(R.id.bar_comment).setOnClickListener(onCommentClick);
        mCommentViewIcon = (ImageView) mBarLayout.findViewById(R.id.bar_comment_icon);
        mCommentViewText = (TextView) mBarLayout.findViewById(R.id.bar_comment_text);

        mBarLayout.findViewById(R.id.bar_share).setOnClickListener(onShareClick);
    }

    @Override
    public void displayRelativeLinks()
    {
        if (mActivity == null)
            return;

        // With no links, both the links block and the search view are hidden. A non-null empty
        // list still shows both, with no rows.
        if (mArticle.getRelativeLinks() == null) {
            mRelativeLinksLayout.setVisibility(View.GONE);
            mYahooSearchView.setVisibility(View.GONE);
            return;
        }

        TextView name = (TextView) mRelativeLinksLayout.findViewById(R.id.relativelinks_name);
        LinearLayout access = (LinearLayout) mRelativeLinksLayout.findViewById(R.id.relativelinks_access);
        name.setText(mArticle.getCollectionName());
        // The collection name and the access row both open the collection through goToGroupement.
        name.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goToGroupement();
            }
        });
        access.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goToGroupement();
            }
        });

        ImageView chevron = (ImageView) access.findViewById(R.id.chevron);
        chevron.setColorFilter(ContextCompat.getColor(mActivity, R.color.colorApp), PorterDuff.Mode.SRC_IN);

        mRelativeLinksLayout.setVisibility(View.VISIBLE);
        mYahooSearchView.setVisibility(View.VISIBLE);
        LinearLayout layout = (LinearLayout) mRelativeLinksLayout.findViewById(R.id.article_relativelinks_layout);
        // Clearing first stops rows from piling up when this method runs more than once.
        layout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        // At most three rows are added: 5 links give 3 rows and 2 links give 2.
        for (int i = 0, count = Math.min(3, mArticle.getRelativeLinks().size()); i < count; i++) {
            Article.RelatedLinks link = mArticle.getRelativeLinks().get(i);
            // Inflated with no parent, so the row gets its layout params only from the addView
            // call below.
            ViewGroup item = (ViewGroup) inflater.inflate(R.layout.relative_line, null);
            TextView tvTitle = (TextView) item.findViewById(R.id.item_title);
            tvTitle.setText(link.title);
            boolean isRead = ReadManager.getInstance().isRead(link.id);
            View vRead = item.findViewById(R.id.item_read);
            vRead.setVisibility(isRead ? View.VISIBLE : View.GONE);
            View selector = item.findViewById(R.id.item_touch);
            // The link is stored on the touch view under R.id.key_article, so the one shared
            // onRelativeLinksClick can tell which row was tapped.
            selector.setTag(R.id.key_article, link);
            selector.setOnClickListener(onRelativeLinksClick);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // 14 is in dp; UITools.dpToPx converts it to pixels for the spacing under
            // each row.
            lp.bottomMargin = UITools.dpToPx(mActivity, 14);
            layout.addView(item, lp);
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public boolean displayLigatusContent()
    {
        // Returns false when detached or when the WebView is absent, and true once loading has
        // started.
        if (mActivity == null)
            return false;

        // Fills the two placeholders in mHtmlLigatus with ids from the app configuration, so
        // mHtmlLigatus must be non-null here.
        String content = mHtmlLigatus.replace("#idLigatus#", App.getInstance().getValue("ligatus_div_id")).replace("#idJsLigatus#", App.getInstance().getValue("ligatus_js_id"));
        if (mLigatusWebview != null) {
            mLigatusWebview.getSettings().setJavaScriptEnabled(true);
            mLigatusWebview.setBackgroundColor(Color.TRANSPARENT);
            // The configured app URL is the base for relative URLs in the HTML, and an empty
            // history URL is passed.
            mLigatusWebview.loadDataWithBaseURL(App.getInstance().getValue("url_app"), content, "text/html", "UTF-8", "");
            mLigatusWebview.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    super.onPageFinished(mLigatusWebview, url);
                    // The WebView is made visible only if the fragment is still attached and the
                    // device is connected; otherwise its visibility is left unchanged.
                    if (mActivity != null)
                        if (Connectivity.isConnected(mActivity))
                            mLigatusWebview.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // Always returns true, so the WebView never navigates by itself. A non-null
                    // URL is handed to Utils.openLink, and a null one is simply dropped.
                    if (url == null)
                        return true;

                    Utils.openLink(getActivity(), url);
                    return true;
                }
            });
            return true;
        }
        return false;
    }
}
