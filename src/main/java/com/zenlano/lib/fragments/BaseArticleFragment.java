/*
 * Shows one article page. It takes the article from the fragment arguments and keeps it as loaded
 * in mArticle, next to a clone, mArticleToDisplay, whose body is edited before rendering. It fills
 * the header views, comment card, tool bar and a JavaScript web view from these two objects. The
 * host calls onFragmentShown and onFragmentHide as the page enters and leaves view: showing
 * renders the web view, related links and tool bar and schedules a delayed Batch event, and hiding
 * cancels that event and the Taboola request. displayWebview merges the body into the HtmlFormat
 * template with the font size stored in "app_prefs", which the nested font dialog writes. Most
 * methods read mActivity, which onAttach sets and onDetach clears to null.
 */
package com.zenlano.lib.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.batch.android.Batch;
import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.zenlano.lib.ActivityLifecycle;
import com.zenlano.lib.App;
import com.zenlano.lib.Constant;
import com.zenlano.lib.R;
import com.zenlano.lib.activities.ArticleActivity;
import com.zenlano.lib.activities.BaseHomeActivity;
import com.zenlano.lib.activities.CommentActivity;
import com.zenlano.lib.activities.GalleryActivity;
import com.zenlano.lib.activities.GroupementActivity;
import com.zenlano.lib.activities.SettingsActivity;
import com.zenlano.lib.activities.VideoActivity;
import com.zenlano.lib.listener.AppBarLayoutCollapseListner;
import com.zenlano.lib.managers.BookmarkManager;
import com.zenlano.lib.managers.ReadManager;
import com.zenlano.lib.managers.UserManager;
import com.zenlano.lib.objects.Article;
import com.zenlano.lib.objects.Insertion;
import com.zenlano.lib.objects.Taboola;
import com.zenlano.lib.services.PushInscriptionDelayedReceiver;
import com.zenlano.lib.tools.ChromeCustomTabs;
import com.zenlano.lib.tools.HtmlFormat;
import com.zenlano.lib.tools.Parser;
import com.zenlano.lib.tools.UITools;
import com.zenlano.lib.tools.Utils;
import com.zenlano.lib.tools.Xiti;
import com.zenlano.lib.views.MelsadexInReadWebview;
import com.zenlano.lib.views.VideoEnabledWebChromeClient;
import com.zenlano.lib.views.VideoEnabledWebView;
import com.cyratra.android.TaboolaWidget;
import com.yahoo.mobile.client.share.search.ui.activity.SearchActivity;

import java.util.Date;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Extends the platform DialogFragment, so a page can be embedded or shown through onCreateDialog
 * as a full-screen dialog. The three abstract hooks are the parts that differ between layouts.
 */
public abstract class BaseArticleFragment extends DialogFragment {

    public static final String TAG = BaseArticleFragment.class.getSimpleName();

