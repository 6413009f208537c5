/*
 * Shows one article on tablets inside a collapsing app bar, with the header, section, title, stock
 * advice line, author, article WebView, a recommendation widget, an optional push sign-up block,
 * comments, a relative-links grid and a second HTML WebView. The article, the hosting activity and
 * most views live in BaseArticleFragment, and this class fills them from the article and from
 * static BaseHomeActivity state. A listener on the app bar switches the toolbar icons between
 * white when expanded, black when collapsed and hidden while in between. onOrientationChanged
 * re-applies the margins, redraws the WebView and rebuilds the links grid for the new screen
 * shape.
 */
package com.zenlano.lib.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.zenlano.lib.App;
import com.zenlano.lib.Constant;
import com.zenlano.lib.R;
import com.zenlano.lib.activities.BaseHomeActivity;
import com.zenlano.lib.managers.BookmarkManager;
import com.zenlano.lib.managers.ReadManager;
import com.zenlano.lib.objects.Article;
import com.zenlano.lib.objects.Insertion;
import com.zenlano.lib.tools.Connectivity;
import com.zenlano.lib.tools.UITools;
import com.zenlano.lib.tools.Utils;
import com.cyratra.android.TaboolaWidget;

import java.util.Locale;

public class TabletArticleFragment extends BaseArticleFragment {
    public static final String TAG = "TabletArticleFragment";

    /**
     * Passes the article and the three flags through fragment arguments, so the platform can
     * restore them when it recreates the fragment with the no-argument constructor.
     */
    public static TabletArticleFragment newInstance(Article article, boolean displayFirstPage, boolean fromPush, boolean fromGroupement) {
        TabletArticleFragment fragment = new TabletArticleFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("article", article);
        bundle.putBoolean("firstpage_displayed", displayFirstPage);
        bundle.putBoolean("from_push", fromPush);
        bundle.putBoolean("from_groupement", fromGroupement);
        fragment.setArguments(bundle);
        return fragment;
    }

