/*
 * Shows one article's video full screen in a web view. There are two ways in. The first starts the
 * activity from an article and three embed strings taken from its body. The second fetches the
 * article by site and article id, falls back to the cached reply on error, extracts those strings
 * and calls the first. onCreate reads the extras and marks the article read. onStart schedules a
 * tracking runnable and loads the video, and onStop cancels that runnable. loadVideo takes the
 * first source present: the lead video URL, then the HTML embed, then the mDailymotionVideo link,
 * then the mYoutubeVideo link.
 */
package com.zenlano.lib.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.batch.android.Batch;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.zenlano.lib.ActivityLifecycle;
import com.zenlano.lib.App;
import com.zenlano.lib.Constant;
import com.zenlano.lib.R;
import com.zenlano.lib.managers.ReadManager;
import com.zenlano.lib.objects.Article;
import com.zenlano.lib.tools.Parser;
import com.zenlano.lib.tools.Utils;
import com.zenlano.lib.tools.Xiti;
import com.zenlano.lib.views.EnteteVideoEnabledWebChromeClient;
import com.zenlano.lib.views.VideoEnabledWebView;

import org.json.JSONObject;

public class VideoActivity extends BaseActivity {

    public static final String TAG = VideoActivity.class.getSimpleName();

    /**
     * Intent extra keys; displayVideoActivity writes each of them and onCreate reads each one
     * back.
     */
    private static final String ARG_ARTICLE = "article_video";
    private static final String ARG_VIDEO_BRIGHTCOVE = "video_brightcove";
    private static final String ARG_VIDEO_DAILYMOTION = "video_dailymotion";
    private static final String ARG_VIDEO_YOUTUBE = "video_youtube";

    /**
     * Filled from the intent extras in onCreate and read by loadVideo on every onStart.
     */
    private Article mArticle;
    private String mHtmlVideo;
    private String mDailymotionVideo;
    private String mYoutubeVideo;

    private VideoEnabledWebView mVideoWebView;
	public EnteteVideoEnabledWebChromeClient mWebChromeClient;

    /**
     * The article travels as a Parcelable extra and is read back with getParcelableExtra; any of
     * the three strings may be null, and loadVideo decides which one is used.
     */
    public static void displayVideoActivity(Context context, Article article, String htmlVideo, String dailymotionVideo, String youtubeVideo) {
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra(ARG_ARTICLE, article);
        intent.putExtra(ARG_VIDEO_BRIGHTCOVE, htmlVideo);
        intent.putExtra(ARG_VIDEO_DAILYMOTION, dailymotionVideo);
		intent.putExtra(ARG_VIDEO_YOUTUBE, youtubeVideo);
        context.startActivity(intent);
    }