    /**
     * Placeholder in the HTML template that displayWebview replaces with the wrapped article body.
     * For a live article with no <article> element it is replaced with an empty string.
     */
    public static final String BODY = "#body#";
    /**
     * Opening tag of each of the three score columns in the live header. Each column is closed by
     * its own explicit </div> later on.
     */
    public static final String DIV_CLASS_COL = "<div class='col'>";
    public static final String ALERTE = "alerte-";
    public static final String MODULE_INSCRIPTION = "module-inscription";
    // Argument keys
    public static final String ARG_ARTICLE = "article";
    /**
     * Read with a default of true, so a missing flag counts as first page.
     */
    public static final String ARG_PAGE = "firstpage_displayed";
    /**
     * Passed on to the Xiti screen hit in setRead.
     */
    public static final String ARG_PUSH = "from_push";
    /**
     * When true, onCreate rewrites the article tags, and setWebview gives the link client the id
     * of the first collection.
     */
    public static final String ARG_GROUPEMENT = "from_groupement";
    public AppCompatActivity mActivity;
    public CloseListener mCloseListener;
    public VideoListener mVideoListener;
    /**
     * Set to true only in onCreateDialog, that is, when the fragment is shown as a dialog instead
     * of being embedded.
     */
    public boolean mDisplayDialog = false;
    // Taboola view
    public boolean mTaboolaVisibleDone = false;
    public AppBarLayout mAppBarLayout;
    public Handler myHandler;
    public FloatingActionButton mFab;
    public VideoEnabledWebView mArticleWebview;
    public VideoEnabledWebChromeClient mWebChromeClient;
    public WebView mLigatusWebview;
    ImageView mBookmarkView;
    ImageView mCommentViewIcon;
    TextView mCommentViewText;
    public ViewGroup mCommentsLayout, mNoCommentsLayout;
    public boolean mFirstPage;
    public boolean mFromPush = false;
    public boolean mFromGroupement = false;
    public View mYahooSearchView;
    public TaboolaWidget mTaboolaWidget;
    /**
     * mArticle stays as loaded. mArticleToDisplay is a clone whose body setHeader strips of the
     * header video before displayWebview renders it, so the marker checks in setHeader, which read
     * mArticle.mBody, still find the video markup.
     */
    public Article mArticle, mArticleToDisplay;
    public LinearLayout mRelativeLinksLayout;
    public ImageButton mArrowView;
    MelsadexInReadWebview mMelsadexInRead;
    /**
     * Template for an ad container div and its script tag, with the #idLigatus# and #idJsLigatus#
     * placeholders.
     */
    public String mHtmlLigatus = "<div id=\"#idLigatus#\"></div>\n" +
            "<script type=\"text/javascript\" src=\"http://a.ligatus.com/?ids=#idJsLigatus#&t=js\"></script>";
    public LinearLayout mBarLayout;
    /**
     * Header video snippets that setHeader extracts from the display body and onPictureItemClick
     * hands to VideoActivity. Each stays null until setHeader finds its marker.
     */
    private String mHtmlBrightcoveVideo;
    private String mDailymotionVideo;
    private String mYoutubeVideo;
    private NestedScrollView mScrollLayout;
    /**
     * Scroll offset saved when a web video enters fullscreen and restored 500 ms after it leaves.
     */
    private int mWebScrollY;
    /**
     * Posted 10 s after onFragmentShown and removed in onFragmentHide, so the Batch events fire
     * only if the page is not hidden within ten seconds. The appetence event needs a non-blank
     * value and the format event a non-null type.
     */
    public Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            if (mArticle != null){
                if(!Utils.isBlank(mArticle.mAppetence)){
                    Batch.User.trackEvent("read_article_appetencies",mArticle.mAppetence);
                }
                if (mArticle.mType != null){
                    Batch.User.trackEvent("read_article_format",mArticle.mType.slug);
                }
            }
        }
    };

    //region Listeners
    public View.OnClickListener onLiveRefreshClick = new View.OnClickListener() {
        // Reloads the article from the server. The URL template from the app config is formatted
        // with the channel slug first and the article id second. The "response" field of the JSON
        // is parsed into a new Article, the display clone is rebuilt and the web view is
        // re-rendered. A cancelable spinner covers the request and is dismissed on success, on
        // error and on the background path.
        @Override
        public void onClick(View view) {

            final ProgressDialog progress = new ProgressDialog(mActivity, R.style.AppCompatDialogStyle);
            progress.setMessage(mActivity.getString(R.string.loading));
            progress.setCancelable(true);
            progress.setIndeterminate(true);
            progress.show();

            // Fetch the latest version of the article
            Parser.getJsonObjectFromServer(
                    String.format(App.getInstance().getValue("url_one_article", "https://api.magazine.example"), mArticle.mChannel.slug, mArticle.mId),
                    false,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Check if we are in background
                            if (ActivityLifecycle.get().isBackground()) {
                                progress.dismiss();
                                return;
                            }
                            Gson gson = new Gson();
                            mArticle = gson.fromJson(response.optString("response"), Article.class);
                            // Order matters here: setArticleToDisplay clones the article after
                            // these two calls, and displayWebview reads that clone.
                            mArticle.setmContext(mActivity);
                            mArticle.changeTags();
                            setArticleToDisplay();
                            // Display article webview
                            displayWebview();

                            progress.dismiss();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Parser.displayError(error);
                            progress.dismiss();
                        }
                    }
            );
        }
    };

    /**
     * Opens the font size picker. On a choice, the picker saves the index to preferences and this
     * listener re-renders the web view, which reads the index back.
     */
    public View.OnClickListener onFontSizeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentManager fm = getFragmentManager();
            FontSizeDialogFragment fontSizeDialogFragment = new FontSizeDialogFragment(mActivity, new FontSizeListener() {
                @Override
                public void onFontSizeChoosen() {
                    displayWebview();
                }
            });
            fontSizeDialogFragment.show(fm, "dialog");
        }
    };

    /**
     * Toggles the bookmark. The current state comes from BookmarkManager, and the icon changes
     * only when the save or the removal reports success, so a failed call leaves the icon as it
     * was.
     */
    public View.OnClickListener onBookmarkClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BookmarkManager bookmarkManager = BookmarkManager.getInstance();
            ImageView imageView = (ImageView) v;

            if (bookmarkManager.isExist(mArticle)) {
                // Check if article is correctly deleted
                if (bookmarkManager.removeFavoris(mActivity, mArticle)) {
                    imageView.setImageResource(R.drawable.icon_bookmarks);
                    Snackbar.make(v, R.string.bookmark_removed_ok, Snackbar.LENGTH_LONG).show();
                } else {
                    Snackbar.make(v, R.string.bookmark_removed_nok, Snackbar.LENGTH_LONG).show();
                }
            } else {
                // Check if article is correctly saved
                if (bookmarkManager.saveFavoris(mActivity, mArticle)) {
                    imageView.setImageResource(R.drawable.icon_bookmarks_active);
                    Snackbar.make(v, R.string.bookmark_saved_ok, Snackbar.LENGTH_LONG).show();
                } else {
                    Snackbar.make(v, R.string.bookmark_saved_nok, Snackbar.LENGTH_LONG).show();
                }
            }
        }
    };

    public View.OnClickListener onSearchClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(mActivity, SearchActivity.class);
            startActivity(intent);
        }
    };

    /**
     * With zero comments the comment screen is opened with openPopin set to true; otherwise it is
     * opened with false.
     */
    public View.OnClickListener onCommentClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (mArticle.getNbComments() == 0) {
                openComments(true);
            } else {
                openComments(false);
            }
        }
    };

    public View.OnClickListener onShareClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.share(mActivity, mArticle.mTitle, mArticle.mLead, mArticle.mUrl, false);
        }
    };

    boolean mMelsadexLoaded = false;

    /**
     * The tapped view carries its related link under R.id.key_article. The channel slug and id of
     * that link open the target article.
     */
    public View.OnClickListener onRelativeLinksClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Article.RelatedLinks link = (Article.RelatedLinks) view.getTag(R.id.key_article);
            ArticleActivity.displayArticleActivity(mScrollLayout, mActivity, link.channel.slug, link.id);
        }
    };

    /**
     * Handles a tap on the header picture. A gallery with slides opens the gallery and returns. A
     * gallery without slides shows a snackbar and then still falls through to the video check.
     * Video articles, and any article with a lead video, open VideoActivity with whichever header
     * snippet setHeader extracted.
     */
    public View.OnClickListener onPictureItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Article article = (Article) view.getTag(R.id.key_article);
            // Check if type gallery
            if (article.isTypeGallery()) {
                if (article.mSlides != null && !article.mSlides.isEmpty()) {
                    GalleryActivity.displayGalleryActivity(mActivity, article);
                    return;
                }
                Snackbar.make(view, R.string.diapo_not_loaded, Snackbar.LENGTH_LONG).show();
            }

            if (article.isTypeVideo() || article.getLeadVideo() != null) {
                VideoActivity.displayVideoActivity(mActivity, article, mHtmlBrightcoveVideo, mDailymotionVideo, mYoutubeVideo);
            }
        }
    };
    //endregion

    //region Life cycle
    private boolean firstScroll = true;

    /**
     * Rebuilds the display clone from mArticle. A null mArticle raises the caught
     * NullPointerException and leaves mArticleToDisplay at its previous value, which is null on a
     * first call.
     */
    public void setArticleToDisplay() {
        try {
            mArticleToDisplay = (Article) mArticle.clone();
        } catch (CloneNotSupportedException e) {
            Log.e(TAG, "onCreate: clone not supported exception: ", e);
        } catch (NullPointerException npe) {
            Log.e(TAG, "onCreate: nullpointer exception", npe);
        }
    }

    /**
     * Reads the article and the flags from the arguments. Without arguments nothing is set and
     * mArticle stays null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mArticle = getArguments().getParcelable(ARG_ARTICLE);
            mFirstPage = getArguments().getBoolean(ARG_PAGE, true);
            mFromPush = getArguments().getBoolean(ARG_PUSH, false);
            mFromGroupement = getArguments().getBoolean(ARG_GROUPEMENT, false);
            if (mFromGroupement) {
                try {
                    mArticle.changeTags();
                } catch (NullPointerException npe) {
                    Log.e(TAG, "onCreate: nullpointer exception", npe);
                }
            }
            // After changeTags, so the displayed clone carries the changed tags.
            setArticleToDisplay();
        }
    }

    /**
     * The host must be an AppCompatActivity: the cast throws otherwise, and the support action bar
     * calls in the fullscreen handler depend on it.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        mActivity = (AppCompatActivity) context;
    }

    /**
     * The close listener is told first and the activity reference is dropped afterwards, so code
     * that runs after this point sees a null mActivity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (mCloseListener != null) {
            mCloseListener.onClosed();
        }
        mActivity = null;
    }

    /**
     * As a dialog, the fragment gets a title-less Dialog with the app theme, stretched to fill the
     * window. The NullPointerException guard covers a dialog without a window.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mDisplayDialog = true;
        RelativeLayout root = new RelativeLayout(mActivity);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(mActivity, R.style.AppTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        try {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } catch (NullPointerException npe) {
            Log.e(TAG, "onCreateDialog: null pointer exception", npe);
        }
        return dialog;
    }

    /**
     * The in-read video pauses when the page leaves the foreground and plays again in onResume.
     * Both steps are skipped until setWebview has created the player.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.mMelsadexInRead != null) {
            cancelMelsadexVideo();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.mMelsadexInRead != null) {
            loadMelsadexVideo();
        }
    }

    //endregion

    //region Implements fragment method
    public boolean onBackPressed() {
        // Returns true only when the video chrome client handled Back. Before setWebview runs
        // there is no client, so the answer is false and Back is left to the host.
        return mWebChromeClient != null && mWebChromeClient.onBackPressed();
    }

    public void setVideoListener(VideoListener videoListener) {
        mVideoListener = videoListener;
    }

    /**
     * Ligatus content is tried on each collapse of the app bar until displayLigatusContent returns
     * true. After that firstScroll stays false and later collapses do nothing. Example: false on
     * the first collapse and true on the second gives two attempts, then none.
     */
    public void handleScrollState(AppBarLayoutCollapseListner.State state) {

        if (state == AppBarLayoutCollapseListner.State.COLLAPSED) {
            if (firstScroll) {
                firstScroll = !displayLigatusContent();
            }
        }

    }

    /**
     * Tags crash reports with the article id and schedules myRunnable on a new Handler before the
     * destroyed-activity check, so the tracking is scheduled even when rendering is skipped. A
     * full render (web view, related links, tool bar) runs unless the in-read ad is fullscreen.
     * When only the Taboola widget became visible, fetchTaboola is the only step that runs,
     * fullscreen or not.
     */
    public void onFragmentShown(boolean isMission, boolean isJustTaboolaVisible) {
        if (mArticle != null) {
            FirebaseCrashlytics.getInstance().setCustomKey("elementId", mArticle.mId);
        }
        myHandler = new Handler();
        myHandler.postDelayed(myRunnable, 10000L);

        if (Utils.isActivityDestroyed(mActivity)) {
            return;
        }
        boolean hasMelsadexFullscreen = mMelsadexInRead != null && mMelsadexInRead.mFullscreenShown;

        if (!hasMelsadexFullscreen && !isJustTaboolaVisible) {
            displayWebview();
            displayRelativeLinks();
            displayToolsBar();
        } else if (isJustTaboolaVisible) {
            fetchTaboola();
        }
    }

    /**
     * Fetches widget content only when the widget exists, the insertion config is loaded and that
     * config enables Taboola for this device. Tablet landscape, tablet portrait and smartphone
     * each have their own flag. Example: a phone with smartphone set to false fetches nothing.
     */
    public void fetchTaboola() {
        if (mTaboolaWidget != null && BaseHomeActivity.mInsertion != null) {
            //Tablet & Landscape
            if (Utils.isTablet(getActivity())
                    && Utils.isScreenLandscape(getActivity())
                    && BaseHomeActivity.mInsertion.mDisplay.taboola.tablet_paysage) {
                fetchContent();
            }
            //Tablet & Portrait
            else if (Utils.isTablet(getActivity())
                    && !Utils.isScreenLandscape(getActivity())
                    && BaseHomeActivity.mInsertion.mDisplay.taboola.tablet_portrait) {
                fetchContent();
            }
            //Smartphone
            else if (!Utils.isTablet(getActivity())
                    && BaseHomeActivity.mInsertion.mDisplay.taboola.smartphone) {
                fetchContent();
            }
        }
    }

    private void fetchContent() {
        mTaboolaWidget.fetchContent();
    }

    /**
     * Marks the article as read, then sends a Xiti screen hit. The hit is labelled with the
     * subtype slug for video articles and with the type slug otherwise, and it carries the
     * from-push flag.
     */
    public void setRead() {
        // Save Read Article
        ReadManager readManager = ReadManager.getInstance();
        readManager.setRead(mActivity, mArticle);

        // Analytics (if article is not null)
        if (this.mArticle != null && "video".equals(mArticle.mSubtype.slug)) {
            Xiti.getInstance(mActivity).sendScreenArticle(mArticle, mArticle.mSubtype.slug, mFromPush);
        } else if (this.mArticle != null) {
            Xiti.getInstance(mActivity).sendScreenArticle(mArticle, mArticle.mType.slug, mFromPush);
        }
    }
    //endregion

    // ------------------
    // -- UI Interface --
    // ------------------

    public void setPushInscriptionView(final View articleView, final FrameLayout pushInscriptionLayout) {
        // Binds the push opt-in card. The card is shown only when the article's appetence equals
        // the configured one and the "push_inscription_<tag>" preference is true. That preference
        // defaults to true, so a tag never answered shows the card, and each answer below rewrites
        // it. The three buttons are wired even when the card stays hidden.
        final TextView textTitle = (TextView) articleView.findViewById(R.id.push_text);
        final TextView textYes = (TextView) articleView.findViewById(R.id.push_button_yes);
        final TextView textNo = (TextView) articleView.findViewById(R.id.push_button_no);
        final TextView textLaterSubscribedContent = (TextView) articleView.findViewById(R.id.push_later_subscribed_text);
        ImageView imgClose = (ImageView) articleView.findViewById(R.id.push_close);
        final ConstraintLayout containerQuestion = (ConstraintLayout) articleView.findViewById(R.id.container_question);
        final ConstraintLayout containerSubscribed = (ConstraintLayout) articleView.findViewById(R.id.container_subscribed);
        final ConstraintLayout containerNotSubscribed = (ConstraintLayout) articleView.findViewById(R.id.container_not_subscribed);
        final ConstraintLayout containerLaterSubscribed = (ConstraintLayout) articleView.findViewById(R.id.container_later_subscribed);
        final SharedPreferences prefs = getActivity().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);

        // CHeck if is not already subscribed
        if (mArticle != null && mArticle.mAppetence != null && mArticle.mAppetence.equals(BaseHomeActivity.mInsertion.mPushInscription.appetence) &&
                prefs.getBoolean("push_inscription_" + BaseHomeActivity.mInsertion.mPushInscription.batch_tag, true)) {

            // Format text
            if (prefs.getBoolean("notifications", true)) {
                // The title wording depends on whether notifications are on, because a Yes either
                // confirms at once or has to send the user to settings.
                textTitle.setText(String.format(getActivity().getString(R.string.push_inscription_title_optin), BaseHomeActivity.mInsertion.mPushInscription.title));
            } else {
                textTitle.setText(String.format(getActivity().getString(R.string.push_inscription_title_optout), BaseHomeActivity.mInsertion.mPushInscription.title));
            }

            // Display and listener
            pushInscriptionLayout.setVisibility(View.VISIBLE);
        }

        // Yes: adds the Batch tag, keeps the card eligible and records the answer. With
        // notifications on, the confirmation panel replaces the question. With them off, the
        // notifications preference is switched on and the settings screen opens, and no
        // confirmation is shown.
        textYes.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Send analytics stat
                        Xiti.getInstance(getActivity()).sendActionChapters("module-inscription", "alerte-" + BaseHomeActivity.mInsertion.mPushInscription.batch_tag, "", "oui");

                        // Add Tag push to user
                        Batch.User.editor().addTag("push_optin", BaseHomeActivity.mInsertion.mPushInscription.batch_tag).save();
                        prefs.edit()
                                .putBoolean("push_inscription_" + BaseHomeActivity.mInsertion.mPushInscription.batch_tag, true)
                                .putBoolean("push_inscription_answer_ok" + BaseHomeActivity.mInsertion.mPushInscription.batch_tag, true).apply();

                        if (prefs.getBoolean("notifications", true)) {
                            // Show confirmation
                            containerQuestion.setVisibility(View.GONE);
                            containerSubscribed.setVisibility(View.VISIBLE);
                            // Send analytics subscribed screen stat
                            Xiti.getInstance(getActivity()).sendScreenChapters("inscription", null, null,
                                    null, "confirmation-inscription;alerte-" + BaseHomeActivity.mInsertion.mPushInscription.batch_tag, mArticle.mType.slug, "elections", BaseHomeActivity.mInsertion.mPushInscription.batch_tag);
                        } else {
                            // Activate notifications
                            prefs.edit().putBoolean("notifications", true).apply();
                            // Go to settings screen
                            SettingsActivity.displaySettingsActivity(getActivity());
                        }
                    }
                }
        );

        // No: removes the Batch tag and sets the eligibility preference to false, so the card is
        // not offered again for this tag, then shows the refusal panel.
        textNo.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Remove from user Tag push
                        Xiti.getInstance(getActivity()).sendActionChapters("module-inscription", "alerte-" + BaseHomeActivity.mInsertion.mPushInscription.batch_tag, "", "non");

                        Batch.User.editor().removeTag("push_optin", BaseHomeActivity.mInsertion.mPushInscription.batch_tag).save();
                        prefs.edit()
                                .putBoolean("push_inscription_" + BaseHomeActivity.mInsertion.mPushInscription.batch_tag, false)
                                .putBoolean("push_inscription_answer_no" + BaseHomeActivity.mInsertion.mPushInscription.batch_tag, true).apply();

                        // Show confirmation
                        containerQuestion.setVisibility(View.GONE);
                        containerNotSubscribed.setVisibility(View.VISIBLE);
                    }
                }
        );

        // Later: hides the card for now and schedules PushInscriptionDelayedReceiver, with the tag
        // passed as the "batch_tag" extra.
        imgClose.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Send analytics stat
                        Xiti.getInstance(getActivity()).sendActionChapters("module-inscription", "alerte-" + BaseHomeActivity.mInsertion.mPushInscription.batch_tag, "", "plus-tard");

                        // delay is in minutes: the configured hours, or 48 when absent, times 60.
                        // Example: null gives 48 × 60 = 2880 minutes, and the alarm fires at now +
                        // 60 × 1000 × 2880 ms = 172,800,000 ms, 48 hours later. 60 × 1000 fits in
                        // an int and is then widened by the long delay.
                        long delay = (BaseHomeActivity.mInsertion.mPushInscription.delay_hours == null ?
                                48 : BaseHomeActivity.mInsertion.mPushInscription.delay_hours) * 60L;

                        // Without a tag nothing is saved, scheduled or shown; only the analytics
                        // hit above is sent.
                        if (BaseHomeActivity.mInsertion.mPushInscription.batch_tag != null) {
                            // Save in shared pref false Tag push to user
                            prefs.edit()
                                    .putBoolean("push_inscription_" + BaseHomeActivity.mInsertion.mPushInscription.batch_tag, false)
                                    .putBoolean("push_inscription_answer_later" + BaseHomeActivity.mInsertion.mPushInscription.batch_tag, true).apply();

                            // Set alarm to reset Tag subscription
                            AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                            Intent intent = new Intent(getActivity(), PushInscriptionDelayedReceiver.class);
                            intent.putExtra("batch_tag", BaseHomeActivity.mInsertion.mPushInscription.batch_tag);
                            // The request code is fixed and FLAG_UPDATE_CURRENT is used, so a
                            // repeated Later tap reuses the same PendingIntent with the latest
                            // tag, and AlarmManager.set replaces the earlier alarm for it.
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 7, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 1000 * delay, pendingIntent);

                            // Show confirmation
                            containerQuestion.setVisibility(View.GONE);
                            containerLaterSubscribed.setVisibility(View.VISIBLE);
                            textLaterSubscribedContent.setText(String.format(mActivity.getString(R.string.push_inscription_later_confirm), BaseHomeActivity.mInsertion.mPushInscription.title));
                        }
                    }
                }
        );

    }

    /**
     * Removes the pending tracking runnable from the handler created in onFragmentShown. It also
     * cancels the Taboola request for this article, keyed by the URL built from its id and url,
     * except while the in-read ad is fullscreen.
     */
    public void onFragmentHide(boolean isJustTaboolaVisible) {
        myHandler.removeCallbacks(myRunnable);

        if (!(mMelsadexInRead != null && mMelsadexInRead.mFullscreenShown)) {
            Parser.cancelRequest(Taboola.getUrlTaboolaGet(mArticle.mId, mArticle.mUrl));
        }
    }

    public void cancelMelsadexVideo() {
        if (mMelsadexInRead != null)
            mMelsadexInRead.pause();
    }

    public void loadMelsadexVideo() {
        if (mMelsadexInRead != null)
            mMelsadexInRead.play();
    }

    // ----------------------
    // -- Private Interface --
    // ----------------------

    public void setHead(View articleView) {
        // Fills rubric, title, byline, dates and lead from mArticle, with the rubric and the title
        // in the bundled semibold font. The rubric is the name of the first topic.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Proximanova-semibold.ttf");
        StringBuilder sb = new StringBuilder();

        // Rubric
        TextView tvRubric = (TextView) articleView.findViewById(R.id.article_rubric);
        if (mArticle != null) {
            tvRubric.setText(mArticle.mTopics.get(0).name);
            tvRubric.setTypeface(typeface);

            // Title
            TextView tvTitle = (TextView) articleView.findViewById(R.id.article_title);
            tvTitle.setText(mArticle.mTitle);
            tvTitle.setTypeface(typeface);

            // By - Author
            TextView tvBy = (TextView) articleView.findViewById(R.id.article_by);
            sb.setLength(0);
            sb.append("Par ");
            // With several authors, ", " goes before every name except the first: A, B and C give
            // "Par A, B, C". A single author is used alone. With no authors, the name of the first
            // source is used.
            if (mArticle.mAuthors.size() > 1) {
                for (Article.Author author : mArticle.mAuthors) {
                    if (author != mArticle.mAuthors.get(0)) {
                        sb.append(", ");
                    }
                    sb.append(author.name);
                }
            } else if (mArticle.mAuthors.size() == 1) {
                sb.append(mArticle.mAuthors.get(0).name);
            } else {
                sb.append(mArticle.mSources.get(0).name);
            }
            tvBy.setText(sb.toString());

            // Published on
            TextView tvPublishedOn = (TextView) articleView.findViewById(R.id.article_published_on);
            sb.setLength(0);
            sb.append("Publié le ");
            sb.append(mArticle.getPublishedDate());
            // If not empty, add update date
            if (!"".equals(mArticle.getUpdateDate())) {
                sb.append(", mise à jour le ");
                sb.append(mArticle.getUpdateDate());
            }
            tvPublishedOn.setText(sb.toString());

            // Chapo
            TextView tvChapo = (TextView) articleView.findViewById(R.id.article_chapo);
            sb.setLength(0);
            // Blog articles show an empty lead here.
            sb.append(mArticle.isTypeBlog() ? "" : mArticle.mLead);
            tvChapo.setText(sb.toString());
        }
    }

    public void setHeader(View articleView) {
        // isYoutubeVideo becomes true when the lead video URL contains "youtube". A missing lead
        // video or URL throws the caught NullPointerException and leaves it false.
        boolean isYoutubeVideo = false;
        try {
            if (mArticle.getLeadVideo().getVideoUrl().contains("youtube")) {
                isYoutubeVideo = true;
            }
        } catch (NullPointerException npe) {
            Log.e(TAG, "setHeader: null pointer exception: ", npe);
        }

        if (mArticle != null) {


            // Picture
            ImageView ivPicture = ((ImageView) articleView.findViewById(R.id.item_picture));
            // The lead image is requested in landscape at screen width by app bar height, skips
            // the memory cache and falls back to a default image on error.
            Glide.with(mActivity)
                    .load(mArticle.getLeadImageUrl("paysage", Constant.SCREEN_WIDTH, mActivity.getResources().getDimensionPixelOffset(R.dimen.app_bar_height)))
                    .skipMemoryCache(true)
                    .error(R.drawable.img_default)
                    .crossFade()
                    .into(ivPicture);

            // The article is tagged on the picture for onPictureItemClick. For a YouTube lead
            // video no tap listener is set.
            ivPicture.setTag(R.id.key_article, mArticle);
            if (!isYoutubeVideo) {
                ivPicture.setOnClickListener(onPictureItemClick); // Hack to display Youtube Content when clicking
            }

        }

        // Play logo
        ImageView ivPlay = ((ImageView) articleView.findViewById(R.id.item_play));
        // Sets the badge: gallery icon for galleries, play icon for video articles or a
        // non-YouTube lead video. In the video case, the first marker found, checked in the order
        // Brightcove, Dailymotion, YouTube, has its header player markup copied into a field and
        // removed from the display clone's body. The web view then renders the body without the
        // player, and VideoActivity receives the snippet.
        if (mArticle != null && mArticle.isTypeGallery()) {
            ivPlay.setVisibility(View.VISIBLE);
            ivPlay.setImageResource(R.drawable.icon_gallery);
        } else if ((mArticle != null && mArticle.isTypeVideo()) ||
                (mArticle != null && mArticle.getLeadVideo() != null && !isYoutubeVideo)) {
            ivPlay.setVisibility(View.VISIBLE);
            ivPlay.setImageResource(R.drawable.icon_play_white);
            if (mArticle.mBody.contains("entete_brightcove")) {
                mHtmlBrightcoveVideo = Utils.getBrightcoveHtmlEntete(mArticleToDisplay.mBody).toString();
                mArticleToDisplay.mBody = Utils.removeVideoFrombody(mArticleToDisplay.mBody, "div[type=entete_brightcove]");
            } else if (mArticle.mBody.contains("entete_dailymotion")) {
                mDailymotionVideo = Utils.getDailymotionEntete(mArticleToDisplay.mBody);
                mArticleToDisplay.mBody = Utils.removeVideoFrombody(mArticleToDisplay.mBody, "div[type=entete_dailymotion]");
            } else if (mArticle.mBody.contains("entete_youtube")) {
                mYoutubeVideo = Utils.getYoutubeEntete(mArticleToDisplay.mBody);
                mArticleToDisplay.mBody = Utils.removeVideoFrombody(mArticleToDisplay.mBody, "div[type=entete_youtube]");
            }

        } else {
            ivPlay.setVisibility(View.GONE);
        }

        if (mArticle != null) {
            // Picture caption
            ((TextView) articleView.findViewById(R.id.item_legend)).setText(mArticle.getLeadImageCaption());
        }

    }

    /**
     * Builds "<by> <who><separator><published_at> <date>". <who> is the app domain for
     * express-yourself articles with an empty author and the source name for other articles with
     * an empty author. For blogs it is "<author>, sur le blog <blog>", otherwise the author. A
     * different update day appends update_at and the date; the same day with a different hour
     * appends update_at_time and the time. With a null article only the by word and a space are
     * returned.
     */
    public String getAuthor(String separator) {
        StringBuilder sb = new StringBuilder(getString(R.string.by) + " ");
        if (mArticle != null && "".equals(mArticle.getAuthor())) {

            if (mArticle.isTypeExpressYourself()) {
                sb.append(App.getInstance().getValue("app_domain"));
                sb.append(separator);
                sb.append(getString(R.string.published_at));
                sb.append(" ");
                sb.append(mArticle.getPublishedDate());
            } else {
                sb.append(mArticle.getSourceName());
                sb.append(separator);
                sb.append(getString(R.string.published_at));
                sb.append(" ");
                sb.append(mArticle.getPublishedDate());
            }
        } else if (mArticle != null && mArticle.isTypeBlog()) {
            sb.append(mArticle.getAuthor());
            sb.append(", sur le blog ");
            sb.append(mArticle.getBlogName());
            sb.append(separator);
            sb.append(getString(R.string.published_at));
            sb.append(" ");
            sb.append(mArticle.getPublishedDate());
        } else if (mArticle != null){
            sb.append(mArticle.getAuthor());
            sb.append(separator);
            sb.append(getString(R.string.published_at));
            sb.append(" ");
            sb.append(mArticle.getPublishedDate());
        }
        // Update text
        if (mArticle != null && !mArticle.isPublishedDayEqualToUpdateDay()) {
            sb.append(", ");
            sb.append(getString(R.string.update_at));
            sb.append(" ");
            sb.append(mArticle.getUpdateDate());
        } else if (mArticle != null && !mArticle.isPublishedHourEqualToUpdateHour()) {
            sb.append(", ");
            sb.append(getString(R.string.update_at_time));
            sb.append(" ");
            sb.append(mArticle.getUpdateTime());
        }
        return sb.toString();
    }

    /**
     * The refresh button is always wired to onLiveRefreshClick but made visible only for live
     * articles. With a null article its layout visibility is kept.
     */
    public void setFloatingButton(View articleView) {

        mFab = (FloatingActionButton) articleView.findViewById(R.id.article_refresh);
        mFab.setOnClickListener(onLiveRefreshClick);

        if (mArticle != null) {
            mFab.setVisibility(mArticle.isTypeLive() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Takes the toolbar's ImageButton child (the last one if there are several) as the back arrow
     * and overrides its tap. The tap pops the back stack when a fragment tagged "one_article"
     * exists and finishes the activity otherwise.
     */
    public void setArrow(Toolbar toolbar) {
        // Add listener on toolbar arrow
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View view = toolbar.getChildAt(i);
            if (view instanceof ImageButton) {
                mArrowView = (ImageButton) view;
            }
        }

        mArrowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = mActivity.getFragmentManager();
                if (fragmentManager.findFragmentByTag("one_article") != null) {
                    fragmentManager.popBackStack();
                } else {
                    mActivity.finish();
                }
            }
        });
    }

    /**
     * Sets the bookmark and comment icons from the current state. The count text comes from
     * mCommentsNb, is cleared when there are no comments and is left unchanged when mCommentsNb is
     * null. The bookmark and comment views must be bound before this runs.
     */
    public void displayToolsBar() {
        // Set bookmark image
        mBookmarkView.setImageResource(BookmarkManager.getInstance().isExist(mArticle) ? R.drawable.icon_bookmarks_active : R.drawable.icon_bookmarks);

        // Set comment image
        int nbComments = 0;
        if (mArticle != null) {
            nbComments = mArticle.getNbComments();
        }
        mCommentViewIcon.setImageResource(nbComments == 0 ? R.drawable.icon_comments : R.drawable.icon_comments_number);

        if (mArticle != null && mArticle.mCommentsNb != null) {
            mCommentViewText.setText(nbComments == 0 ? "" : mArticle.mCommentsNb);
        }
    }

    /**
     * Builds a comment from the current user, with the current time formatted by
     * Article.FORMAT_DATE_FROM and a profile URL ending in the username, then redraws the comments
     * block. getView() must still return the page root at this point.
     */
    public void onCommentPosted(String comment) {
        Article.Comment comments = new Article.Comment();
        comments.username = UserManager.getInstance().mUser.mUserName;
        comments.name = UserManager.getInstance().mUser.mName;
        comments.comment = comment;
        comments.date = Article.FORMAT_DATE_FROM.format(new Date(System.currentTimeMillis()));
        comments.url = "https://community.magazine.example/membre/" + comments.username;
        comments.avatar.setAvatar(UserManager.getInstance().mUser.mAvatar);
        // Add comment to article if there is one
        if (mArticle != null) {
            // The comment is added to the local article only. The comments block is then rebuilt
            // from this page's own view.
            mArticle.addComment(comments);
        }

        // Refresh layout
        setCommentsLayout(getView());
    }

    //region Webview
    public void closeVideoFullScreen() {
        // Hides the custom video view. On tablets the web view is also re-rendered.
        if (mWebChromeClient != null)
            mWebChromeClient.onHideCustomView();
        if (Constant.IS_TABLET)
            displayWebview();


    }

    /**
     * Takes either a pixel height or a LayoutParams constant such as WRAP_CONTENT.
     */
    public void setWebviewHeight(int height) {
        ViewGroup.LayoutParams layoutParams = mArticleWebview.getLayoutParams();
        layoutParams.height = height;
        mArticleWebview.setLayoutParams(layoutParams);
    }

    /**
     * Configures the article web view and its clients. mScrollLayout, mWebChromeClient and
     * mMelsadexInRead are created here, and displayWebview, onBackPressed, goToGroupement and the
     * pause/resume hooks rely on them. The fullscreen video container is looked up in the
     * activity, not in articleView, so it must exist in the activity layout.
     */
    public void setWebview(View articleView) {

        mArticleWebview = (VideoEnabledWebView) articleView.findViewById(R.id.article_webview);
        mArticleWebview.getSettings().setJavaScriptEnabled(true);
        mArticleWebview.getSettings().setPluginState(WebSettings.PluginState.ON);
        mArticleWebview.getSettings().setAllowFileAccess(true);
        // Default height
        setWebviewHeight(UITools.dpToPx(mActivity, 2000));


        WebviewClient webViewClient;
        // Only a page opened from a groupement that has collections passes the first collection's
        // id. With it, WebviewClient closes the activity on links back to that groupement.
        if (mFromGroupement && mArticle.mCollections != null && !mArticle.mCollections.isEmpty()) {
            webViewClient = new WebviewClient(mActivity, mArticle.mCollections.get(0).id);
        } else {
            webViewClient = new WebviewClient(mActivity, null);
        }

        mArticleWebview.setWebViewClient(webViewClient);

        // Body and loading view
        mScrollLayout = (NestedScrollView) articleView.findViewById(R.id.article_scroll);
        ViewGroup videoLayout = (ViewGroup) mActivity.findViewById(R.id.article_video_fullscreen);
        videoLayout.setVisibility(View.GONE);

        View loadingView = mActivity.getLayoutInflater().inflate(R.layout.view_loading_video, null);

        mWebChromeClient = new VideoEnabledWebChromeClient(mScrollLayout, videoLayout, loadingView, mArticleWebview) {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Fit the webview to its content once loaded
                if (progress == 100) {
                    // The web view starts 2000 dp tall so the scroll view can lay out before the
                    // page is measured. At progress 100 the height switches to WRAP_CONTENT so the
                    // view fits the loaded content.
                    setWebviewHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
        };

        mWebChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                if (fullscreen) {

                    // The scroll position is saved before the layout changes so it can be restored
                    // on exit.
                    mWebScrollY = mScrollLayout.getScrollY();

                    // Hide actionbar
                    try {
                        mActivity.getSupportActionBar().hide();
                    } catch (NullPointerException npe) {
                        Log.e(TAG, "toggledFullscreen: null pointer exception", npe);
                    }

                    // Let the sensor pick the orientation
                    if (!Constant.IS_TABLET) {
                        // On phones the bar layout is hidden and rotation is freed so the video
                        // can turn landscape, and exiting forces portrait again. Tablets keep
                        // their orientation.
                        mBarLayout.setVisibility(View.GONE);
                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    }

                    // Hide status bar
                    WindowManager.LayoutParams attrs = mActivity.getWindow().getAttributes();
                    // FLAG_FULLSCREEN hides the status bar and FLAG_KEEP_SCREEN_ON stops the
                    // screen from sleeping during playback. Both flags are cleared on exit.
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    mActivity.getWindow().setAttributes(attrs);
                    mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                } else {

                    // Show actionbar
                    try {
                        mActivity.getSupportActionBar().show();
                    } catch (NullPointerException npe) {
                        Log.e(TAG, "toggledFullscreen: null pointer exception", npe);
                    }

                    // Set portrait orientation
                    if (!Constant.IS_TABLET) {
                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }

                    // Show status bar
                    WindowManager.LayoutParams attrs = mActivity.getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    mActivity.getWindow().setAttributes(attrs);
                    mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    // The scroll position is restored 500 ms later instead of at once, and the
                    // page is re-rendered from the template.
                    mScrollLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mScrollLayout.scrollTo(0, mWebScrollY);
                        }
                    }, 500);
                    displayWebview();

                }

                // The listener is told after the window has changed, both on entering and on
                // leaving fullscreen.
                if (mVideoListener != null) {
                    mVideoListener.onToggleFullscreen(fullscreen);
                }
            }
        });

        mArticleWebview.setWebChromeClient(mWebChromeClient);

        // Other tags
        NestedScrollView.OnScrollChangeListener scrollListener = new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView nestedScrollView, int x, int y, int oldx, int oldy) {
                Rect webviewRect = new Rect();
                nestedScrollView.getHitRect(webviewRect);

                // getLocalVisibleRect overwrites the rect, so the hit rect only serves as a
                // holder. The in-read ad loads once, the first time the webview is visible while
                // scrolling. mMelsadexLoaded blocks any repeat.
                if (mArticleWebview.getLocalVisibleRect(webviewRect) && mMelsadexInRead != null && !mMelsadexLoaded) {
                    mMelsadexInRead.loadInRead();
                    mMelsadexLoaded = true;
                }
            }
        };

        // Forwards to scrollListener. This call replaces any scroll listener set earlier on
        // mScrollLayout.
        mScrollLayout.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView nestedScrollView, int x, int y, int oldx, int oldy) {
                scrollListener.onScrollChange(nestedScrollView, x, y, oldx, oldy);
            }
        });

        // Melsadex
        if (mArticle != null && mArticle.mBody != null && mArticle.mBody.contains("tead")) {
            Insertion.Display display = BaseHomeActivity.mInsertion != null ? BaseHomeActivity.mInsertion.mDisplay : null;
            if (display != null && display.isDisplayable(display.melsadex, mActivity)) {
                mMelsadexInRead = new MelsadexInReadWebview(mActivity, mArticleWebview, webViewClient, mArticle.mUrl);
            }
        }
    }

    /**
     * Returns the first element matching the CSS selector, or null when nothing matches.
     */
    private Element getFirstElement(Element element, String css) {
        Elements elements = element.select(css);
        return elements == null ? null : elements.first();
    }

    /**
     * Uses String.valueOf, so null becomes the text "null", then HTML-escapes the result. Example:
     * a team named "A&B" renders as "A&amp;B" and a score of 2 as "2".
     */
    private static String escapeText(Object value) {
        return Html.escapeHtml(String.valueOf(value));
    }

    /**
     * Rebuilds the page from the shared template on every call, so refreshes, font changes and
     * fullscreen exits can all re-run it. Header placeholders already shown by native views are
     * blanked, the body and the font class are inserted, and the page is loaded with the
     * configured base URL so relative links and assets resolve against it. Tablets keep the lead
     * in the HTML (empty for blogs); phones blank it.
     */
    public void displayWebview() {

        String html = HtmlFormat.getInstance(mActivity).mHtml;

        // Resize html front end html depending of device
        if (Constant.IS_TABLET) {
            html = html
                    .replace("#color-section#", "")
                    .replace("#section#", "")
                    .replace("#title#", "")
                    .replace("#advice#", "")
                    .replace("#author#", "");
            if (mArticle != null) {
                html = html.replace("#lead#", mArticle.isTypeBlog() ? "" : mArticle.mLead);
            }
        } else {
            html = html
                    .replace("#section#", "")
                    .replace("#title#", "")
                    .replace("#author#", "")
                    .replace("#lead#", "");
        }

        // Add body content
        if (mArticle != null && mArticle.isTypeLive()) {

            // Live articles are rebuilt from the <article> elements of the display body: a Live
            // title, an optional score header, then each card. Anything outside those elements is
            // dropped.
            Document doc = Jsoup.parse(mArticleToDisplay.mBody);

            Elements elements = doc.select("article");

            if (elements.isEmpty()) {
                // With no <article> element the placeholder becomes empty, and the Live title is
                // not added either.
                html = html.replace(BODY, "");
            } else {
                StringBuilder body = new StringBuilder();

                body.append("<section class='live'>");

                // Add Title
                body.append("<div class='live-title'><h5 class='font-bold'>Live</h5></div>");

                // Add Header
                if (mArticle.displayScore()) {
                    // Reads teams 0 and 1: each side column shows an optional flag and the escaped
                    // name, and the middle column shows both escaped scores and the match status.
                    // Example: scores 2 and 1 render as 2-1.
                    Article.Team team1 = mArticle.mTeams.get(0);
                    Article.Team team2 = mArticle.mTeams.get(1);

                    body.append("<article>");
                    body.append("<div class='score_container'>");

                    body.append(DIV_CLASS_COL);
                    if (mArticle.hasFlag(team1)) {
                        body.append("<img src='");
                        body.append(mArticle.getFlagPath(team1));
                        body.append("' class='flag'/>");
                    }
                    body.append("<h4>");
                    body.append(escapeText(team1.name));
                    body.append("</h4>");
                    body.append("</div>");

                    body.append(DIV_CLASS_COL);
                    body.append("<p class='score'><span class='score_team_1'>");
                    body.append(escapeText(team1.score));
                    body.append("</span>-<span class='score_team_2'>");
                    body.append(escapeText(team2.score));
                    body.append("</span></p>");
                    body.append("<p><span class='match_state'>");
                    body.append(mArticle.getMatchStatus(mActivity));
                    body.append("</span></p>");
                    body.append("</div>");

                    body.append(DIV_CLASS_COL);
                    if (mArticle.hasFlag(team2)) {
                        body.append("<img src='");
                        body.append(mArticle.getFlagPath(team2));
                        body.append("' class='flag'/>");
                    }

                    body.append("<h4>");
                    body.append(escapeText(team2.name));
                    body.append("</h4>");
                    body.append("</div>");

                    body.append("</div>");
                    body.append("</article>");

                }

                // Add Cards
                for (Element element : elements) {

                    // Move the author avatar next to the publication time
                    Element avatar = getFirstElement(element, "img.exp_compte_avatar");
                    // The avatar is appended to p.exp_date, then the time element. appendChild
                    // returns the parent, so both land in info in that order. If the paragraph or
                    // its time is missing, the avatar stays removed.
                    if (avatar != null) {
                        avatar.remove();
                        Element info = getFirstElement(element, "p.exp_date");
                        if (info != null) {
                            Element time = getFirstElement(info, "time");
                            if (time != null) {
                                time.remove();
                                info.appendChild(avatar).appendChild(time);
                            }
                        }
                    }
                    body.append(element.outerHtml());

                }

                // Body CSS fix : reinsert body classes here
                html = html.replace(BODY, "<div class='#fontsize#'>" + body.append("</section>").toString() + "</div>");
            }
        } else {
            // Non-live bodies get the extra no-live class. Without a display clone the #body#
            // placeholder is left in the page unchanged.
            if (mArticleToDisplay != null) {
                html = html.replace(BODY, "<div class='#fontsize# no-live'>" + mArticleToDisplay.mBody + "</div>");
            }
        }

        // Adjust font size
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        // The stored index maps 0 to font-small, 1 to font-medium and 2 to font-large. Any other
        // value, like a missing preference, gives font-medium. Example: a stored 2 turns every
        // #fontsize# into font-large.
        int size = sharedPreferences.getInt("fontsize", 1);
        String fontSize;

        switch (size) {
            default:
            case 1:
                fontSize = "font-medium";
                break;

            case 2:
                fontSize = "font-large";
                break;

            case 0:
                fontSize = "font-small";
                break;
        }
        html = html.replaceAll("#fontsize#", fontSize);

        mArticleWebview.loadDataWithBaseURL(App.getInstance().getValue("url_app"), html, "text/html", "UTF-8", "");
    }
    //endregion

    public void setAppBarLayoutListener(View view) {
        // Every app bar state change goes to handleScrollState, which acts only on COLLAPSED.
        mAppBarLayout = (AppBarLayout) view.findViewById(R.id.app_bar);
        mAppBarLayout.addOnOffsetChangedListener(new AppBarLayoutCollapseListner() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, AppBarLayoutCollapseListner.State state) {
                handleScrollState(state);
            }
        });
    }

    /**
     * Returns true once the content is shown; handleScrollState stops calling it after the first
     * true.
     */
    public abstract boolean displayLigatusContent();

    /**
     * Called by setCommentsLayout only when there is at least one comment, before the comment card
     * is filled.
     */
    public abstract void setCommentWidth();

    /**
     * Passes openPopin through to CommentActivity. Nothing happens without an article.
     */
    public void openComments(boolean openPopin) {
        if (mArticle != null) {
            CommentActivity.displayCommentActivity(mActivity, mArticle, openPopin);
        }
    }

    /**
     * Shows either the empty block or a card for the first comment, with the counter text in both
     * cases. The count uses the singular string for 0 and 1 and the plural otherwise, formatted
     * with mCommentsNb; example: 3 comments picks nb_comments. Runs on bind and again from
     * onCommentPosted.
     */
    public void setCommentsLayout(View articleView) {
        mCommentsLayout = (ViewGroup) articleView.findViewById(R.id.article_comments);
        mNoCommentsLayout = (ViewGroup) articleView.findViewById(R.id.article_no_comments);

        int nbComments = mArticle != null ? mArticle.getNbComments() : 0;

        TextView tvCommentNb;
        View btnReact;
        if (nbComments == 0) {
            mCommentsLayout.setVisibility(View.GONE);
            mNoCommentsLayout.setVisibility(View.VISIBLE);
            tvCommentNb = (TextView) mNoCommentsLayout.findViewById(R.id.comment_nb);
            btnReact = mNoCommentsLayout.findViewById(R.id.comment_react);
        } else {
            mCommentsLayout.setVisibility(View.VISIBLE);
            mNoCommentsLayout.setVisibility(View.GONE);
            setCommentWidth();
            tvCommentNb = (TextView) mCommentsLayout.findViewById(R.id.comment_nb);
            btnReact = mCommentsLayout.findViewById(R.id.comment_react_button);
            // Only the first comment is shown; the rest are reached through the all-cards title.
            Article.Comment singleComment = mArticle != null ? mArticle.mComments.get(0) : null;

            // Avatar
            ImageView ivAvatar = (ImageView) mCommentsLayout.findViewById(R.id.card_avatar);
            // Blog comments show the generic user icon instead of a loaded avatar.
            if (mArticle != null && mArticle.isTypeBlog()) {
                ivAvatar.setImageResource(R.drawable.icon_user);
            } else if (singleComment != null) {
                Glide.with(mActivity)
                        .load(singleComment.avatar.getImage("carre", getResources().getDimensionPixelOffset(R.dimen.avatar_size)))
                        .error(R.drawable.icon_user)
                        .centerCrop()
                        .crossFade()
                        .into(ivAvatar);
            }

            // Name
            TextView tvName = (TextView) mCommentsLayout.findViewById(R.id.card_name);
            if (singleComment != null) {
                tvName.setText(singleComment.name);
            }

            // Date
            TextView tvDate = (TextView) mCommentsLayout.findViewById(R.id.card_date);
            if (singleComment != null) {
                tvDate.setText(singleComment.getDate());
            }

            // Content
            TextView tvContent = (TextView) mCommentsLayout.findViewById(R.id.card_text);
            if (singleComment != null) {
                tvContent.setText(Html.fromHtml(singleComment.comment));
            }

            // Touch
            View touchView = mCommentsLayout.findViewById(R.id.card_touch);
            // The comment is tagged on the touch area. A tap opens the comment's url in a custom
            // tab when that url is non-null and non-empty.
            touchView.setTag(R.id.key_article, singleComment);
            touchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Article.Comment comment = (Article.Comment) view.getTag(R.id.key_article);
                    if (comment != null && comment.url != null && !"".equals(comment.url)) {
                        ChromeCustomTabs.launchStandardTab(mActivity, comment.url);
                    }
                }
            });

            // All cards layout (if more than 1 comment)
            View viewAllCards = mCommentsLayout.findViewById(R.id.allcards_title);
            viewAllCards.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openComments(false);
                }
            });
            // The all-cards link is visible only with two or more comments.
            viewAllCards.setVisibility(nbComments > 1 ? View.VISIBLE : View.GONE);
        }

        // Text
        tvCommentNb.setText(String.format(getString(nbComments == 0 || nbComments == 1 ? R.string.nb_comment : R.string.nb_comments), mArticle.mCommentsNb));
        btnReact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openComments(true);
            }
        });
    }

    /**
     * Titles the search card with the article's collection name. On tap, the search screen opens
     * with that name as the query.
     */
    public void setYahooSearch(View infoscreenView) {
        TextView tvTitle = (TextView) infoscreenView.findViewById(R.id.yahoosearch_title);
        if (mArticle != null) {
            tvTitle.setText(mArticle.getCollectionName());
        }
        mYahooSearchView = infoscreenView.findViewById(R.id.item_card_yahoo);
        mYahooSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchActivity.IntentBuilder builder = new SearchActivity.IntentBuilder();
                builder.setQueryString(mArticle.getCollectionName());
                Intent intent = builder.buildIntent(mActivity);
                startActivity(intent);
            }
        });
    }

    /**
     * Called from onFragmentShown on each full render.
     */
    public abstract void displayRelativeLinks();

    /**
     * Coming from a groupement, finishing the activity returns to it. Otherwise a minimal Article
     * is built from the first collection (id, title, lead, channel and image) and passed to
     * GroupementActivity under "article_id", with from_push set to false. Without collections a
     * snackbar is shown instead.
     */
    public void goToGroupement() {
        if (mFromGroupement) {
            mActivity.finish();
        } else {
            if (mArticle.mCollections == null || mArticle.mCollections.isEmpty()) {
                Utils.getSnackbar(mScrollLayout, R.string.content_not_loaded, Snackbar.LENGTH_LONG).show();
                return;
            }

            Article.Collection collection = mArticle.mCollections.get(0);
            Article article = new Article();
            if (collection.images != null) {
                // media_id is set to "0" on the collection's own image object before it is added
                // to the new article.
                collection.images.media_id = "0";
                article.mImages.add(collection.images);
            }
            article.mId = collection.id;
            article.mTitle = collection.title;
            article.mLead = collection.lead;
            article.mChannel = collection.channel;

            Intent intent = new Intent(getActivity(), GroupementActivity.class);
            Bundle extras = new Bundle();
            extras.putParcelable("article_id", article);
            extras.putBoolean("from_push", false);
            intent.putExtras(extras);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Told when web video fullscreen is entered or left.
     */
    public interface VideoListener {
        void onToggleFullscreen(boolean isFullscreen);
    }

    /**
     * Intercepts every navigation of the article web view and opens it through the app. It also
     * forwards page-finished and URL events to an optional in-read listener.
     */
    public static class WebviewClient extends WebViewClient {

        private Activity mContext;
        private String mGroupementId;
        MelsadexWebviewClientListener mMelsadexListener;

        /**
         * A null groupementId turns off the rule that closes the activity on groupement links.
         */
        WebviewClient(Activity context, String groupementId) {
            mContext = context;
            mGroupementId = groupementId;
        }

        public void setMelsadexListener(MelsadexWebviewClientListener listener) {
            this.mMelsadexListener = listener;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mMelsadexListener != null) {
                mMelsadexListener.onPageFinished(view, url);
            }

        }

        /**
         * Always returns true, so the web view never loads a clicked URL itself. A URL containing
         * the groupement id finishes the activity, any other URL goes to Utils.openLink, and a
         * null URL is swallowed.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (mMelsadexListener != null) {
                // The Melsadex listener sees every URL first, and its return value is ignored.
                mMelsadexListener.shouldOverrideUrlLoading(view, url);
            }

            if (url == null) {
                return true;
            }

            // Click on read more -> go to details
            // If it is the same groupement than the one of the ref article, close the current article (activity / fragment)
            if (mGroupementId != null && url.contains(mGroupementId)) {
                mContext.finish();
            } else {
                // Open url link
                Utils.openLink(mContext, url);
            } 
            return true;
        }

        /**
         * Receives the page-finished and URL events forwarded by WebviewClient.
         */
        public interface MelsadexWebviewClientListener {
            void onPageFinished(WebView view, String url);

            boolean shouldOverrideUrlLoading(WebView view, String url);
        }
    }

    // -----------
    // -- Toolbar --
    // -----------

    interface FontSizeListener {
        /**
         * Called by the font dialog after the new index has been saved.
         */
        void onFontSizeChoosen();
    }

    // -----------
    // -- FragmentDialog --
    // -----------

    public interface CloseListener {
        /**
         * Called from onDetach, before mActivity is cleared.
         */
        void onClosed();
    }

    /**
     * Font picker with three buttons. The active one is drawn from the stored index, and each
     * button's tag holds its index: 0 small, 1 normal, 2 large. The framework recreates fragments
     * through the empty constructor, which leaves mListener null. A choice made in a recreated
     * dialog is saved, but the article is not re-rendered until its next displayWebview.
     */
    public static class FontSizeDialogFragment extends DialogFragment {

        FontSizeListener mListener;
        Context mContext;

        public FontSizeDialogFragment() {
        }

        public FontSizeDialogFragment(Context context, FontSizeListener listener) {
            mContext = context;
            mListener = listener;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.font_size, container, false);
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
            // Same key and default (1) as displayWebview, so both agree on the size when nothing
            // is stored.
            int size = sharedPreferences.getInt("fontsize", 1);

            ImageView fontSmallView = (ImageView) root.findViewById(R.id.font_size_small);
            ImageView fontNormalView = (ImageView) root.findViewById(R.id.font_size_normal);
            ImageView fontLargeView = (ImageView) root.findViewById(R.id.font_size_large);

            fontSmallView.setImageResource(size == 0 ? R.drawable.font_small : R.drawable.font_small_inactive);
            fontNormalView.setImageResource(size == 1 ? R.drawable.font_normal : R.drawable.font_normal_inactive);
            fontLargeView.setImageResource(size == 2 ? R.drawable.font_large : R.drawable.font_large_inactive);

            // Set listener on small font
            fontSmallView.setTag(0);
            fontSmallView.setOnClickListener(onFontIndexClick);
            // Set listener on normal font
            fontNormalView.setTag(1);
            fontNormalView.setOnClickListener(onFontIndexClick);
            // Set listener on large font
            fontLargeView.setTag(2);
            fontLargeView.setOnClickListener(onFontIndexClick);

            return root;
        }

        /**
         * Removes the dialog title bar so only the inflated buttons show.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }

        /**
         * Parses the tapped button's tag as the index, e.g. tag 2 gives size 2, saves it under
         * "fontsize" and notifies the listener. In the article page the listener re-runs
         * displayWebview to apply it.
         */
        public View.OnClickListener onFontIndexClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dismiss();
                int size = Integer.valueOf(view.getTag().toString());
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
                sharedPreferences.edit().putInt("fontsize", size).apply();
                // update ui
                if (mListener != null) {
                    mListener.onFontSizeChoosen();
                }
            }
        };
    }

}