    // UI
    View mCardView, mContentView;
    ImageView mShareView;
    ImageView mSearchView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_article, container, false);

        setHeader(rootView);

        TextView txtSection = (TextView) rootView.findViewById(R.id.item_section);
        // Express-yourself articles get their own section color; every other type uses the app
        // color.
        txtSection.setTextColor(getResources().getColor(mArticle.isTypeExpressYourself() ? R.color.colorExpressYourself : R.color.colorApp));
        txtSection.setText(mArticle.getTopicName());

        TextView txtTitle = (TextView) rootView.findViewById(R.id.item_title);
        txtTitle.setText(mArticle.mTitle);


        // conseil bourse
        TextView txtAdviceStockExchange = (TextView) rootView.findViewById(R.id.item_advice);
        // The stock advice line is shown only when the article has stock exchange data, and then
        // takes both its wording and its color from that data.
        if (mArticle.getStockExchanges() == null)
            txtAdviceStockExchange.setVisibility(View.GONE);
        else {
            txtAdviceStockExchange.setVisibility(View.VISIBLE);
            txtAdviceStockExchange.setText(mArticle.getStockExchanges().getAdviceWording(mActivity));
            txtAdviceStockExchange.setTextColor(mArticle.getStockExchanges().getAdviceColor());
        }

        TextView txtAuthor = (TextView) rootView.findViewById(R.id.item_author);
        txtAuthor.setText(getAuthor("\n"));

        rootView.findViewById(R.id.item_fontsize).setOnClickListener(onFontSizeClick);

        setWebview(rootView);

        // taboola view
        LinearLayout taboolaLayout = (LinearLayout) rootView.findViewById(R.id.taboola_view);
        // The recommendation widget is only configured and added here; it is loaded later by
        // fetchTaboola, which runs the first time the view is created.
        mTaboolaWidget = new TaboolaWidget(mActivity);
        mTaboolaWidget.setPublisher("YOUR_TABOOLA_PUBLISHER")
                .setMode("thumbnails-a-tablet2")
                .setPageType("article")
                .setPageUrl("www.magazine.example")
                .setPlacement("Android Below Article Thumbnails");

        taboolaLayout.addView(mTaboolaWidget);

        // push inscription
        FrameLayout pushInscriptionLayout = (FrameLayout) rootView.findViewById(R.id.insertion_push_inscription);
        // The sign-up block starts GONE and setPushInscriptionView is called only when an
        // insertion with an active push inscription exists, no "push_inscription_article_<tag>"
        // preference key exists at all, and "push_inscription_<tag>" is not true.
        pushInscriptionLayout.setVisibility(View.GONE);
        SharedPreferences sharedPrefs = getActivity().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        if (BaseHomeActivity.mInsertion != null &&
                BaseHomeActivity.mInsertion.mPushInscription != null &&
                !sharedPrefs.contains("push_inscription_article_" + BaseHomeActivity.mInsertion.mPushInscription.batch_tag) &&
                !sharedPrefs.getBoolean("push_inscription_" + BaseHomeActivity.mInsertion.mPushInscription.batch_tag, false) &&
                BaseHomeActivity.mInsertion.mPushInscription.active
        ) {
            setPushInscriptionView(rootView, pushInscriptionLayout);
        }

        // relativelinks
        mRelativeLinksLayout = (LinearLayout) rootView.findViewById(R.id.article_relativelinks);

        setCommentsLayout(rootView);
        setYahooSearch(rootView);
        setFloatingButton(rootView);

        // mLigatusWebview is only looked up here; displayLigatusContent fills it later and returns
        // false while it is still null.
        mLigatusWebview = (WebView) rootView.findViewById(R.id.ligatus_webview);

        setAppBarLayoutListener(rootView);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mActivity.isFinishing()) return;

        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.logo_square);
        mActivity.setSupportActionBar(toolbar);
        try {
            mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            Log.e(TAG, "onViewCreated: null pointer exception", e);
        }
        mActivity.getSupportActionBar().setTitle("");

        final CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) view.findViewById(R.id.toolbar_layout);
        collapsingToolbarLayout.setContentScrimColor(Color.WHITE);
        collapsingToolbarLayout.setCollapsedTitleTextColor(mActivity.getResources().getColor(R.color.colorTextDark));
        collapsingToolbarLayout.setExpandedTitleColor(Color.TRANSPARENT);

        final TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        if (BaseHomeActivity.mChannel != null)
            toolbarTitle.setText(BaseHomeActivity.mChannel.toUpperCase(Locale.getDefault()));

        // The logo starts fully transparent and only becomes visible through the offset listener
        // as the bar collapses.
        final View logoView = Utils.getToolbarLogoIcon(toolbar);
        logoView.setAlpha(0f);

        setArrow(toolbar);

        // Each toolbar icon is kept in a field or a final local, because the offset listener below
        // recolors and fades them on every scroll step.
        mBookmarkView = (ImageView) toolbar.findViewById(R.id.toolbar_bookmark);
        mBookmarkView.setOnClickListener(onBookmarkClick);

        mSearchView = (ImageView) toolbar.findViewById(R.id.toolbar_search);
        mSearchView.setOnClickListener(onSearchClick);

        final View commentView = toolbar.findViewById(R.id.toolbar_comment);
        commentView.setOnClickListener(onCommentClick);

        mCommentViewIcon = commentView.findViewById(R.id.toolbar_comment_icon);
        mCommentViewText = commentView.findViewById(R.id.toolbar_comment_text);

        mShareView = (ImageView) toolbar.findViewById(R.id.toolbar_share);
        mShareView.setOnClickListener(onShareClick);

        // appbarlayout change listener
        AppBarLayout appBarLayout = (AppBarLayout) view.findViewById(R.id.app_bar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Icons fade in over the second half of the collapse. With a total scroll range of
                // 400, halfRange is 200. An offset of -100 gives -0.5, -300 gives 0.5 and -400
                // gives 1.0, so the alpha is negative for the whole first half.
                int halfRange = appBarLayout.getTotalScrollRange() >> 1;
                float alpha = (float) (Math.abs(verticalOffset) - halfRange) / halfRange;
                logoView.setAlpha(alpha);
                toolbarTitle.setAlpha(alpha);

                // Three states: fully collapsed (the offset equals the whole scroll range) shows
                // black icons on the white scrim, fully expanded (offset 0) shows white icons, and
                // any offset in between hides them all. The comment view is passed TRANSPARENT so
                // its colors are left alone, and its icon is only swapped when there are no
                // comments. A bookmarked article's icon also gets TRANSPARENT, so its own colors
                // stay.
                if (Math.abs(verticalOffset) == appBarLayout.getTotalScrollRange()) {
                    showToolView(mArrowView, Color.BLACK);
                    showToolView(mBookmarkView, BookmarkManager.getInstance().isExist(mArticle) ? Color.TRANSPARENT : Color.BLACK);
                    showToolView(mSearchView, Color.BLACK);
                    showToolView(commentView, Color.TRANSPARENT);
                    showToolView(mShareView, Color.BLACK);

                    // The arrow's filter is set again here without any condition, because
                    // showToolView recolors a view only when it was hidden before.
                    mArrowView.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#FF000000"), PorterDuff.Mode.SRC_ATOP));
                    if (mArticle.getNbComments() == 0)
                        mCommentViewIcon.setImageResource(R.drawable.icon_comments);

                } else if (Math.abs(verticalOffset) == 0) {
                    showToolView(mArrowView, Color.WHITE);
                    showToolView(mBookmarkView, BookmarkManager.getInstance().isExist(mArticle) ? Color.TRANSPARENT : Color.WHITE);
                    showToolView(mSearchView, Color.WHITE);
                    showToolView(commentView, Color.TRANSPARENT);
                    showToolView(mShareView, Color.WHITE);

                    mArrowView.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#FFFFFFFF"), PorterDuff.Mode.SRC_ATOP));
                    if (mArticle.getNbComments() == 0)
                        mCommentViewIcon.setImageResource(R.drawable.icon_comments_white);
                } else {
                    hideToolView(mArrowView);
                    hideToolView(mBookmarkView);
                    hideToolView(mSearchView);
                    hideToolView(commentView);
                    hideToolView(mShareView);
                }
            }
        });

        mCardView = view.findViewById(R.id.item_card_info);

        mContentView = view.findViewById(R.id.article_linear_content);

        // The flag is cleared before setRead and fetchTaboola run, so a second onViewCreated on
        // the same instance skips them. onFragmentShown(false, false) then resets the icons to
        // their expanded white look.
        if (mFirstPage) {
            mFirstPage = false;
            setRead();
            fetchTaboola();
        }
        onFragmentShown(false, false);
    }

    public void onOrientationChanged() {
        // While a video plays fullscreen the layout is left as it is.
        if (mWebChromeClient != null && mWebChromeClient.isVideoFullscreen()) return;

        // A pending mMelsadexInRead load is cancelled before the WebView is redisplayed below.
        if (mMelsadexInRead != null)
            mMelsadexInRead.cancelLoad();

        setCommentWidth();

        // The same padding value sets the card's side margins and the content's side padding, so
        // both edges line up after rotation.
        int padding = mActivity.getResources().getDimensionPixelOffset(R.dimen.detail_article_padding);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCardView.getLayoutParams();
        params.leftMargin = padding;
        params.rightMargin = padding;
        mCardView.setLayoutParams(params);
        mContentView.setPadding(padding, 0, padding, 0);

        if (BaseHomeActivity.mInsertion != null) {
            Insertion.Display display = BaseHomeActivity.mInsertion.mDisplay;
        }

        displayWebview();

        // The links grid is rebuilt because its items per line depend on orientation (3 in
        // landscape, 2 in portrait).
        displayRelativeLinks();
    }

    /**
     * Acts only when the view is not currently shown. Offset callbacks keep arriving at a fixed
     * extreme, so this stops the fade-in from restarting each time. It does nothing when the
     * fragment has no activity.
     */
    private void showToolView(View view, int filterColor) {
        if (mActivity == null) return;
        if (!view.isShown()) {
            view.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.fade_in));
            view.setVisibility(View.VISIBLE);
            // Passing TRANSPARENT means "keep the drawable's own colors"; any other color is
            // applied with SRC_ATOP.
            if (view instanceof ImageView && filterColor != Color.TRANSPARENT) {
                ((ImageView) view).setColorFilter(new PorterDuffColorFilter(filterColor, PorterDuff.Mode.SRC_ATOP));
            }
        }
    }

    /**
     * Uses INVISIBLE rather than GONE so the hidden icons still take their toolbar space, and the
     * other icons do not shift during the collapse.
     */
    private void hideToolView(View view) {
        if (view.isShown()) {
            view.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.fade_out));
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the expanded-state look: white filters on every icon except a bookmarked bookmark icon,
     * which keeps its colors. The comment icon is the white plain icon at zero comments and the
     * number icon otherwise.
     */
    private void initToolViews() {
        mArrowView.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
        if (!BookmarkManager.getInstance().isExist(mArticle))
            mBookmarkView.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
        mSearchView.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));

        if (mArticle.getNbComments() == 0)
            mCommentViewIcon.setImageResource(R.drawable.icon_comments_white);
        else
            mCommentViewIcon.setImageResource(R.drawable.icon_comments_number);

        mShareView.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
    }

    @Override
    public void onFragmentShown(boolean isDragging, boolean isJustTaboolaVisible) {
        super.onFragmentShown(isDragging, isJustTaboolaVisible);

        // While the user is dragging, the icons are left as they are; they are only reset once the
        // fragment settles.
        if (!isDragging)
            initToolViews();
    }

    @Override
    public void setCommentWidth() {
        View commentCard = mCommentsLayout.findViewById(R.id.comment_card);
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) commentCard.getLayoutParams();
        // In landscape the card is as wide as Constant.SCREEN_HEIGHT, with no padding taken off.
        // In portrait it is the screen width minus two paddings (the shift doubles it), for
        // example 1200 - (40 << 1) = 1120.
        if (Utils.isScreenLandscape(getActivity())) {
            param.width = Constant.SCREEN_HEIGHT;
        } else {
            param.width = Constant.SCREEN_WIDTH - (mActivity.getResources().getDimensionPixelOffset(R.dimen.detail_article_padding) << 1);
        }
        commentCard.setLayoutParams(param);
    }

    @Override
    public void displayRelativeLinks() {
        // A null links list hides both the links block and the search view. A non-null but empty
        // list still shows both and adds no lines.
        if (mArticle.getRelativeLinks() == null) {
            mRelativeLinksLayout.setVisibility(View.GONE);
            mYahooSearchView.setVisibility(View.GONE);
            return;
        }

        TextView txtName = (TextView) mRelativeLinksLayout.findViewById(R.id.relativelinks_name);
        LinearLayout linearAccess = (LinearLayout) mRelativeLinksLayout.findViewById(R.id.relativelinks_access);

        txtName.setText(mArticle.getCollectionName());

        txtName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToGroupement();
            }
        });
        linearAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToGroupement();
            }
        });

        ((ImageView) linearAccess.findViewById(R.id.chevron)).setColorFilter(ContextCompat.getColor(mActivity, R.color.colorApp), PorterDuff.Mode.SRC_IN);

        mRelativeLinksLayout.setVisibility(View.VISIBLE);
        mYahooSearchView.setVisibility(View.VISIBLE);

        LinearLayout relativelinkslayout = (LinearLayout) mRelativeLinksLayout.findViewById(R.id.article_relativelinks_layout);
        relativelinkslayout.removeAllViews();

        // At most 3 links are shown. Portrait with 3 links: 3 / 2 = 1 and the remainder 1 adds a
        // line, giving 2 lines that hold 2 and then 1 item. Landscape with 3 links: one line of 3.
        // Portrait with 2 links: one line.
        int nbItemPerLine = Utils.isScreenLandscape(getActivity()) ? 3 : 2;
        int nbTotalItems = Math.min(3, mArticle.getRelativeLinks().size());
        int nbLine = nbTotalItems / nbItemPerLine;
        if (nbTotalItems % nbItemPerLine != 0)
            nbLine++;

        int currItemPos = 0;
        int currItem = 0;
        for (int i = 0; i < nbLine; i++) {
            ViewGroup line = (ViewGroup) View.inflate(mActivity, R.layout.relative_line, null);
            int j = 0;
            // The loop ends when the line is full, the 3-item cap is reached or the list runs out.
            // If the inflated line has fewer children than nbItemPerLine, the break stops filling
            // that line early. Children that are not filled keep whatever visibility the line
            // layout gives them.
            for (j = 0; j < nbItemPerLine && currItem < nbTotalItems && currItemPos < mArticle.getRelativeLinks().size(); j++, currItem++) {
                final Article.RelatedLinks relatedLinks = mArticle.getRelativeLinks().get(currItemPos++);

                final View v = line.getChildAt(j);
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                    TextView txtRL = (TextView) v.findViewById(R.id.item_title);
                    txtRL.setText(relatedLinks.title);
                    boolean read = ReadManager.getInstance().isRead(relatedLinks.id);
                    // The read marker is shown only for links whose id ReadManager reports as
                    // read.
                    v.findViewById(R.id.item_read).setVisibility(read ? View.VISIBLE : View.GONE);

                    // click
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        View touchView = v.findViewById(R.id.item_touch);
                        touchView.setTag(R.id.key_article, relatedLinks);
                        touchView.setOnClickListener(onRelativeLinksClick);
                    } else {
                        v.setTag(R.id.key_article, relatedLinks);
                        v.setOnClickListener(onRelativeLinksClick);
                    }
                } else break;
            }

            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A fixed 14dp bottom margin separates the lines.
            lineParams.bottomMargin = UITools.dpToPx(mActivity, 14);
            relativelinkslayout.addView(line, lineParams);
        }
    }

    @Override
    public boolean displayLigatusContent() {
        // Fills the template's two placeholders with the tablet-specific ids read from App values
        // before the HTML is loaded.
        String htmlLigatus = mHtmlLigatus
                .replace("#idLigatus#", App.getInstance().getValue("ligatus_div_id_tablet"))
                .replace("#idJsLigatus#", App.getInstance().getValue("ligatus_js_id_tablet"));
        if (mLigatusWebview != null) {
            mLigatusWebview.getSettings().setJavaScriptEnabled(true);
            mLigatusWebview.setBackgroundColor(Color.TRANSPARENT);
            // The HTML is loaded with the app URL value as its base, so relative references in the
            // markup resolve against it.
            mLigatusWebview.loadDataWithBaseURL(App.getInstance().getValue("url_app"), htmlLigatus, "text/html", "UTF-8", "");
            mLigatusWebview.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(mLigatusWebview, url);
                    // The view is shown only when the page finishes while the fragment still has
                    // an activity and the device is connected; otherwise its visibility is left as
                    // it was.
                    if (mActivity == null) return;
                    if (Connectivity.isConnected(mActivity))
                        mLigatusWebview.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returns true for every URL, so the WebView never navigates itself; any
                    // non-null URL is handed to Utils.openLink instead.
                    if (url == null) {
                        return true;
                    } else {
                        Utils.openLink(getActivity(), url);
                        return true;
                    }
                }
            });
            return true;
        }
        return false;
    }
}