    /**
     * Asynchronous: shows a cancelable spinner, requests the article JSON, and only then opens the
     * activity; the spinner is dismissed on every exit path of both listeners.
     */
    public static void displayVideoActivity(final Activity context, String idSite, final String idArticle) {
        final ProgressDialog progress = new ProgressDialog(context, R.style.AppCompatDialogStyle);
        progress.setMessage(context.getString(R.string.loading));
        progress.setCancelable(true);
        progress.setIndeterminate(true);
        progress.show();

        // The configured "url_one_article" template receives idSite then idArticle as its two
        // format arguments.
        final String urlArticle = String.format(App.getInstance().getValue("url_one_article", "https://api.publisher.example"), idSite, idArticle);
        Parser.getJsonObjectFromServer(urlArticle, true, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // If the app went to the background while the request ran, the spinner closes and
                // no screen is opened.
                if( ActivityLifecycle.get().isBackground()) {
                    progress.dismiss();
                    return;
                }

                // The article is a JSON string under "response"; optString yields an empty string
                // when the key is absent, and Gson returns null for that.
                String data = response.optString("response");
                Article article = new Gson().fromJson(data, Article.class);
                // A reply without its article shows the not-loaded dialog.
                if (article == null) {
                    progress.dismiss();
                    Utils.displayDialog(context, R.string.article_not_loaded, android.R.string.ok, null, -1, null);
                    return;
                }
                article.setmContext(context);
                article.changeTags();
                progress.dismiss();
                // The three embed strings are extracted from the article body here, so the first
                // entry point gets them already prepared.
                displayVideoActivity(context, article,
                        Utils.getBrightcoveHtmlEntete(article.mBody).toString(),
                        Utils.getDailymotionEntete(article.mBody),
                        Utils.getYoutubeEntete(article.mBody)
                );
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Error path: retries with the cached reply for the same URL. Any exception lands
                // in the catch, for example a null cache entry, unparsable JSON, or a null article
                // failing in setmContext.
                try {
                    if( ActivityLifecycle.get().isBackground()) {
                        progress.dismiss();
                        return;
                    }

                    Cache.Entry entry = Parser.getCache(urlArticle);
                    JSONObject response = new JSONObject(new String(entry.data));

                    String data = response.optString("response");
                    Article article = new Gson().fromJson(data, Article.class);
                    article.setmContext(context);
                    article.changeTags();
                    progress.dismiss();
                    displayVideoActivity(context, article,
                            Utils.getBrightcoveHtmlEntete(article.mBody).toString(),
                            Utils.getDailymotionEntete(article.mBody),
                            Utils.getYoutubeEntete(article.mBody)
                    );
                } catch (Exception ep) {
                    Parser.displayError(volleyError);
                    // The OK button only closes the dialog, because its listener does nothing.
                    Utils.displayDialog(context, R.string.article_not_loaded, android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ;
                        }
                    },-1, null);
                    progress.dismiss();
                }
            }

        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_layout);
        // Immersive sticky full screen exists only from KitKat (API 19) onward; older devices keep
        // the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        findViewById(R.id.video_layout_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mVideoWebView = (VideoEnabledWebView) findViewById(R.id.video_layout_video);
        // Must follow the findViewById above, since setVideoHeight reads mVideoWebView's layout
        // params.
        setVideoHeight();

        // Configure the webview
        mVideoWebView.getSettings().setJavaScriptEnabled(true);
        mVideoWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mVideoWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mVideoWebView.getSettings().setAllowFileAccess(true);

		mVideoWebView.setWebChromeClient(new WebChromeClient());

		// Replaces the plain WebChromeClient set on the line above, so only this client stays
		// attached.
		mWebChromeClient = new EnteteVideoEnabledWebChromeClient(null, null, null, mVideoWebView);
		mVideoWebView.setWebChromeClient(mWebChromeClient);

		mArticle = getIntent().getParcelableExtra(ARG_ARTICLE);
        mHtmlVideo = getIntent().getStringExtra(ARG_VIDEO_BRIGHTCOVE);
        mDailymotionVideo = getIntent().getStringExtra(ARG_VIDEO_DAILYMOTION);
		mYoutubeVideo = getIntent().getStringExtra(ARG_VIDEO_YOUTUBE);

		// Crashlytics
		if( mArticle!= null) {
			FirebaseCrashlytics.getInstance().setCustomKey("elementId", mArticle.mId);
		}

		// Marks the article read each time the activity is created, including re-creation.
		ReadManager.getInstance().setRead(this, mArticle);
	}

	@Override
    public void onPause() {
        super.onPause();
        mVideoWebView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVideoWebView.onResume();

		// Xiti
		if( mArticle != null ) {
			// Sent on every resume, so coming back from the background counts another screen view.
			Xiti.getInstance(this).sendScreenArticle(mArticle, mArticle.mType.slug, false);
		}
	}

	/**
	 * Created fresh in each onStart and used by onStop to cancel the pending tracking post.
	 */
	private Handler myHandler;

	@Override
	protected void onStart() {
		super.onStart();

		myHandler = new Handler();
		// The tracking events fire only if the activity stays started for 10 000 ms; onStop
		// removes the post, so leaving earlier sends nothing.
		myHandler.postDelayed(myRunnable, 10000);

		// Runs on every start, so returning to the screen reloads the video from the beginning.
		loadVideo();

	}

	@Override
	public void onStop() {
		super.onStop();

		myHandler.removeCallbacks(myRunnable);
	}

	private Runnable myRunnable = new Runnable() {
		public void run() {
			// Each Batch event is sent only when its value is present: a non-blank appetence, or a
			// non-null type.
			if( mArticle!= null) {
				// Batch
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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // initScreen runs first, and then setVideoHeight reads Constant.SCREEN_WIDTH for the new
        // orientation.
        App.getInstance().initScreen(this);
        setVideoHeight();

    }

    private void setVideoHeight() {
        ViewGroup.LayoutParams params = mVideoWebView.getLayoutParams();
        // Integer math, multiplying before dividing: a 1080 px width gives 1080 * 328 / 540 = 656
        // px.
        params.height = Constant.SCREEN_WIDTH * 328 / 540;
        mVideoWebView.setLayoutParams(params);
    }

	public void loadVideo(){
		String url = "";
		String htmlVideo = "";
		boolean isHtml = false;
		Log.e(TAG, "loadVideo: ");
		// create url video
		if(mArticle.getLeadVideo() !=null){
			isHtml = false;
			url = mArticle.getLeadVideo().getVideoUrl();
		}else{
			// With no lead video, an article that is not of video type closes the screen at once.
			if(!mArticle.isTypeVideo()) {
				finish();
				return;
			} else if (!Utils.isBlank(mHtmlVideo)) {
				isHtml = true;
				htmlVideo = mHtmlVideo;
			}else if (!Utils.isBlank(mDailymotionVideo)) {
				isHtml = false;
				// A link without "http", such as "//host/path", gets "http:" prepended; any link
				// containing "http" is used as is.
				if( !mDailymotionVideo.contains("http")) {
					url = "http:" + mDailymotionVideo;
				} else {
					url = mDailymotionVideo;
				}
				if( url.contains("?")) {
					url += "&quality=720";
				} else {
					url += "?quality=720";
				}
			} else if( mYoutubeVideo != null) {
				isHtml = false;
				if( !mYoutubeVideo.contains("http")) {
					url = "http:" + mYoutubeVideo;
				} else {
					url = mYoutubeVideo;
				}
			}
		}
		if(!isHtml) {
			mVideoWebView.loadUrl(url);
		}else{
			Log.e(TAG, "loadVideo: video: "+htmlVideo);
			// The embed HTML loads against the configured "url_app" base, so relative references
			// inside it resolve there.
			mVideoWebView.loadDataWithBaseURL(App.getInstance().getValue("url_app"), htmlVideo, "text/html", "UTF-8", "");
		}
	}

}
