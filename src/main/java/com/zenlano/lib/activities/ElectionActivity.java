/*
 * Shows election results per round for the country or a searched zone, in presidential or
 * legislative form chosen by the election param type. displayEventActivity fetches country
 * results, falling back to the request cache, and starts the activity with them as an intent extra
 * while ParseElectionZones loads the searchable zones into the static mLocalization. Typing three
 * or more characters filters those zones through LocalizationAdapter; picking one calls
 * callResults, which fetches by zone type and hands the response to setPresidentialResults or
 * setLegislativeNationalResults. mActualZone and mZoneFrom decide which fragments the legislative
 * pager adapter builds and which slugs the Xiti tags carry.
 */
package com.zenlano.lib.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.astuetz.PagerSlidingTabStrip;
import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.zenlano.lib.ActivityLifecycle;
import com.zenlano.lib.App;
import com.zenlano.lib.Constant;
import com.zenlano.lib.R;
import com.zenlano.lib.fragments.ElectionFragment;
import com.zenlano.lib.fragments.LegislativeCityFragment;
import com.zenlano.lib.fragments.LegislativeDepartmentalFragment;
import com.zenlano.lib.fragments.LegislativeFragment;
import com.zenlano.lib.objects.ElectionLocalization;
import com.zenlano.lib.objects.ElectionResults;
import com.zenlano.lib.objects.LegislativeDepartmentalResults;
import com.zenlano.lib.objects.LegislativeNationalResults;
import com.zenlano.lib.tools.ChromeCustomTabs;
import com.zenlano.lib.tools.Parser;
import com.zenlano.lib.tools.UITools;
import com.zenlano.lib.tools.Utils;
import com.zenlano.lib.tools.Xiti;
import com.zenlano.lib.views.ClearableAutoCompleteTextView;
import com.zenlano.lib.views.WrappedViewPager;

