/*
 * Shows an article's slides full screen in a swipeable pager, one GalleryFragment per slide, with
 * a footer giving the slide counter, credit and caption. It opens either with an Article already
 * in hand or by id. With an id, the article is fetched as JSON, the cached copy of the same URL is
 * used on a network error, and the gallery opens only if the article has slides. onRefreshPage is
 * the single place that moves mCurrentPosition: it hides the old fragment, shows the new one and
 * fills the footer. Ten seconds after each onStart a delayed task sends Batch events about the
 * article, and onStop cancels it; GalleryFragment calls onFullScreen to toggle the toolbar and
 * footer.
 */
package com.zenlano.lib.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.batch.android.Batch;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.zenlano.lib.ActivityLifecycle;
import com.zenlano.lib.App;
import com.zenlano.lib.R;
import com.zenlano.lib.fragments.GalleryFragment;
import com.zenlano.lib.managers.ReadManager;
import com.zenlano.lib.objects.Article;
import com.zenlano.lib.tools.Parser;
import com.zenlano.lib.tools.UITools;
import com.zenlano.lib.tools.Utils;
import com.zenlano.lib.tools.Xiti;
import com.zenlano.lib.transformers.DepthPageTransformer;
import com.zenlano.lib.views.MaxHeightScrollView;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.calligraphy3.TypefaceUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class GalleryActivity extends BaseActivity implements GalleryFragment.Callbacks {
    public final static String TAG = GalleryActivity.class.getSimpleName();

    public final static String ARG_ARTICLE = "article";
    /**
     * Duration in milliseconds of the footer slide-and-fade animations in onFullScreen.
     */
    public final static int ANIM_DURATION = 400;

    private Article mArticle;
    private GalleryPagerAdapter mGalleryAdapter;
    private Toolbar mToolbar;
    private ViewPager mPager;
    private View mFooterView;
    private TextView mCounterView;
    private TextView mCreditView;
    private TextView mCaptionView;
    private MaxHeightScrollView mScrollView;
    /**
     * Index of the slide on screen. It starts at 0 and changes only through onRefreshPage, which
     * keeps getCurrentFragment pointing at the matching page.
     */
    public int mCurrentPosition = 0;
    private Handler myHandler;
    /**
     * Sends the article's appetence and format to Batch as user events, skipping a blank appetence
     * or a missing type. It is posted ten seconds after onStart and removed in onStop. A gallery
     * left after 7 seconds sends nothing, while one kept open for 12 seconds sends both events
     * once for that start.
     */
    private Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            if (mArticle != null) {
                if (!Utils.isBlank(mArticle.mAppetence)) {
                    Batch.User.trackEvent("read_article_appetencies", mArticle.mAppetence);

                    Log.d(TAG, "[BATCH] Tag appetence :" + mArticle.mAppetence);
                }

                if (mArticle.mType != null) {
                    Batch.User.trackEvent("read_article_format", mArticle.mType.slug);

                    Log.d(TAG, "[BATCH] Tag format :" + mArticle.mType.slug);
                }
            }
        }
    };

    /**
     * Passes the article as a Parcelable under ARG_ARTICLE; onCreate reads it back from the intent
     * extras.
     */
    public static void displayGalleryActivity(Activity activity, Article article) {
        Intent intent = new Intent(activity, GalleryActivity.class);

        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_ARTICLE, article);
        intent.putExtras(bundle);

        activity.startActivity(intent);
    }

    /**
     * Shows a cancelable loading dialog, fills the url_one_article template with categoryName and
     * then articleId through String.format, and requests it. Both the response path and the error
     * path dismiss the dialog, and neither starts the gallery while the app is in the background.
     */
    public static void displayGalleryActivity(final Activity context, String categoryName, final String articleId) {
        final ProgressDialog progress = new ProgressDialog(context, R.style.AppCompatDialogStyle);
        progress.setMessage(context.getString(R.string.loading));
        progress.setCancelable(true);
        progress.setIndeterminate(true);
        progress.show();

        String url = App.getInstance().getValue("url_one_article", "https://api.example");
        final String urlString = String.format(url, categoryName, articleId);

        Parser.getJsonObjectFromServer(urlString, true, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A response that arrives while the app is in the background is dropped, with its
                // loading dialog, so no activity is started from the background.
                if (ActivityLifecycle.get().isBackground()) {
                    progress.dismiss();
                    return;
                }

                Gson gson = new Gson();
                // The article sits as JSON text under the response key. A missing key gives an
                // empty string, for which Gson returns null, and the check below catches that.
                Article article = gson.fromJson(response.optString("response"), Article.class);
                if (article != null) {
                    // Context and tags are set up before the two-argument displayGalleryActivity
                    // parcels the article into the intent.
                    article.setmContext(context);
                    article.changeTags();
                }

                progress.dismiss();

                // The gallery opens only when there is an article with at least one slide.
                // Otherwise a dialog reports that the article was not loaded.
                if (article != null && article.mSlides != null && article.mSlides.size() > 0) {
                    displayGalleryActivity(context, article);
                } else {
                    Utils.displayDialog(context, R.string.article_not_loaded, android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }, -1, null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On a network error, the last cached response for the same URL is parsed the same
                // way, so an article read before can still open offline. Any exception while
                // reading, parsing or using the cached copy ends in the catch below.
                try {
                    if (ActivityLifecycle.get().isBackground()) {
                        progress.dismiss();
                        return;
                    }

                    Cache.Entry entry = Parser.getCache(urlString);
                    JSONObject response = new JSONObject(new String(entry.data));
                    Gson gson = new Gson();
                    Article article = gson.fromJson(response.optString("response"), Article.class);
                    article.setmContext(context);
                    article.changeTags();

                    progress.dismiss();

                    if (article.mSlides != null && article.mSlides.size() > 0) {
                        displayGalleryActivity(context, article);
                    } else {
                        Utils.displayDialog(context, R.string.article_not_loaded, android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        }, -1, null);
                    }

                } catch (Exception e) {
                    // The catch logs the original network error through Parser, shows the same
                    // not-loaded dialog as the success path, and only then dismisses the loading
                    // dialog.
                    Parser.displayError(volleyError);

                    Utils.displayDialog(context, R.string.article_not_loaded, android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }, -1, null);

                    progress.dismiss();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stops before any setup if the activity is already finishing after super.onCreate.
        if (isFinishing()) {
            return;
        }

        // Leaves orientation to the system, so the gallery can rotate.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        setContentView(R.layout.activity_gallery);

        // Immersive sticky mode hides the status and navigation bars; a swipe from the screen edge
        // shows them only for a moment.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

        // This is null when the intent carries no article. The checks below guard the Crashlytics
        // key, which records the article id in crash reports, and the title.
        mArticle = getIntent().getParcelableExtra(ARG_ARTICLE);

        if (mArticle != null) {
            FirebaseCrashlytics.getInstance().setCustomKey("elementId", mArticle.mId);
        }

        mToolbar = (Toolbar) findViewById(R.id.gallery_toolbar);
        mScrollView = (MaxHeightScrollView) findViewById(R.id.gallery_scroll);

        // A NullPointerException from marking the article as read is logged, and setup carries on.
        try {
            ReadManager.getInstance().setRead(GalleryActivity.this, mArticle);
        } catch (NullPointerException e) {
            Log.e(TAG,"onCreate: ", e);
        }

        if (mArticle != null && mArticle.mTitle != null) {
            SpannableString content = new SpannableString(mArticle.mTitle);
            // The span covers the whole title, from 0 to its length, so the entire title is drawn
            // in the semibold font.
            content.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/Proximanova-semibold.ttf")), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mToolbar.setTitle(content);
        }

        setSupportActionBar(mToolbar);

        mPager = (ViewPager) findViewById(R.id.gallery_pager);
        // The adapter works with the framework FragmentManager from getFragmentManager, which
        // matches the android.app fragments that the legacy FragmentStatePagerAdapter works with.
        mGalleryAdapter = new GalleryPagerAdapter(getFragmentManager());
        mPager.setAdapter(mGalleryAdapter);
        // This is set before the listener is added, so selecting page 0 here fires no
        // onPageSelected; onStart makes the first onRefreshPage call instead.
        mPager.setCurrentItem(mCurrentPosition);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // A swipe refreshes with isStart false, which also sends a Xiti screen for the new
                // slide.
                onRefreshPage(position, false);
            }
        });
        mPager.setPageTransformer(true, new DepthPageTransformer());

        mFooterView = findViewById(R.id.gallery_footer);
        mCounterView = (TextView) mFooterView.findViewById(R.id.gallery_counter);
        mCreditView = (TextView) mFooterView.findViewById(R.id.gallery_credit);
        mCaptionView = (TextView) mFooterView.findViewById(R.id.gallery_caption);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The caption area is capped at 75 in landscape and 150 otherwise, converted through
        // UITools.dpToPx. This cap is applied only on configuration changes.
        mScrollView.setMaxHeight(UITools.dpToPx(this, newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? 75 : 150));

        // getItem returns the page's weakly held fragment. That is null if the page was never
        // instantiated or its fragment was collected, so only a live fragment is told about the
        // rotation.
        GalleryFragment fragment = (GalleryFragment) mGalleryAdapter.getItem(mCurrentPosition);
        if (fragment != null) {
            fragment.onOrientationChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        myHandler = new Handler();
        // A new Handler on each start, bound to the main thread's looper, schedules the Batch task
        // 10 * 1000 ms ahead.
        myHandler.postDelayed(myRunnable, 10 * 1000);

        // isStart true fills the footer for the current slide without a per-slide Xiti screen;
        // onResume sends the diaporama screen instead.
        onRefreshPage(mCurrentPosition, true);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mArticle != null)
            Xiti.getInstance(GalleryActivity.this).sendScreenArticle(mArticle, "diaporama", false);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancels the Batch task if it has not run yet, so a visible stretch shorter than ten
        // seconds sends no events.
        myHandler.removeCallbacks(myRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gallery, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_share) {
            Utils.share(GalleryActivity.this, mArticle.mTitle, "", mArticle.mUrl, false);

            return true;
        } else if (id == R.id.action_close) {
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up the weakly held fragment at mCurrentPosition. It may return null, and every caller
     * here checks for that.
     */
    public GalleryFragment getCurrentFragment() {
        return (GalleryFragment) mGalleryAdapter.getItem(mCurrentPosition);
    }

    /**
     * Hides the fragment at the old position, moves mCurrentPosition, then shows the fragment at
     * the new one. When called from onStart both positions are the same, so that fragment is
     * hidden and then shown again. position must be a valid index into mArticle.mSlides. For
     * position 2 in a five-slide article the counter reads 3/5, and the credit and caption come
     * from slide 2.
     */
    public void onRefreshPage(int position, boolean isStart) {
        GalleryFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.onFragmentHide();
        }

        mCurrentPosition = position;

        currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.onFragmentShown(false);
        }

        Article.Image image = mArticle.mSlides.get(position);

        mCounterView.setText((position + 1) + "/" + mArticle.mSlides.size());
        mCreditView.setText(image.credits);
        mCaptionView.setText(image.caption);

        // Scrolls the caption back to the top, so a new slide does not open partway down a long
        // caption.
        mScrollView.setScrollY(0);

        // Only swipes report a screen, using the article type's slug, so the opening slide is not
        // reported a second time next to onResume's diaporama screen.
        if (isStart == false)
            Xiti.getInstance(GalleryActivity.this).sendScreenArticle(mArticle, mArticle.mType.slug, false);
    }

    /**
     * Builds pages from mArticle.mSlides and keeps a weak reference to each page's fragment by
     * position. The activity can then reach on-screen fragments without keeping destroyed ones
     * alive.
     */
    class GalleryPagerAdapter extends FragmentStatePagerAdapter {
        private SparseArray<WeakReference<Fragment>> mPageReferenceMap = new SparseArray<>();

        public GalleryPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return getFragment(position);
        }

        public Fragment getFragment(int position) {
            WeakReference<Fragment> reference = mPageReferenceMap.get(position);
            if (reference != null) {
                return reference.get();
            } else {
                return null;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Dropping the entry limits the map to pages the adapter still holds.
            mPageReferenceMap.remove(position);
        }

        @Override
        public int getCount() {
            return mArticle.mSlides.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("picture", mArticle.mSlides.get(position));

            GalleryFragment f = new GalleryFragment();
            f.setArguments(bundle);

            // The reference is stored before super is called, because super.instantiateItem builds
            // a new page by calling getItem, which reads it back from this map. Storing it
            // afterwards would hand super null for that page.
            mPageReferenceMap.put(position, new WeakReference<Fragment>(f));

            return super.instantiateItem(container, position);
        }

        /**
         * Return POSITION_NONE to force this adapter view to always refreshed
         */
        @Override
        public int getItemPosition(Object object) {
            // Every notifyDataSetChanged therefore destroys and rebuilds all pages, and
            // mPageReferenceMap is refilled through destroyItem and instantiateItem.
            return POSITION_NONE;
        }
    }

    /**
     * Toggles the chrome: a shown toolbar or footer slides out, and a hidden one slides back. The
     * toolbar uses the slide_up and slide_down animations, and the footer moves by its own height
     * while fading over ANIM_DURATION, 400 ms. Visibility is set right after each animation
     * starts, so isShown reflects the new state on the next call.
     */
    @Override
    public void onFullScreen() {
        if (mToolbar.isShown()) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
            mToolbar.setAnimation(animation);
            mToolbar.setVisibility(View.GONE);
        } else {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
            mToolbar.setAnimation(animation);
            mToolbar.setVisibility(View.VISIBLE);
        }

        if (mFooterView.isShown()) {
            // Y goes from 0 to 1 times the footer's own height, so it slides down out of view
            // while alpha falls from 1 to 0.
            TranslateAnimation translateAnimation =
                    new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 1);
            AnimationSet animationSetUp = new AnimationSet(true);
            animationSetUp.addAnimation(translateAnimation);

            AlphaAnimation alphaAnimationUp = new AlphaAnimation(1F, 0F);
            animationSetUp.addAnimation(alphaAnimationUp);

            animationSetUp.setDuration(ANIM_DURATION);
            mFooterView.startAnimation(animationSetUp);
            mFooterView.setVisibility(View.GONE);
        } else {
            // The reverse: the footer rises from one footer height below into place while alpha
            // goes from 0 to 1.
            TranslateAnimation translateAnimation =
                    new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 1,
                            Animation.RELATIVE_TO_SELF, 0);
            AnimationSet animationSetDown = new AnimationSet(true);
            animationSetDown.addAnimation(translateAnimation);

            AlphaAnimation alphaAnimationDown = new AlphaAnimation(0F, 1F);
            animationSetDown.addAnimation(alphaAnimationDown);

            animationSetDown.setDuration(ANIM_DURATION);

            mFooterView.startAnimation(animationSetDown);
            mFooterView.setVisibility(View.VISIBLE);
        }
    }
}