import io.github.inflationx.calligraphy3.TypefaceUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class ElectionActivity extends BaseActivity {

    public static final String TAG = ElectionActivity.class.getSimpleName();
    /**
     * Both pager adapters report this many tabs, one per round. The code that locks or unlocks the
     * second tab checks that the strip has more than one child before it touches index 1.
     */
    public static final int MAX_TAB = 2;
    public static final String mManufacturer = Build.MANUFACTURER;
    /**
     * These extra keys are also the values compared with the election param type, so
     * ARG_RESULTS_LEGISLATIVE doubles as the type string that selects the legislative layout and
     * adapter.
     */
    public static final String ARG_RESULTS_LEGISLATIVE = "legislatives";
    public static final String ARG_RESULTS_PRESIDENTIAL = "presidential";
    public boolean mFirstLaunch = true;
    public LegislativeNationalResults mLegislativeNationalResults;
    /**
     * Zone whose results are on screen, null until the first search. Its type picks the fragment
     * class in LegislativeResultPagerAdapter.getItem, and its slug feeds the Xiti tags sent on
     * each page change.
     */
    public ElectionLocalization.Zone mActualZone;
    public int selectedPosition = -1;
    /**
     * Raw JSON text of the last department or town response. It is passed unparsed to the
     * departmental and city fragments, which the legislative adapter builds for those zone types.
     */
    public String mLegislativeDepartmentalResults;
    public boolean mIsLegislative;
    public ElectionResults mElectionResults;
    /**
     * Static so the ParseElectionZones task can fill it before the activity exists. It stays null
     * until that task finishes, and the suggestion filter then adds nothing to the list.
     */
    public static ElectionLocalization mLocalization;
    private PagerSlidingTabStrip mPagerTabs;
    private ClearableAutoCompleteTextView mSearchTextview;
    private ViewGroup mHeader;
    /**
     * Latest presidential fragments created by ElectionResultPagerAdapter.getItem, one per round;
     * search results, clearing and rotation reach the fragments through these fields.
     */
    private ElectionFragment mFragmentFirstRound;
    private ElectionFragment mFragmentSecondRound;
    private Activity mActivity;
    /**
     * The legislative adapter stores each fragment it builds in the pair matching the zone kind it
     * was built for. changeOrientation notifies only the first non-null field of each round, in a
     * fixed order.
     */
    private LegislativeFragment mLegislativeFirstRound;
    private LegislativeFragment mLegislativeSecondRound;
    private LegislativeCityFragment mLegislativeCityFirstRound;
    private LegislativeCityFragment mLegislativeCitySecondRound;
    private LegislativeFragment mLegislativeCirconscriptionFirstRound;
    private LegislativeFragment mLegislativeCirconscriptionSecondRound;
    private LegislativeDepartmentalFragment mLegislativeDepartmentalFirstRound;
    private LegislativeDepartmentalFragment mLegislativeDepartmentalSecondRound;
    private TextView mResultUnavailableCollectestv;
    private TextView mResultUnavailableCollecteNationalstv;
    private WrappedViewPager mPager;
    /**
     * Bound to the main looper, so runnables posted from any thread, such as the progress dialog
     * setup and the posted dismiss in callResults, run on the UI thread in the order they were
     * posted.
     */
    public static final Handler UIHandler;

    static
    {
        UIHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * One dialog shared by every fetch. Each getProgressDialog call replaces it, so any handler
     * that calls dismiss closes whichever dialog was opened last, not necessarily the one opened
     * for its own request.
     */
    public static ProgressDialog progress;
    /**
     * Index of the selected round tab. sendTagXiti reads it to name the round, 1er_tour for 0 and
     * 2eme_tour otherwise, and setPagerStripTextColor colors that tab black.
     */
    private int currentPosition = 0;
    private boolean mInversePosition = false;
    private LinearLayout mPagerTabsContainer;
    /**
     * Zone the user came from. For zone types 60 and 65 its slug prefixes the tracked slug: a
     * previous slug "a" and a current slug "b" are tagged as "a_b".
     */
    private ElectionLocalization.Zone mZoneFrom;
    private FragmentStatePagerAdapter mPagerAdapter;
    /**
     * Results of the last zone of type 60 or 65 together with the details string passed to
     * callResults; the adapter gives both to the fragments it builds for those types.
     */
    private LegislativeNationalResults mLegislativeCirconscriptionResults;
    private String mCirconscriptionDetails;
    private ListView mSuggestionLv;
    private RelativeLayout mNationalsResultsContainer;
    private RelativeLayout mResultsContainer;
    private LinearLayout mSearchContainer;
    private ImageView mBgSearch;
    private boolean mFirstScroll = true;

    /**
     * With an error message in the election config, the message is shown. With country results and
     * zones configured, zones are parsed in the background while country results are fetched, and
     * the activity starts with them. Otherwise, without an election config too, a not-loaded
     * message is shown.
     */
    public static void displayEventActivity(final Activity context)
    {
        // The error branch takes precedence: a non-blank error_msg is shown instead of loading any
        // results, as a snackbar when the activity has a focused view to anchor it, and as a
        // dialog otherwise.
        if (BaseHomeActivity.mInsertion != null && BaseHomeActivity.mInsertion.mElectionParam != null && !Utils.isBlank(BaseHomeActivity.mInsertion.mElectionParam.error_msg))
        {
            if (context != null)
            {
                if (context.getCurrentFocus() != null)
                {
                    final Snackbar snackbar = Snackbar.make(context.getCurrentFocus(), BaseHomeActivity.mInsertion.mElectionParam.error_msg, Snackbar.LENGTH_LONG);
                    snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.colorApp));
                    // The snackbar only gets an action, opening the store page, when
                    // has_error_action is set; without it the message shows alone.
                    if (BaseHomeActivity.mInsertion.mElectionParam.has_error_action)
                    {
                        snackbar.setAction(R.string.event_error_maj, new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                Utils.launchPlayStore(context);
                            }
                        });
                    }

                    ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(5);

                    // The message may run to five lines, and the action view is null-checked
                    // before its padding is zeroed.
                    TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_action);
                    if (tv != null) tv.setPadding(0, 0, 0, 0);
                    snackbar.show();
                }
                else
                {
                    // Without a focused view the message goes into the custom alert_dialog layout.
                    // The neutral button either opens the store page or only closes the dialog,
                    // depending on has_error_action.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
                    View view = context.getLayoutInflater().inflate(R.layout.alert_dialog, null);
                    builder.setView(view);
                    if (BaseHomeActivity.mInsertion.mElectionParam.has_error_action)
                    {
                        builder.setNeutralButton(R.string.event_error_maj, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Utils.launchPlayStore(context);
                            }
                        });
                    }
                    else
                    {
                        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        });
                    }

                    AlertDialog dialog = builder.create();
                    TextView errorMsg = view.findViewById(R.id.dialog_msg);
                    errorMsg.setText(BaseHomeActivity.mInsertion.mElectionParam.error_msg);
                    errorMsg.setGravity(Gravity.CENTER_HORIZONTAL);
                    // The dialog is shown only while the activity is not finishing. The neutral
                    // button is widened after show(), because AlertDialog.getButton returns null
                    // until the dialog has been shown.
                    if (!context.isFinishing())
                    {
                        dialog.show();
                        Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) neutralButton.getLayoutParams();
                        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        neutralButton.setLayoutParams(params);
                    }

                }
            }
        }
        else if (BaseHomeActivity.mInsertion != null && BaseHomeActivity.mInsertion.mElectionParam != null && BaseHomeActivity.mInsertion.mElectionParam.hasCountryResults() && BaseHomeActivity.mInsertion.mElectionParam.hasAreas())
        {
            // Zone parsing runs in the background alongside the results request, so the suggestion
            // list can stay empty for a while after the activity opens.
            new ParseElectionZones().execute(context);

            // The dialog is assigned before the request starts, so both the response and the error
            // handler below can dismiss it.
            progress = getProgressDialog(context);

            final String urlResults = BaseHomeActivity.mInsertion.mElectionParam.apis.results.country;
            Parser.getJsonObjectFromServer(urlResults, true, new Response.Listener<JSONObject>()
            {
                @Override
                public void onResponse(JSONObject response)
                {
                    // Responses that arrive while the app is in the background, or after the
                    // calling activity is destroyed, are dropped and no activity is started.
                    if (ActivityLifecycle.get().isBackground())
                        return;

                    if (Utils.isActivityDestroyed(context))
                        return;

                    final Intent intent = new Intent(context, ElectionActivity.class);
                    final Bundle bundle = new Bundle();
                    Gson gson = new Gson();

                    // Legislative results travel as the raw text of the "response" field and are
                    // parsed in onCreate; presidential results are parsed here into a parcelable
                    // ElectionResults. Only one of the two extras is put in the bundle.
                    if (BaseHomeActivity.mInsertion.mElectionParam.type.equals(ARG_RESULTS_LEGISLATIVE))
                        bundle.putString(ARG_RESULTS_LEGISLATIVE, response.optString("response"));
                    else
                        bundle.putParcelable(ARG_RESULTS_PRESIDENTIAL, gson.fromJson(response.optString("response"), ElectionResults.class));

                    intent.putExtras(bundle);
                    context.startActivity(intent);
                    progress.dismiss();
                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    try
                    {
                        if (ActivityLifecycle.get().isBackground())
                            return;

                        if (Utils.isActivityDestroyed(context))
                            return;

                        // On the off-chance the resource is cached, load it from disk.
                        JSONObject jo;
                        // Any exception on this path, such as cached data that is not valid JSON,
                        // drops to the catch, which reports the Volley error and shows the
                        // not-loaded message. The finally block closes the dialog in both
                        // outcomes.
                        Cache.Entry cacheEntry = Parser.getCache(urlResults);

                        String data = new String(cacheEntry.data);
                        jo = new JSONObject(data);

                        final Intent intent = new Intent(context, ElectionActivity.class);
                        final Bundle bundle = new Bundle();
                        Gson gson = new Gson();
                        if (BaseHomeActivity.mInsertion.mElectionParam.type.equals(ARG_RESULTS_LEGISLATIVE))
                            bundle.putString(ARG_RESULTS_LEGISLATIVE, jo.optString("response"));
                        else
                            bundle.putParcelable(ARG_RESULTS_PRESIDENTIAL, gson.fromJson(jo.optString("response"), ElectionResults.class));

                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    } catch (Exception e)
                    {
                        Parser.displayError(error);
                        Snackbar.make(context.findViewById(android.R.id.content), R.string.event_not_loaded, Snackbar.LENGTH_LONG).show();
                    }
                    finally
                    {
                        progress.dismiss();
                    }
                }
            });
        }
        else
            Snackbar.make(context.findViewById(android.R.id.content), R.string.event_not_loaded, Snackbar.LENGTH_LONG).show();
    }

    /**
     * The dialog object is created on the calling thread and returned at once, while its setup and
     * show() are posted to UIHandler, so it appears only after the current main-thread work ends.
     * A dismiss posted later to the same handler is queued behind that show.
     */
    private static ProgressDialog getProgressDialog(final Activity context)
    {
        progress = new ProgressDialog(context, R.style.AppCompatDialogStyle);

        UIHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                progress.setMessage(context.getString(R.string.loading));
                progress.setCancelable(true);
                progress.setIndeterminate(true);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progress.show();
            }
        });

        return progress;
    }

    /**
     * Normalizes a zone name for prefix matching: accented letters map to plain ones, the two
     * ligatures to two letters, and spaces, hyphens and apostrophes are dropped. Both the typed
     * text and each zone name go through it, so they compare in the same form, as "saint-étienne"
     * becoming "stetienne".
     */
    public static String cleanZone(String name)
    {
        // Callers lowercase first, since only lowercase accented letters are mapped.
        name = name.replace("à", "a");
        name = name.replace("â", "a");
        name = name.replace("æ", "ae");
        name = name.replace("ç", "c");
        name = name.replace("è", "e");
        name = name.replace("é", "e");
        name = name.replace("ê", "e");
        name = name.replace("ë", "e");
        name = name.replace("î", "i");
        name = name.replace("ï", "i");
        name = name.replace("ô", "o");
        name = name.replace("œ", "oe");
        name = name.replace("ù", "u");
        name = name.replace("û", "u");
        name = name.replace("ü", "u");
        name = name.replace(" ", "");
        name = name.replace("-", "");
        name = name.replace("'", "");

        // Names starting with saint are shortened, as "saintmalo" to "stmalo", so typing either
        // "saint" or "st" reaches the same zone, since the typed text is shortened the same way.
        if (name.startsWith("saint"))
            name = name.replace("saint", "st");
        if (name.startsWith("sainte"))
            name = name.replace("sainte", "ste");

        return name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Kept so that listeners and the suggestion click handler can pass the activity where the
        // anonymous class would otherwise be "this".
        mActivity = this;

        // Returns right after super.onCreate when the activity is already finishing, so no view
        // setup or adapter install runs.
        if (isFinishing())
            return;

        Utils.lockScreen(this);

        setContentView(R.layout.activity_election);

        // The toolbar shows the configured title, uppercased, when there is one, and otherwise the
        // default event label. mIsLegislative is only set here, from the param type, with or
        // without a title.
        if ((BaseHomeActivity.mInsertion != null && BaseHomeActivity.mInsertion.mElectionParam == null) || Utils.isBlank(BaseHomeActivity.mInsertion.mElectionParam.title))
            setToolBar(R.string.event);
        else if (BaseHomeActivity.mInsertion != null)
            setToolBar("  " + BaseHomeActivity.mInsertion.mElectionParam.title.toUpperCase());
        if (BaseHomeActivity.mInsertion != null && BaseHomeActivity.mInsertion.mElectionParam != null && BaseHomeActivity.mInsertion.mElectionParam.type != null)
            mIsLegislative = BaseHomeActivity.mInsertion.mElectionParam.type.equals(ARG_RESULTS_LEGISLATIVE);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.logo_square);

        mSearchContainer = findViewById(R.id.election_search_header);

        // displayEventActivity sets only one of the two extras, so one of these fields is normally
        // null; Gson returns null when given a null string.
        mLegislativeNationalResults = new Gson().fromJson(getIntent().getStringExtra(ARG_RESULTS_LEGISLATIVE), LegislativeNationalResults.class);
        mElectionResults = getIntent().getParcelableExtra(ARG_RESULTS_PRESIDENTIAL);

        if (Constant.IS_TABLET)
        {
            LinearLayout electionHeader = findViewById(R.id.election_title_container);
            electionHeader.setGravity(Gravity.CENTER);
        }

        TextView electionTitleTv = findViewById(R.id.election_title_result);
        electionTitleTv.setText(BaseHomeActivity.mInsertion.mElectionParam.title);

        mBgSearch = findViewById(R.id.election_bg);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mBgSearch.setLayoutParams(layoutParams);

        // The background image is capped at 168dp high and loaded fitted to center;
        // changeOrientation reapplies the same params and reloads it after a configuration change.
        mBgSearch.setMaxHeight(UITools.dpToPx(this, 168));
        Glide.with(this).load(BaseHomeActivity.mInsertion.mElectionParam.getUrlImage(this)).fitCenter().crossFade().into(mBgSearch);

        mSearchTextview = findViewById(R.id.election_search_edit);
        mPager = findViewById(R.id.election_pager);
        mPagerTabs = findViewById(R.id.election_pager_header);
        mSuggestionLv = findViewById(R.id.election_suggestion_lv);
        mNationalsResultsContainer = findViewById(R.id.election_results_nationals_container);
        mResultsContainer = findViewById(R.id.election_results_container);
        mResultUnavailableCollecteNationalstv = findViewById(R.id.election_collecte_nationals_page);
        mResultUnavailableCollectestv = findViewById(R.id.election_collecte_page);

        if (mIsLegislative)
        {
            mSearchTextview.setHint(getString(R.string.event_search_hint_legislative));
            ((TextView) findViewById(R.id.election_results_unavailable_nationals_tv)).setText(getString(R.string.event_results_unavailable_nationals_legislative));
            ((TextView) findViewById(R.id.election_results_unavailable_tv)).setText(getString(R.string.event_results_unavailable_legislative));
            mResultUnavailableCollecteNationalstv.setText(getString(R.string.event_results_unavailable_nationals_2_legislative));
            mResultUnavailableCollectestv.setText(getString(R.string.event_results_unavailable_2_legislative));
        }

        // Both "collecte" texts become underlined links whose click opens the results-unavailable
        // page in a custom tab, the link chosen by mIsLegislative.
        setCustomSpan(mResultUnavailableCollecteNationalstv);
        setCustomSpan(mResultUnavailableCollectestv);

        // The header is added as non-selectable, so the ListView wraps the adapter in a
        // HeaderViewListAdapter; the watchers unwrap it with getWrappedAdapter() to reach the
        // filter.
        mHeader = (ViewGroup) getLayoutInflater().inflate(R.layout.election_suggestion_header, mSuggestionLv, false);
        mSuggestionLv.addHeaderView(mHeader, null, false);

        if (mIsLegislative)
        {
            // The pager and tabs appear only when the initial results have at least one round,
            // after the first election's ballots are sorted in their natural order. With zero
            // rounds or no results the national unavailable block shows instead.
            if (mLegislativeNationalResults != null && mLegislativeNationalResults.getRoundNb() != 0)
            {
                Collections.sort(mLegislativeNationalResults.elections.get(0).ballots);
                mPager.setVisibility(View.VISIBLE);
                mPagerTabs.setVisibility(View.VISIBLE);
            }
            else
            {
                mPager.setVisibility(View.GONE);
                mPagerTabs.setVisibility(View.GONE);
                mNationalsResultsContainer.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // Same rule for presidential results: one round or more shows the sorted pager,
            // otherwise the national unavailable block.
            if (mElectionResults != null && mElectionResults.getRoundNb() != 0)
            {
                Collections.sort(mElectionResults.elections.get(0).ballots);
                mPager.setVisibility(View.VISIBLE);
                mPagerTabs.setVisibility(View.VISIBLE);
            }
            else
            {
                mPager.setVisibility(View.GONE);
                mPagerTabs.setVisibility(View.GONE);
                mNationalsResultsContainer.setVisibility(View.VISIBLE);
            }
        }

        // The suggestion list and its header start hidden; the text watcher shows them once three
        // characters are typed.
        mSuggestionLv.setDividerHeight(0);
        mSuggestionLv.setVisibility(View.GONE);
        mHeader.setVisibility(View.GONE);

        try
        {
            // The constructor declares IOException, so the call is wrapped and a failure is only
            // logged.
            mSuggestionLv.setAdapter(new LocalizationAdapter(this));
        }
        catch (IOException e)
        {
            Log.e(TAG, "Error set suggestion adapter", e);
        }
        mSuggestionLv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                UITools.closeKeyboard(mActivity, mSearchTextview);
                // getItemAtPosition resolves the clicked position through the header wrapper, so
                // the header row does not shift which Zone is returned.
                final ElectionLocalization.Zone zone = (ElectionLocalization.Zone) mSuggestionLv.getItemAtPosition(position);
                mSearchTextview.setText(zone.name);

                // This tag's title slug uses underscores for spaces, unlike the hyphenated slug
                // sendTagXiti builds.
                String titleSlug = BaseHomeActivity.mInsertion.mElectionParam.title.toLowerCase().replace(" ", "_");
                // Send tag xiti
                Xiti.getInstance(ElectionActivity.this).sendActionChapters("elections", titleSlug, "recherche", zone.slug);

                mSuggestionLv.setVisibility(View.GONE);
                mHeader.setVisibility(View.GONE);
                mPager.setVisibility(View.VISIBLE);
                mPagerTabs.setVisibility(View.VISIBLE);

                // callResults and its response handler may assign the zone's slug; they receive
                // zone.clone() rather than the entry held in the suggestion list. With no zoneFrom
                // given, the previous mActualZone becomes mZoneFrom.
                callResults((ElectionLocalization.Zone) zone.clone(), null, null);
            }
        });
        // Clearing returns the screen to country results. Presidential fragments restore their
        // country ballot; on the legislative path the zone is set to type 10 so the adapter
        // rebuilds national fragments, and the stored departmental and city fragments are dropped.
        // The second tab is then locked or unlocked by round count.
        mSearchTextview.setOnClearListener(new ClearableAutoCompleteTextView.OnClearListener()
        {
            @Override
            public void onClear()
            {
                selectedPosition = -1;
                // The window returns to pan mode; the text watcher switches to resize mode only
                // while suggestions are visible.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                mSearchTextview.hideClearButton();
                mSearchTextview.setText("");
                ((LocalizationAdapter) ((HeaderViewListAdapter) mSuggestionLv.getAdapter()).getWrappedAdapter()).getFilter().filter("");
                if (mFragmentFirstRound != null)
                    mFragmentFirstRound.cancelSearch(mFragmentFirstRound.mTitle, mFragmentFirstRound.mBallotCountry);
                if (mFragmentSecondRound != null)
                    mFragmentSecondRound.cancelSearch(mFragmentSecondRound.mTitle, mFragmentSecondRound.mBallotCountry);
                else if (mLegislativeSecondRound != null || mLegislativeFirstRound != null)
                {
                    resetVewToNationalLegislative();
                    mLegislativeDepartmentalFirstRound = null;
                    mLegislativeDepartmentalSecondRound = null;
                    mLegislativeCityFirstRound = null;
                    mLegislativeCitySecondRound = null;
                    mLegislativeCityFirstRound = null;
                    mLegislativeCitySecondRound = null;
                }

                // Fewer than two rounds turns swipe off, keeps the first tab and makes a tap on
                // the second tab show a snackbar. Otherwise swipe is on and the pager moves to the
                // second tab. Example: getRoundNb() 1 stays on tab 0; 2 lands on tab 1.
                if (((mElectionResults != null && mElectionResults.getRoundNb() < 2)) || (mLegislativeNationalResults != null && mLegislativeNationalResults.getRoundNb() < 2))
                {
                    mPager.setSwipeable(false);
                    mPager.setCurrentItem(0);

                    if (mPagerTabsContainer.getChildCount() > 1)
                    {
                        mPager.setCurrentItem(0);
                        mPagerTabsContainer.getChildAt(1).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                Snackbar.make(mPager, R.string.event_round_disable, Snackbar.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                else
                {
                    mPager.setSwipeable(true);

                    if (mPagerTabsContainer.getChildCount() > 1)
                    {
                        mPager.setCurrentItem(1);
                        mPagerTabsContainer.getChildAt(1).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                mPager.setCurrentItem(1);
                            }
                        });
                    }
                }
                // With zero rounds the pager and zone results stay hidden, the national
                // unavailable block shows, and each round fragment hides its stats and title. In
                // every other case only the zone results container is hidden.
                if ((mElectionResults != null && mElectionResults.getRoundNb() == 0) || (mLegislativeNationalResults != null && mLegislativeNationalResults.getRoundNb() == 0))
                {
                    mSuggestionLv.setVisibility(View.GONE);
                    mHeader.setVisibility(View.GONE);
                    mPager.setVisibility(View.GONE);
                    mPagerTabs.setVisibility(View.INVISIBLE);
                    mNationalsResultsContainer.setVisibility(View.VISIBLE);
                    mResultsContainer.setVisibility(View.GONE);
                    // Hide stats and title of each round
                    if (mFragmentFirstRound != null)
                    {
                        mFragmentFirstRound.mStatsContainer.setVisibility(View.GONE);
                        mFragmentFirstRound.mTitle.setVisibility(View.GONE);
                        mFragmentFirstRound.hideOrShowNullAndBlank(false, mFragmentFirstRound.mStatsContainer);
                    }
                    if (mFragmentSecondRound != null)
                    {
                        mFragmentSecondRound.mStatsContainer.setVisibility(View.GONE);
                        mFragmentSecondRound.mTitle.setVisibility(View.GONE);
                        mFragmentSecondRound.hideOrShowNullAndBlank(false, mFragmentSecondRound.mStatsContainer);
                    }
                }
                else
                    mResultsContainer.setVisibility(View.GONE);
            }
        });
        // Three or more characters show the filtered suggestions in place of the pager and both
        // result blocks, in resize mode; shorter text clears the filter and restores the pager
        // unless the results have zero rounds. Example: "par" filters the zones, and deleting back
        // to "pa" hides the list again.
        mSearchTextview.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if (s.length() > 2)
                {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    mSuggestionLv.setVisibility(View.VISIBLE);
                    mHeader.setVisibility(View.VISIBLE);
                    ((LocalizationAdapter) ((HeaderViewListAdapter) mSuggestionLv.getAdapter()).getWrappedAdapter()).getFilter().filter(s);
                    mPager.setVisibility(View.GONE);
                    mPagerTabs.setVisibility(View.INVISIBLE);
                    mNationalsResultsContainer.setVisibility(View.GONE);
                    mResultsContainer.setVisibility(View.GONE);
                }
                else
                {
                    selectedPosition = -1;
                    mSuggestionLv.setVisibility(View.GONE);
                    mHeader.setVisibility(View.GONE);
                    ((LocalizationAdapter) ((HeaderViewListAdapter) mSuggestionLv.getAdapter()).getWrappedAdapter()).getFilter().filter("");

                    if ((mElectionResults != null && mElectionResults.getRoundNb() == 0) || (mLegislativeNationalResults != null && mLegislativeNationalResults.getRoundNb() == 0))
                    {
                        mPager.setVisibility(View.GONE);
                        mPagerTabs.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        mPager.setVisibility(View.VISIBLE);
                        mPagerTabs.setVisibility(View.VISIBLE);
                        mNationalsResultsContainer.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        mSearchTextview.hideClearButton();
        // A second watcher keeps the clear button in step with the text: shown for any non-empty
        // text, hidden when the field is empty.
        mSearchTextview.addTextChangedListener(new TextWatcher()
        {

            public void afterTextChanged(Editable s)
            {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if (mSearchTextview.getText() == null || mSearchTextview.getText().length() == 0)
                    mSearchTextview.hideClearButton();
                else
                    mSearchTextview.showClearButton();
            }
        });
        // The search key only closes the keyboard and reports the action as handled; filtering
        // already happens as the text changes.
        mSearchTextview.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    UITools.closeKeyboard(mActivity, mSearchTextview);

                    handled = true;
                }
                return handled;
            }
        });

        // The adapter follows the election type, and reads the matching results object,
        // mLegislativeNationalResults or mElectionResults.
        if (mIsLegislative) setPagerAdapter(new LegislativeResultPagerAdapter(getFragmentManager()));
        else setPagerAdapter(new ElectionResultPagerAdapter(getFragmentManager()));

        // Hide the keyboard when the results are scrolled
        mNationalsResultsContainer.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener()
        {
            @Override
            public void onScrollChanged()
            {
                // The first scroll event only clears mFirstScroll. After that, scrolling while
                // fewer than three characters are typed drops focus and closes the keyboard; any
                // event that does not close it also clears the flag.
                if (mSearchTextview.getText().length() < 3 && !mFirstScroll)
                {
                    mSearchTextview.clearFocus();
                    UITools.closeKeyboard(mActivity, mSearchTextview);
                }
                else
                    mFirstScroll = false;
            }
        });
        // Hide the keyboard when the results are scrolled
        mResultsContainer.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener()
        {
            @Override
            public void onScrollChanged()
            {
                // This listener never clears mFirstScroll, so it closes the keyboard only after
                // the national container's listener has seen a scroll event.
                if (mSearchTextview.getText().length() < 3 && !mFirstScroll)
                {
                    mSearchTextview.clearFocus();
                    UITools.closeKeyboard(mActivity, mSearchTextview);
                }
            }
        });
    }

    /**
     * Type 10 is the case LegislativeResultPagerAdapter.getItem builds national fragments for.
     * Because that adapter returns POSITION_NONE, notifying it rebuilds both round fragments from
     * mLegislativeNationalResults.
     */
    private void resetVewToNationalLegislative()
    {
        if (mActualZone != null) mActualZone.type = 10;
        mFirstLaunch = true;
        mPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Installs an adapter, picks the opening tab from the results, sends the first screen tag,
     * binds and styles the tab strip, then locks the second tab when fewer than two rounds exist.
     * setPresidentialResults calls it again whenever another adapter is installed, so every step
     * here runs once more on that path.
     */
    private void setPagerAdapter(FragmentStatePagerAdapter pagerAdapter)
    {
        mPagerAdapter = pagerAdapter;
        mPager.setAdapter(pagerAdapter);

        if (mIsLegislative)
        {
            // The opening tab is the last ballot number of the initial results. It also decides
            // whether the first tag reports the first or the second round. Without results it is
            // the first tab, as onCreate then shows the national "unavailable" block.
            currentPosition = mLegislativeNationalResults != null ? mLegislativeNationalResults.getLastBallotNb() : 0;
        }
        else
            currentPosition = mElectionResults != null ? mElectionResults.getLastBallotNb() : 0;

        mPager.setCurrentItem(currentPosition);
        // The tag is sent after currentPosition is set, because sendTagXiti reads it to name the
        // round. Example: getLastBallotNb() 1 opens tab 1 and the tag says 2eme_tour.
        sendTagXiti(null);

        if (currentPosition > 0)
            mInversePosition = true;

        // The strip's first child is the layout holding one text view per tab; the round-lock code
        // and setPagerStripTextColor address the tabs through it by index.
        mPagerTabs = findViewById(R.id.election_pager_header);
        mPagerTabs.setViewPager(mPager);
        mPagerTabs.setTextSize(UITools.dpToPx(this, 17));
        mPagerTabs.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Proximanova-bold.ttf"), Typeface.NORMAL);
        mPagerTabsContainer = (LinearLayout) mPagerTabs.getChildAt(0);
        // Passing true writes the round labels; page changes pass false and only recolor the tabs.
        setPagerStripTextColor(true);

        // Fewer than two rounds in either results object disables swipe, and the second tab shows
        // a snackbar instead of switching pages.
        if ((mElectionResults != null && mElectionResults.getRoundNb() < 2) || (mLegislativeNationalResults != null && mLegislativeNationalResults.getRoundNb() < 2))
        {
            mPager.setSwipeable(false);
            if (mPagerTabsContainer.getChildCount() > 1)
            {

                mPagerTabsContainer.getChildAt(1).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Snackbar.make(mPager, R.string.event_round_disable, Snackbar.LENGTH_LONG).show();
                    }
                });
            }
        }

        // On each page change the new index is stored before tagging. Zones of type 60 or 65 are
        // tagged with the previous zone's slug joined by an underscore, other zones with their own
        // slug, and no zone gives the country tag. The adapter is then notified, which for the
        // legislative adapter rebuilds both fragments.
        mPagerTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                currentPosition = position;
                if (mActualZone != null && (mActualZone.type == 60 | mActualZone.type == 65))
                    sendTagXiti(mZoneFrom.slug + "_" + mActualZone.slug);
                else if (mActualZone != null)
                    sendTagXiti(mActualZone.slug);
                else
                    sendTagXiti(null);
                setPagerStripTextColor(false);
                mPagerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });

        mPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Underlines and colors the text; the click opens one of two results-unavailable links in a
     * custom tab, chosen by mIsLegislative when the click happens.
     */
    private void setCustomSpan(TextView textView)
    {
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textView.setTextColor(getResources().getColor(R.color.colorApp));
        textView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ChromeCustomTabs.launchStandardTab(mActivity, getResources().getString(mIsLegislative ? R.string.event_results_unavailable_links_legislative : R.string.event_results_unavailable_links));
            }
        });
    }

    /**
     * Builds the Xiti label as an optional "zone;" then the round and "resultats-" plus the title
     * slug. With no zone the third chapter is "resultats"; with a zone it is null. Example: zone
     * "paris" on tab 1 gives "paris;2eme_tour;resultats-" followed by the lowercased, hyphenated
     * title passed through Utils.stripAccents.
     */
    private void sendTagXiti(String zone)
    {
        String chapter3 = "resultats";

        if (!Utils.isBlank(zone))
        {
            chapter3 = null;
            zone = zone + ";";
        }
        else
            zone = "";
        zone = zone + (currentPosition == 0 ? "1er_tour" : "2eme_tour") + ";";
        String titleSlug = Utils.stripAccents(BaseHomeActivity.mInsertion.mElectionParam.title.toLowerCase().replace(" ", "-"));
        zone = zone + "resultats-" + titleSlug;

        // Send tag xiti
        Xiti.getInstance(this).sendScreenChapters(chapter3, null, null, null, zone, BaseHomeActivity.mSlug, "elections", titleSlug);
    }

    /**
     * A tab's round number is read from the first election's ballots while i + 1 is below the
     * round count, and is i + 1 otherwise. Example: with getRoundNb() 2, tab 0 reads
     * ballots.get(0).round and tab 1 falls back to 2. Labels get er for 1, nd for 2 and ème above;
     * the tab at currentPosition turns black, the rest dark grey.
     */
    private void setPagerStripTextColor(boolean isFirstLaunch)
    {
        for (int i = 0; i < mPagerTabsContainer.getChildCount(); i++)
        {
            TextView tv = (TextView) mPagerTabsContainer.getChildAt(i);
            tv.setTypeface(TypefaceUtils.load(getAssets(), "fonts/Proximanova-bold.ttf"));

            int roundNb;

            if (!mIsLegislative)
                roundNb = mElectionResults != null && i + 1 < mElectionResults.getRoundNb() ? mElectionResults.elections.get(0).ballots.get(i).round : (i + 1);
            else
                roundNb = mLegislativeNationalResults != null && i + 1 < mLegislativeNationalResults.getRoundNb() ? mLegislativeNationalResults.elections.get(0).ballots.get(i).round : (i + 1);

            if (isFirstLaunch)
            {
                if (roundNb == 1)
                    tv.setText(Html.fromHtml(roundNb + "<sup><small>er</small></sup> TOUR"));
                else if (roundNb == 2)
                    tv.setText(Html.fromHtml(roundNb + "<sup><small>nd</small></sup> TOUR"));
                else
                    tv.setText(Html.fromHtml(roundNb + "<sup><small>ème</small></sup> TOUR"));
            }
            if (i == currentPosition)
                tv.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            else
                tv.setTextColor(ContextCompat.getColor(this, R.color.colorGreyDark));
        }
    }

    /**
     * When this callback runs the activity is not recreated, so the existing views are kept;
     * screen metrics are refreshed before the layout values are reapplied.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        App.getInstance().initScreen(this);
        changeOrientation();
    }

    /**
     * Reapplies margins and paddings from dimension resources, which can differ per configuration,
     * reloads the background image and forwards the change to one fragment per round. For each
     * round the checks go presidential, circonscription, city, departmental, then national, and
     * only the first non-null field is notified.
     */
    private void changeOrientation()
    {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mBgSearch.setLayoutParams(layoutParams);
        mBgSearch.setMaxHeight(UITools.dpToPx(this, 168));

        layoutParams = (RelativeLayout.LayoutParams) mPagerTabs.getLayoutParams();
        layoutParams.leftMargin = getResources().getDimensionPixelOffset(R.dimen.election_margin_tabs);
        layoutParams.rightMargin = getResources().getDimensionPixelOffset(R.dimen.election_margin_tabs);
        mPagerTabs.setLayoutParams(layoutParams);

        mSearchContainer.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.election_padding_search_top), 0, 0);

        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) mSearchTextview.getLayoutParams();
        layoutParams2.leftMargin = getResources().getDimensionPixelOffset(R.dimen.election_padding_search_lr);
        layoutParams2.rightMargin = getResources().getDimensionPixelOffset(R.dimen.election_padding_search_lr);
        mSearchTextview.setLayoutParams(layoutParams2);

        Glide.with(this).load(BaseHomeActivity.mInsertion.mElectionParam.getUrlImage(this)).fitCenter().crossFade().into(mBgSearch);

        mSuggestionLv.setPadding(getResources().getDimensionPixelOffset(R.dimen.election_margin_horizontal), 0, getResources().getDimensionPixelOffset(R.dimen.election_margin_horizontal), 0);

        if (mFragmentFirstRound != null)
            mFragmentFirstRound.onOrientationChanged();
        else if (mLegislativeCirconscriptionFirstRound != null)
            mLegislativeCirconscriptionFirstRound.onOrientationChanged();
        else if (mLegislativeCityFirstRound != null)
            mLegislativeCityFirstRound.onOrientationChanged();
        else if (mLegislativeDepartmentalFirstRound != null)
            mLegislativeDepartmentalFirstRound.onOrientationChanged();
        else if (mLegislativeFirstRound != null)
            mLegislativeFirstRound.onOrientationChanged();

        if (mFragmentSecondRound != null)
            mFragmentSecondRound.onOrientationChanged();
        else if (mLegislativeCirconscriptionSecondRound != null)
            mLegislativeCirconscriptionSecondRound.onOrientationChanged();
        else if (mLegislativeCitySecondRound != null)
            mLegislativeCitySecondRound.onOrientationChanged();
        else if (mLegislativeDepartmentalSecondRound != null)
            mLegislativeDepartmentalSecondRound.onOrientationChanged();
        else if (mLegislativeSecondRound != null)
            mLegislativeSecondRound.onOrientationChanged();
    }

    /**
     * Records the zone change, opens the progress dialog and fetches the zone's results from the
     * URL its type selects. Example: a type 30 zone with inseeCode "13" fetches the department URL
     * with "13" appended; 40, 45 and 50 use the town URL, 60 and 65 the circonscription URL, and
     * 10 or any unlisted type the country URL.
     */
    public void callResults(final ElectionLocalization.Zone zone, String circonscriptionData, ElectionLocalization.Zone zoneFrom)
    {
        // With an explicit zoneFrom, it becomes mZoneFrom and its slug is overwritten with the
        // current zone's slug. Otherwise the current zone, or on the first search the new zone
        // itself, becomes mZoneFrom. The tag for types 60 and 65 later joins mZoneFrom.slug and
        // the new zone's slug.
        if (zoneFrom != null)
        {
            mZoneFrom = zoneFrom;
            if (mActualZone != null)
                zoneFrom.slug = mActualZone.slug;
            mActualZone = zone;
        }
        else if (mActualZone != null)
        {
            mZoneFrom = mActualZone;
            mActualZone = zone;
        }
        else
        {
            mActualZone = zone;
            mZoneFrom = zone;
        }

        progress = getProgressDialog(mActivity);

        // Stored for the circonscription fragments that the legislative adapter creates once the
        // response arrives.
        mCirconscriptionDetails = circonscriptionData;
        // API call
        String url = null;

        // A null zone, a missing param or hasResults() returning false leaves url null, which
        // leads to the error snackbar below.
        if (zone != null && BaseHomeActivity.mInsertion.mElectionParam != null && BaseHomeActivity.mInsertion.mElectionParam.hasResults())
        {
            switch (zone.type)
            {
                case 10: url = BaseHomeActivity.mInsertion.mElectionParam.apis.results.country; break;
                case 20: url = BaseHomeActivity.mInsertion.mElectionParam.apis.results.region.concat(zone.inseeCode); break;
                case 30: url = BaseHomeActivity.mInsertion.mElectionParam.apis.results.department.concat(zone.inseeCode); break;
                case 40:
                case 50:
                case 45: url = BaseHomeActivity.mInsertion.mElectionParam.apis.results.town.concat(zone.inseeCode); break; // COM/CAC/ARM
                case 60:
                case 65: url = BaseHomeActivity.mInsertion.mElectionParam.apis.results.circonscription.concat(zone.inseeCode); break; // Circon/Circon regroupée
                default: url = BaseHomeActivity.mInsertion.mElectionParam.apis.results.country; break;
            }
        }

        if (url != null)
        {
            Parser.getJsonObjectFromServer(url, false, new Response.Listener<JSONObject>()
            {
                @Override
                public void onResponse(JSONObject json)
                {
                    if (ActivityLifecycle.get().isBackground())
                        return;

                    if (Utils.isActivityDestroyed(ElectionActivity.this))
                        return;

                    Gson gson = new Gson();

                    // Presidential responses go straight to setPresidentialResults; legislative
                    // ones are parsed into a class chosen by the zone type.
                    if (!mIsLegislative)
                        setPresidentialResults(zone, gson.fromJson(json.optString("response"), ElectionResults.class));
                    else
                    {
                        if (zone != null && BaseHomeActivity.mInsertion.mElectionParam != null && BaseHomeActivity.mInsertion.mElectionParam.hasResults())
                        {
                            switch (zone.type)
                            {
                                case 10:
                                    // Country results replace mLegislativeNationalResults, which
                                    // the national fragments read when the adapter rebuilds them.
                                    mLegislativeNationalResults = gson.fromJson(json.optString("response"), LegislativeNationalResults.class);
                                    setLegislativeNationalResults(zone, mLegislativeNationalResults.getRoundNb());
                                    break;
                                case 20: break;
                                case 30:
                                {
                                    // The raw string is kept for the departmental fragment;
                                    // parsing here only decides, by whether any zones came back,
                                    // between the pager and the no-results view.
                                    mLegislativeDepartmentalResults = json.optString("response");


                                    LegislativeDepartmentalResults legislativeDepartmentalResults = gson.fromJson(json.optString("response"), LegislativeDepartmentalResults.class);
                                    if (legislativeDepartmentalResults.zones != null && legislativeDepartmentalResults.zones.size() > 0)
                                        setLegislativeNationalResults(zone, gson.fromJson(json.optString("response"), LegislativeDepartmentalResults.class).getRoundNb());
                                    else
                                        setNoResultsView();

                                    break;
                                }
                                case 40:
                                case 50:
                                case 45:
                                {
                                    // Town types are handled the same way; their string feeds the
                                    // city fragments instead.
                                    mLegislativeDepartmentalResults = json.optString("response");


                                    LegislativeDepartmentalResults legislativeDepartmentalResults = gson.fromJson(json.optString("response"), LegislativeDepartmentalResults.class);
                                    if (legislativeDepartmentalResults.zones != null && legislativeDepartmentalResults.zones.size() > 0)
                                        setLegislativeNationalResults(zone, gson.fromJson(json.optString("response"), LegislativeDepartmentalResults.class).getRoundNb());
                                    else
                                        setNoResultsView();
                                    break;
                                } // COM/CAC/ARM

                                case 60: // Circon
                                case 65: // Circon regr
                                {
                                    // The response is parsed twice; the second copy is used to
                                    // check for elections and to take the server's slug, which
                                    // replaces the zone's slug before it is tagged.
                                    mLegislativeCirconscriptionResults = gson.fromJson(json.optString("response"), LegislativeNationalResults.class);

                                    LegislativeNationalResults legislativeNationalResults = gson.fromJson(json.optString("response"), LegislativeNationalResults.class);
                                    if (legislativeNationalResults.elections != null && legislativeNationalResults.elections.size() > 0)
                                    {
                                        zone.slug = legislativeNationalResults.slug;
                                        setLegislativeNationalResults(zone, mLegislativeCirconscriptionResults.getRoundNb());
                                    }
                                    else
                                        setNoResultsView();

                                    break;
                                }

                                default:
                                    mLegislativeNationalResults = gson.fromJson(json.optString("response"), LegislativeNationalResults.class);
                                    setLegislativeNationalResults(zone, mLegislativeNationalResults.getRoundNb());
                                    break;
                            }
                        }
                    }
                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    // Request errors show a generic snackbar and close the dialog; the views are
                    // left as they were, although mActualZone and mZoneFrom already point at the
                    // new zone.
                    Snackbar.make(mPager, R.string.event_error, Snackbar.LENGTH_LONG).show();
                    progress.dismiss();
                }
            });
        }
        else
        {
            // The dismiss is posted rather than called, so it runs after the show that
            // getProgressDialog queued on the same handler.
            Snackbar.make(mPager, R.string.event_error, Snackbar.LENGTH_LONG).show();
            UIHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    progress.dismiss();
                }
            });
        }
    }

    /**
     * Swaps the pager and tabs for the zone results container and closes the dialog; used when a
     * zone response has no zones or no elections.
     */
    private void setNoResultsView()
    {
        mPager.setVisibility(View.GONE);
        mPagerTabs.setVisibility(View.GONE);
        mResultsContainer.setVisibility(View.VISIBLE);
        progress.dismiss();
    }

    /**
     * Used for every legislative zone type. The adapter is notified first so the round fragments
     * are rebuilt for the new mActualZone; then size, the round count, locks or unlocks the second
     * tab. Example: size 1 with two tabs sets currentPosition 0, so the tag names 1er_tour; size 2
     * moves to tab 1.
     */
    private void setLegislativeNationalResults(final ElectionLocalization.Zone zone, int size)
    {
        mPagerAdapter.notifyDataSetChanged();

        if (size < 2)
        {
            mPager.setSwipeable(false);
            if (mPagerTabsContainer.getChildCount() > 1)
            {
                try
                {
                    mPager.setCurrentItem(0);
                    currentPosition = 0;
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Error settings pager", e);
                }
                mPagerTabsContainer.getChildAt(1).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Snackbar.make(mPager, R.string.event_round_disable, Snackbar.LENGTH_LONG).show();
                    }
                });
            }
        }
        else
        {
            mPager.setSwipeable(true);
            if (mPagerTabsContainer.getChildCount() > 1)
            {
                mPagerTabsContainer.getChildAt(1).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mPager.setCurrentItem(1);
                    }
                });
                mPager.setCurrentItem(1);
                currentPosition = 1;
            }
        }

        // Track by xiti
        if ((zone.type == 60) | (zone.type == 65))
            sendTagXiti(mZoneFrom.slug + "_" + zone.slug);
        else
            sendTagXiti(zone.slug);

        // Zero rounds also hides the suggestion list and the pager.
        if (size == 0)
        {
            mSuggestionLv.setVisibility(View.GONE);
            mHeader.setVisibility(View.GONE);
            mPager.setVisibility(View.GONE);
            mPagerTabs.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reinstalls the presidential adapter if another one is set, locks or unlocks the second tab
     * by round count and tags the zone. With at least one round, the first ballot goes to the
     * first-round fragment and the second, if present, to the second-round fragment through
     * doSearch. The dialog is closed at the end.
     */
    private void setPresidentialResults(ElectionLocalization.Zone zone, ElectionResults results)
    {
        if (!(mPagerAdapter instanceof ElectionResultPagerAdapter))
            setPagerAdapter(new ElectionResultPagerAdapter(getFragmentManager()));

        if (results.getRoundNb() < 2)
        {
            mPager.setSwipeable(false);
            if (mPagerTabsContainer.getChildCount() > 1)
            {
                try
                {
                    mPager.setCurrentItem(0);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Error settings pager", e);
                }
                mPagerTabsContainer.getChildAt(1).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Snackbar.make(mPager, R.string.event_round_disable, Snackbar.LENGTH_LONG).show();
                    }
                });
            }
        }
        else
        {
            mPager.setSwipeable(true);
            if (mPagerTabsContainer.getChildCount() > 1)
            {
                mPagerTabsContainer.getChildAt(1).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mPager.setCurrentItem(1);
                    }
                });
                mPager.setCurrentItem(1);
            }
        }

        // Track by xiti
        sendTagXiti(zone.slug);
        if (results.getRoundNb() == 0)
        {
            mSuggestionLv.setVisibility(View.GONE);
            mHeader.setVisibility(View.GONE);
            mPager.setVisibility(View.GONE);
            mPagerTabs.setVisibility(View.INVISIBLE);
        }
        else
        {
            // Sorting puts the ballots in their natural order before index 0 and 1 are matched to
            // the first and second tabs.
            Collections.sort(results.elections.get(0).ballots);

            if (mFragmentFirstRound != null)
            {
                mFragmentFirstRound.doSearch(zone.name, results.elections.get(0).ballots.get(0), mFragmentFirstRound.mTitle);
                mFragmentFirstRound.mStatsContainer.setVisibility(View.VISIBLE);
                mFragmentFirstRound.mTitle.setVisibility(View.VISIBLE);
            }
            if (mFragmentSecondRound != null && results.elections.get(0).ballots.size() > 1)
            {
                mFragmentSecondRound.doSearch(zone.name, results.elections.get(0).ballots.get(1), mFragmentSecondRound.mTitle);
                mFragmentSecondRound.mStatsContainer.setVisibility(View.VISIBLE);
                mFragmentSecondRound.mTitle.setVisibility(View.VISIBLE);
            }
        }
        progress.dismiss();
    }

    @Override
    public void onBackPressed()
    {
        UITools.closeKeyboard(this, mSearchTextview);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                UITools.closeKeyboard(this, mSearchTextview);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Suggestion source for the zone search. It keeps its own suggestions list instead of the
     * ArrayAdapter's storage, and getCount and getItem read only that list; the filter fills it
     * from the static mLocalization.
     */
    public static class LocalizationAdapter extends ArrayAdapter<ElectionLocalization.Zone>
    {
        protected static final String TAG = "LocalizationAdapter";
        private Activity activity;
        private List<ElectionLocalization.Zone> suggestions = new ArrayList<>();

        /**
         * Cap on suggestions across all zone kinds combined; once reached, each remaining loop
         * stops at its first match.
         */
        private int MAX_COUNT = 30;

        public LocalizationAdapter(Activity activity) throws IOException
        {
            super(activity, R.layout.election_suggestion_item);
            this.activity = activity;
        }

        @Override
        public int getCount()
        {
            return suggestions.size();
        }

        @Override
        public ElectionLocalization.Zone getItem(int pos)
        {
            return suggestions.get(pos);
        }

        @Override
        public Filter getFilter()
        {
            return new Filter()
            {
                @Override
                protected FilterResults performFiltering(final CharSequence constraints)
                {
                    Log.d(TAG, "Constraints is " + constraints);

                    FilterResults results = new FilterResults();

                    // Both sides go through cleanZone after lowercasing, so "Saint-É" and
                    // "Sainte-Marie" compare as "ste" and "stemarie", and the prefix matches.
                    final String finalConstraints = ElectionActivity.cleanZone(constraints.toString().toLowerCase());

                    // An empty constraint clears the list directly on the filtering thread; the
                    // clear and short-text paths call filter("") to reach this branch.
                    if (constraints.equals(""))
                        suggestions.clear();
                    else if (finalConstraints != null)
                    {
                        // Matching runs in a runnable posted to the UI thread, which clears and
                        // refills suggestions and then sets values and count on the results object
                        // that publishResults reads.
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                suggestions.clear();

                                if (mLocalization != null)
                                {
                                    // Regions are offered only for non-legislative elections;
                                    // departments and towns are searched in every case, in that
                                    // order, so regions fill the cap first.
                                    if (mLocalization.regions != null && !BaseHomeActivity.mInsertion.mElectionParam.type.equals(ARG_RESULTS_LEGISLATIVE))
                                    {
                                        for (ElectionLocalization.Zone zone : mLocalization.regions)
                                        {
                                            if (ElectionActivity.cleanZone(zone.name.toLowerCase()).startsWith(finalConstraints))
                                            {
                                                if (suggestions.size() < MAX_COUNT) suggestions.add(zone);
                                                else break;
                                            }
                                        }
                                    }
                                    if (mLocalization.departments != null)
                                    {
                                        for (ElectionLocalization.Zone zone : mLocalization.departments)
                                        {
                                            if (ElectionActivity.cleanZone(zone.name.toLowerCase()).startsWith(finalConstraints))
                                            {
                                                if (suggestions.size() < MAX_COUNT) suggestions.add(zone);
                                                else break;
                                            }
                                        }
                                    }
                                    if (mLocalization.towns != null)
                                    {
                                        for (ElectionLocalization.Zone zone : mLocalization.towns)
                                        {
                                            // Towns also match when zone.containsPostalCode
                                            // accepts the cleaned text, not only by name prefix.
                                            if (ElectionActivity.cleanZone(zone.name.toLowerCase()).startsWith(finalConstraints) || zone.containsPostalCode(finalConstraints))
                                            {
                                                if (suggestions.size() < MAX_COUNT)
                                                    suggestions.add(zone);
                                                else break;
                                            }
                                        }
                                    }
                                }

                                results.values = suggestions;
                                results.count = suggestions.size();
                            }
                        });
                    }

                    return results;
                }

                @Override
                protected void publishResults(final CharSequence constraint, final FilterResults results)
                {
                    // Notification happens on the UI thread: a positive count refreshes the list,
                    // anything else invalidates it.
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (results != null && results.count > 0)
                                notifyDataSetChanged();
                            else
                                notifyDataSetInvalidated();
                        }
                    });
                }
            };
        }
    }

    /**
     * Builds the round fragment for position 0 or 1 from the current zone's type: 10 and any
     * unlisted type or no zone give national LegislativeFragments, 30 departmental, 40, 45 and 50
     * city, and 60 and 65 circonscription fragments with the details and the previous zone. Each
     * fragment is stored in its matching field for clearing and rotation.
     */
    public class LegislativeResultPagerAdapter extends FragmentStatePagerAdapter
    {
        private int mCurrentPostion = -1;

        public LegislativeResultPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            if (mActualZone != null && mActualZone.type == 10)
            {
                if (position == 0)
                {
                    mLegislativeFirstRound = LegislativeFragment.newInstance(mLegislativeNationalResults, position, false, null, null);
                    return mLegislativeFirstRound;
                }
                else
                {
                    mLegislativeSecondRound = LegislativeFragment.newInstance(mLegislativeNationalResults, position, false, null, null);
                    return mLegislativeSecondRound;
                }
            }
            else if (mActualZone != null && mActualZone.type == 30)
            {
                if (position == 0)
                {
                    mLegislativeDepartmentalFirstRound = LegislativeDepartmentalFragment.newInstance(mLegislativeDepartmentalResults, position, mActualZone.name, mActualZone.inseeCode);
                    return mLegislativeDepartmentalFirstRound;
                }
                else
                {
                    mLegislativeDepartmentalSecondRound = LegislativeDepartmentalFragment.newInstance(mLegislativeDepartmentalResults, position, mActualZone.name, mActualZone.inseeCode);
                    return mLegislativeDepartmentalSecondRound;
                }
            }
            else if ((mActualZone != null && mActualZone.type == 50) || (mActualZone != null && mActualZone.type == 40) || (mActualZone != null && mActualZone.type == 45))
            {
                if (position == 0)
                {
                    mLegislativeCityFirstRound = LegislativeCityFragment.newInstance(mLegislativeDepartmentalResults, position, mActualZone.name, mActualZone.inseeCode);
                    return mLegislativeCityFirstRound;
                }
                else
                {
                    mLegislativeCitySecondRound = LegislativeCityFragment.newInstance(mLegislativeDepartmentalResults, position, mActualZone.name, mActualZone.inseeCode);
                    return mLegislativeCitySecondRound;
                }
            }
            else if ((mActualZone != null && mActualZone.type == 60) || (mActualZone != null && mActualZone.type == 65))
            {
                if (position == 0)
                {
                    mLegislativeCirconscriptionFirstRound = LegislativeFragment.newInstance(mLegislativeCirconscriptionResults, position, true, mCirconscriptionDetails, mZoneFrom);
                    return mLegislativeCirconscriptionFirstRound;
                }
                else
                {
                    mLegislativeCirconscriptionSecondRound = LegislativeFragment.newInstance(mLegislativeCirconscriptionResults, position, true, mCirconscriptionDetails, mZoneFrom);
                    return mLegislativeCirconscriptionSecondRound;
                }
            }
            else
            {
                if (position == 0)
                {
                    mLegislativeFirstRound = LegislativeFragment.newInstance(mLegislativeNationalResults, position, false, null, null);
                    return mLegislativeFirstRound;
                }
                else
                {
                    mLegislativeSecondRound = LegislativeFragment.newInstance(mLegislativeNationalResults, position, false, null, null);
                    return mLegislativeSecondRound;
                }
            }
        }

        /**
         * POSITION_NONE makes every notifyDataSetChanged destroy and recreate the fragments
         * through getItem, which lets a new zone type swap the fragment class on each tab.
         */
        @Override
        public int getItemPosition(Object object)
        {
            return POSITION_NONE;
        }

        /**
         * When the primary page has a view, the WrappedViewPager is asked to size itself to that
         * view. The field is reset to -1 right after measuring, so the check passes again on later
         * calls.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object)
        {
            super.setPrimaryItem(container, position, object);

            if (position != mCurrentPostion)
            {
                Fragment fragment = (Fragment) object;
                WrappedViewPager pager = (WrappedViewPager) container;
                if (fragment != null && fragment.getView() != null)
                {
                    mCurrentPostion = position;
                    pager.measureCurrentView(fragment.getView());
                    mCurrentPostion = -1;
                }
            }
        }

        /**
         * Page titles are 1er, 2nd and higher rounds with ème, each followed by TOUR;
         * setPagerStripTextColor later rewrites them with round numbers taken from the results.
         */
        @Override
        public CharSequence getPageTitle(int position)
        {
            int roundNb = position + 1;
            if (roundNb == 1)
                return Html.fromHtml(roundNb + "<sup><small>er</small></sup> TOUR");
            else if (roundNb == 2)
                return Html.fromHtml(roundNb + "<sup><small>nd</small></sup> TOUR");
            else
                return Html.fromHtml(roundNb + "<sup><small>ème</small></sup> TOUR");
        }

        @Override
        public int getCount()
        {
            return MAX_TAB;
        }
    }

    /**
     * Creates one presidential ElectionFragment per round from mElectionResults and stores it.
     * Without a getItemPosition override, notifyDataSetChanged keeps existing fragments, so new
     * zone results reach them through doSearch in setPresidentialResults.
     */
    public class ElectionResultPagerAdapter extends FragmentStatePagerAdapter
    {
        public ElectionResultPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            if (position == 0)
            {
                mFragmentFirstRound = ElectionFragment.newInstance(mElectionResults, position);
                return mFragmentFirstRound;
            }
            else
            {
                mFragmentSecondRound = ElectionFragment.newInstance(mElectionResults, position);
                return mFragmentSecondRound;
            }
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            int roundNb = position + 1;
            if (roundNb == 1)
                return Html.fromHtml(roundNb + "<sup><small>er</small></sup> TOUR");
            else if (roundNb == 2)
                return Html.fromHtml(roundNb + "<sup><small>nd</small></sup> TOUR");
            else
                return Html.fromHtml(roundNb + "<sup><small>ème</small></sup> TOUR");
        }

        @Override
        public int getCount()
        {
            return MAX_TAB;
        }
    }

    /**
     * Fills the static mLocalization from either the bundled asset or a downloaded copy on
     * external storage; the returned string and the empty callbacks carry nothing.
     */
    private static class ParseElectionZones extends AsyncTask<Context, Void, String>
    {
        @Override
        protected void onProgressUpdate(Void... values)
        {

        }

        @Override
        protected String doInBackground(Context... contexts)
        {
            // Check for permission
            int permissionCheck = ActivityCompat.checkSelfPermission(contexts[0], Manifest.permission.READ_EXTERNAL_STORAGE);

            final SharedPreferences prefs = contexts[0].getSharedPreferences("app_prefs", Context.MODE_PRIVATE);

            Gson gson = new Gson();
            // The existence check uses the file named by the name_zones preference inside the app
            // folder on external storage, while the external load reads the file named in the
            // election param.
            String zonesFileName = prefs.getString("name_zones", "");
            File file = new File(Environment.getExternalStorageDirectory() + "/" + App.getInstance().getValue("app_name"), zonesFileName);

            // A version_zones of 1, which is also the value when the preference is unset, always
            // loads the asset.
            if (prefs.getInt("version_zones", 1) == 1)
                mLocalization = gson.fromJson(Utils.loadJSONFromAsset(contexts[0], "election_zones/" + BaseHomeActivity.mInsertion.mElectionParam.apis.areas.filename), ElectionLocalization.class);
            // No read permission or no usable external file: load the bundled asset
            else if (permissionCheck != PackageManager.PERMISSION_GRANTED || prefs.contains("temp_version_zones") || !file.exists())
                mLocalization = gson.fromJson(Utils.loadJSONFromAsset(contexts[0], "election_zones/" + BaseHomeActivity.mInsertion.mElectionParam.apis.areas.filename), ElectionLocalization.class);
            // Load ext storage file
            else
            {
                // The external copy wraps the zones in a "response" field; any exception while
                // parsing it falls back to the bundled asset.
                String jsonStringZones = Utils.loadJSONFromExternalStorage("/" + App.getInstance().getValue("app_name"), BaseHomeActivity.mInsertion.mElectionParam.apis.areas.filename);
                try
                {
                    mLocalization = gson.fromJson(new JSONObject(jsonStringZones).optString("response"), ElectionLocalization.class);
                }
                catch (Exception e)
                {
                    // Load asset if error
                    Log.e(TAG, "Erreur parse fichier zone", e);
                    mLocalization = gson.fromJson(Utils.loadJSONFromAsset(contexts[0], "election_zones/" + BaseHomeActivity.mInsertion.mElectionParam.apis.areas.filename), ElectionLocalization.class);
                }
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result)
        {

        }

        @Override
        protected void onPreExecute()
        {

        }
    }
}
