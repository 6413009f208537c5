/*
 * Shows one promotional bar (a toaster) at a time, as a custom Snackbar on the current activity,
 * filled from JSON fetched from a configured server URL. displayToaster(Activity) stores the
 * activity. getToaster then checks visibility and a minimum delay kept in shared preferences,
 * fetches the JSON and parses it into a Toaster that holds a main campaign and a partner campaign.
 * displayToaster() picks the first campaign that is valid and not already read, then builds and
 * shows the bar. Closing or tapping it stores the time and the campaign's hash ID in a read list,
 * which is persisted as JSON in the app files and pruned by cleanRead. The read list starts empty,
 * so readCampagnReadFromFile has to run first for earlier reads to be honoured.
 */
package com.zenlano.lib.managers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenlano.lib.App;
import com.zenlano.lib.R;
import com.zenlano.lib.activities.BaseHomeActivity;
import com.zenlano.lib.tools.Parser;
import com.zenlano.lib.tools.UITools;
import com.zenlano.lib.tools.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ToasterManager {

    public static final String TAG = "ToasterManager";

    private static final String FILE_TOASTER = "toaster.json";
    /**
     * 30 days in milliseconds, 2,592,000,000. The 24L literal makes the product long, since that
     * value does not fit in an int.
     */
    private static final long ONE_MONTH = 24L * 60 * 60 * 1000 * 30;

    /**
     * Lazily created singleton; onDestroy clears it, and the next getInstance call then builds a
     * fresh one with no toaster and an empty read list.
     */
    private static ToasterManager mInstance;
    private Handler mHandler;
    /**
     * The activity last passed to displayToaster. It is used for preferences, views, Glide and
     * file paths, including from the background save thread in setCampaignRead.
     */
    private Activity mContext;

    /**
     * IDs of campaigns the user closed or tapped, with save times. It is filled from file,
     * appended by setCampaignRead and pruned by cleanRead; displayToaster skips any campaign whose
     * ID is in it.
     */
    private List<Campaign> mCampaignReadList = new ArrayList<>();

    private Snackbar snackbar;
    /**
     * Set to true only by setToasterRead just before dismissing, and reset to false for each new
     * bar. The dismiss callback forwards to super only when it is true.
     */
    private boolean isManualDismiss = false;

    private Runnable mRunGetToaster = new Runnable() {

        @Override
        public void run() {
            getToaster();
        }
    };

    private Toaster mToaster;

    private ToasterManager() {}

    private static void destroyInstance() { mInstance = null; }

    public static ToasterManager getInstance() {
        //Si pas initialisé
        if (mInstance == null) {
            //On le fait
            mInstance = new ToasterManager();
        }

        return mInstance;
    }

    public void onDestroy() {
        destroyInstance();
    }

    /**
     * Creates the handler first so removeCallbacks never runs on null; a Handler built this way is
     * bound to the calling thread's looper.
     */
    public void removeCallToaster() {
        if (mHandler == null) {
            mHandler = new Handler();
        }
        mHandler.removeCallbacks(mRunGetToaster);
    }

    /**
     * A null activity does nothing; otherwise the fetch-and-show sequence starts right away.
     */
    public void displayToaster(Activity pContext) {
        mContext = pContext;

        if (mContext != null) {
            getToaster();
        }
    }

    private void getToaster() {
        //On s'assure que le toaster n'est pas deja visible
        if (snackbar != null && snackbar.isShown()) {
            return;
        }
        SharedPreferences prefs = mContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);

        // The configured delays are strings in seconds, turned into milliseconds; a value that is
        // not numeric makes Integer.valueOf throw.
        int toasterDelayBetweenDisplay;

        if(Utils.isTablet(mContext)){
            toasterDelayBetweenDisplay = Integer.valueOf(BaseHomeActivity.mInsertion.mDisplay.toaster.tablet_toaster_delay_between_display) * 1000;
        } else {
            toasterDelayBetweenDisplay = Integer.valueOf(BaseHomeActivity.mInsertion.mDisplay.toaster.smartphone_toaster_delay_between_display) * 1000;
        }
        //Temps écoulé entre deux (affichage) inférieur au délai défini au démarrage
        if (System.currentTimeMillis() < prefs.getLong("toaster", System.currentTimeMillis() - toasterDelayBetweenDisplay) + toasterDelayBetweenDisplay)
        {
            // With no stored "toaster" time, the default is now minus the delay, so the check
            // passes the first time. With a 3600 s delay and a last read at T, fetching is skipped
            // until now reaches T + 3,600,000. Only setToasterRead stores that time; showing the
            // bar does not.
            return;
        }

        // Both the success and the error path call displayToaster(). After a failure, the last
        // parsed mToaster is still used, and nothing is shown if no fetch has ever succeeded.
        Parser.getJsonObjectFromServer(App.getInstance().getValue("url_toaster", "http://services.mag.example"), false, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject pResult) {
                // A new Toaster on each response, so isPartner starts false again.
                mToaster = new Toaster(mContext);
                mToaster.fromJson(pResult);
                displayToaster();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Parser.displayError(error);
                displayToaster();
            }
        });
    }

    /**
     * Linear search by the hash ID from getCampagnID.
     */
    private boolean campaignIdAlreadyExist(String campaignId) {
        for(Campaign c : mCampaignReadList){
            if(c.mId.equals(campaignId)){
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing if the activity is destroyed or no toaster has been parsed. The main campaign
     * is tried first, then the partner one; only a campaign that passes its date check and is not
     * in the read list gets shown.
     */
    private void displayToaster() {
        if (!Utils.isActivityDestroyed(mContext)) {
            if (mToaster != null) {
                String campaignId = null;

                if (mToaster.isCampagnValid()) {
                    campaignId = mToaster.getCampagnID();
                    if (campaignIdAlreadyExist(campaignId)) {
                        campaignId = null;
                    }
                }

                if (campaignId == null) {
                    // setPartnerCampaign switches every getter and getCampagnID of this Toaster to
                    // the campaign 2 fields, so the ID just below is the partner's.
                    if (mToaster.isCampagnPartnerValid()) {
                        mToaster.setPartnerCampaign();
                        campaignId = mToaster.getCampagnID();
                        if (campaignIdAlreadyExist(campaignId)) {
                            campaignId = null;
                        }
                    }
                }

                // Neither campaign is eligible, so no bar is built.
                if (campaignId == null) {
                    return;
                }
                //On lie notre toaster aux coordinators du home
                CoordinatorLayout coordinatorLayout = mContext.findViewById(R.id.coordinatorLayout);
                //On initialise notre toaster
                isManualDismiss = false;
                // LENGTH_INDEFINITE keeps the bar up until setToasterRead dismisses it. The
                // current activity's layout must contain R.id.coordinatorLayout.
                snackbar = Snackbar
                        .make(coordinatorLayout, "", Snackbar.LENGTH_INDEFINITE);
                snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        if (isManualDismiss)
                            super.onDismissed(transientBottomBar, event);
                    }
                });
                //On recupere le layout du toaster
                Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
                //On cache la textview de base du snackbar
                TextView textViewBase = snackbarLayout.findViewById(R.id.snackbar_text);
                // The Snackbar's own message is hidden so only the inflated layout's text shows.
                textViewBase.setVisibility(View.INVISIBLE);
                //On ajoute notre propre layout
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent, so no layout params come from the parent; they are
                // set explicitly below.
                View snackView = inflater.inflate(R.layout.toaster2, null);

                View ivToasterClose = snackView.findViewById(R.id.toaster_close);
                // The close button records the campaign as read, which also dismisses the bar.
                ivToasterClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setToasterRead();
                    }
                });


                TextView txtToasterHeadline = snackView.findViewById(R.id.toaster_headline);
                txtToasterHeadline.setText(mToaster.getHeadLine());

                TextView txtToasterTitle = snackView.findViewById(R.id.toaster_title);
                txtToasterTitle.setText(mToaster.getTitle());

                ImageView toasterImage = snackView.findViewById(R.id.toaster_img);
                // The image URL first goes through getImagePath; img_default is shown if loading
                // fails.
                Glide.with(mContext).load(mToaster.getImage()).error(R.drawable.img_default).crossFade().into(toasterImage);

                TextView txtToasterAction = snackView.findViewById(R.id.toaster_action);
                txtToasterAction.setText(mToaster.getCallToAction());

                View itTouch = snackView.findViewById(R.id.item_touch);
                // A tap records the read and dismisses first, then sends the click event and opens
                // the campaign URI through the app's URL scheme handling.
                itTouch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setToasterRead();
                        // The event token comes from App config under a key that depends on which
                        // campaign is showing.
                        Utils.sendAdjustEvent(App.getInstance().getValue(mToaster.isPartner ? "clic_toaster_2" : "clic_toaster_1"));
                        Utils.manageUrlScheme(mContext, mToaster.getUri(), BaseHomeActivity.mLinkListener, false);
                    }
                });

                // A fixed width of 750 px on tablets, full width otherwise; the height matches the
                // parent.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utils.isTablet(mContext)?750: RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                snackView.setLayoutParams(params);

                // Index 0 puts the custom view before the Snackbar's own children.
                snackbarLayout.addView(snackView, 0);

                snackbarLayout.setPadding(0, 0, 0, 0);

                snackbarLayout.setBackgroundColor(mContext.getResources().getColor(R.color.transparentWhite));
                //On affiche le toaster
                snackbar.show();
                // One display event per bar shown, keyed the same way as the click event.
                Utils.sendAdjustEvent(App.getInstance().getValue(mToaster.isPartner ? "display_toaster_2" : "display_toaster_1"));
            }
        }
    }

    /**
     * Acts only while a bar is shown. It stores now as the start of the throttle window that
     * getToaster checks, adds the campaign to the read list, and sets isManualDismiss before
     * dismiss so the callback forwards the dismissal.
     */
    public void setToasterRead() {
        //On s'assure qu'un toaster est deja visible
        if (snackbar != null && snackbar.isShown()) {
            // apply() writes the preference asynchronously.
            mContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putLong("toaster", System.currentTimeMillis()).apply();

            //Sauvegarde campagne 'lue'
            setCampaignRead(mToaster.getCampagnID());
            //on ferme le toaster
            isManualDismiss = true;
            snackbar.dismiss();
        }
    }

    //Toaster
    private static class Toaster {

        /**
         * kk is the hour of day from 1 to 24; the pattern follows the device default locale.
         */
        private static final DateFormat FORMAT_DATE_FROM = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.getDefault());

        /**
         * Main campaign fields. The "" defaults keep a field non-null when fromJson does not set
         * it.
         */
        public String mHeadline = "";
        public String mTitle = "";
        public String mText = "";
        public String mCallToAction = "";
        public String mUri = "";
        public String mImageRef = "";
        public String mDateStart = "";
        public String mDateEnd = "";

        /**
         * Partner campaign fields, the same set as the main campaign with the _campaign_2 JSON
         * keys.
         */
        public String mHeadlineCampaign2 = "";
        public String mTitleCampaign2 = "";
        public String mTextCampaign2 = "";
        public String mCallToActionCampaign2 = "";
        public String mUriCampaign2 = "";
        public String mImageRefCampaign2 = "";
        public String mDateStartCampaign2 = "";
        public String mDateEndCampaign2 = "";

        /**
         * Chooses which campaign the getters and the ID use; only setPartnerCampaign sets it.
         */
        private boolean isPartner = false;
        private Context mContext;

        private Toaster(Context pContext) {
            this.mContext = pContext;
        }

        /**
         * A string without ':' is read as epoch milliseconds, so "5000" gives 5000; an unparsable
         * one gives the current time. A string with ':' has its control characters stripped and is
         * parsed with FORMAT_DATE_FROM; a parse failure also falls back to now.
         */
        static long stringToLong(String strDate) {
            long time = System.currentTimeMillis();

            if (!strDate.contains(":")) {
                try {
                    time = Long.valueOf(strDate);
                } catch (NumberFormatException ignored) {
                }
            } else if ("".equals(strDate)) {
                return time;
            } else {
                try {
                    //Retire les caracteres de controle avant le parse
                    strDate = strDate.replaceAll("\\p{Cntrl}", "");
                    time = FORMAT_DATE_FROM.parse(strDate).getTime();
                } catch (ParseException e) {
                    Log.e(TAG, "Erreur lors de la conversion string -> long", e);
                }
            }

            return time;
        }

        /**
         * optString returns "" for a missing key and "null" for a JSON null, which is why the
         * getters and validity checks treat "null" like empty. Text and date fields are taken only
         * when they really are strings, so a numeric date leaves "". On an exception, fields set
         * so far stay set.
         */
        private void fromJson(JSONObject pResult) {
            if (pResult != null) {
                try {
                    mHeadline = pResult.optString("headline");
                    mTitle = pResult.optString("title");
                    // opt() gives null for an absent key, and that field alone keeps its "" default.
                    Object object = pResult.opt("text");
                    if (object != null && object instanceof String) {
                        mText = object.toString();
                    }
                    mCallToAction = pResult.optString("call_to_action");
                    mUri = pResult.optString("uri");
                    mImageRef = pResult.optString("image_ref");
                    object = pResult.opt("date_start");
                    if (object != null && object instanceof String) {
                        mDateStart = object.toString();
                    }
                    object = pResult.opt("date_end");
                    if (object != null && object instanceof String) {
                        mDateEnd = object.toString();
                    }

                    mHeadlineCampaign2 = pResult.optString("headline_campaign_2");
                    mTitleCampaign2 = pResult.optString("title_campaign_2");
                    object = pResult.opt("text_campaign_2");
                    if (object != null && object instanceof String) {
                        mTextCampaign2 = object.toString();
                    }
                    mCallToActionCampaign2 = pResult.optString("call_to_action_campaign_2");
                    mUriCampaign2 = pResult.optString("uri_campaign_2");
                    mImageRefCampaign2 = pResult.optString("image_ref_campaign_2");
                    object = pResult.opt("date_start_campaign_2");
                    if (object != null && object instanceof String) {
                        mDateStartCampaign2 = object.toString();
                    }
                    object = pResult.opt("date_end_campaign_2");
                    if (object != null && object instanceof String) {
                        mDateEndCampaign2 = object.toString();
                    }


                } catch (Exception e) {
                    Log.e(TAG, "Erreur lors de la lecture du json du Toaster");
                }
            }
        }

        private void setPartnerCampaign() {
            isPartner = true;
        }

        /**
         * Unlike the title, the headline is returned without mapping "null" or "{}" to empty.
         */
        private String getHeadLine() {
           return isPartner ?  mHeadlineCampaign2 : mHeadline;
        }

        /**
         * Maps null, "", "null" and "{}" (an empty JSON object rendered as a string) to "" so no
         * sentinel text is displayed.
         */
        private String getTitle() {
            if (isPartner) {
                if (mTitleCampaign2 == null || "".equals(mTitleCampaign2) || "null".equals(mTitleCampaign2) || "{}".equals(mTitleCampaign2)) {
                    return "";
                }
                
                return mTitleCampaign2;
            }

            if (mTitle == null || "".equals(mTitle) || "null".equals(mTitle) || "{}".equals(mTitle)) {
                return "";
            }

            return mTitle;
        }

        /**
         * Uses the same empty-value mapping as getTitle for the text field.
         */
        public String getText() {
            if (isPartner) {
                if (mTextCampaign2 == null || "".equals(mTextCampaign2) || "null".equals(mTextCampaign2) || "{}".equals(mTextCampaign2)) {
                    return "";
                }

                return mTextCampaign2;
            }

            if (mText == null || "".equals(mText) || "null".equals(mText) || "{}".equals(mText)) {
                return "";
            }

            return mText;
        }

        private String getImagePath(String imageRef) {
            String resultPath = imageRef;
            if (resultPath.startsWith("https://static.mag.example/medias")) {
                int size = UITools.dpToPx(mContext, 100);
                // Assumes the prefix above plus one separator character, 34 characters in all, and
                // a further '/' after it; otherwise substring throws. Example with dpToPx
                // returning 300: ".../medias/abc/img.jpg" becomes
                // ".../medias_abc/c_fill,g_center,w_300,h_300/img.jpg".
                final String sub = resultPath.substring(34, resultPath.lastIndexOf('/'));
                resultPath = "https://static.mag.example/medias_" +
                        sub +
                        "/c_fill,g_center,w_" + size + ",h_" + size +
                        resultPath.substring(34 + sub.length());
            }
            // URLs without the media prefix are returned unchanged.
            return resultPath;
        }

        private String getImage() {
            return getImagePath(isPartner ? mImageRefCampaign2 : mImageRef);
        }

        private String getUri() {
            return isPartner ? mUriCampaign2 : mUri;
        }

        private String getCallToAction() {
            return isPartner ? mCallToActionCampaign2 : mCallToAction;
        }

        /**
         * The ID is a hash of the selected campaign's headline, title, call to action, URI and
         * image reference. Changing any of these gives a new ID, and the campaign is eligible
         * again; dates and text do not count.
         */
        private String getCampagnID() {
            if (isPartner) {
                return md5(mHeadlineCampaign2 + mTitleCampaign2 + mCallToActionCampaign2 + mUriCampaign2 + mImageRefCampaign2);
            }

            return md5(mHeadline + mTitle + mCallToAction + mUri + mImageRef);
        }

        /**
         * Hashes the platform-default byte encoding of s and appends each byte as hex. Returns ""
         * if MD5 is unavailable.
         */
        private String md5(String s) {
            try {
                // Create MD5 Hash
                MessageDigest digest = MessageDigest
                        .getInstance("MD5");
                digest.update(s.getBytes());
                byte messageDigest[] = digest.digest();

                // Create Hex String
                StringBuilder hexString = new StringBuilder();
                for (byte aMessageDigest : messageDigest)
                    hexString.append(Integer.toHexString(0xFF & aMessageDigest));
                return hexString.toString();

            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "MD5 encoding : " + e.getMessage());
            }
            return "";
        }

        /**
         * A headline is required. If either date is missing or a sentinel, the campaign is valid
         * with no time window; otherwise now must be strictly after the start and strictly before
         * the end, so now equal to the start fails.
         */
        private boolean isCampagnValid() {
            // Toaster obligatoire
            if (mHeadline == null || "".equals(mHeadline) || "null".equals(mHeadline) || "{}".equals(mHeadline)) {
                return false;
            }

            // Date_start facultatif
            if (mDateStart == null || "".equals(mDateStart) || "null".equals(mDateStart) || "{}".equals(mDateStart)) {
                return true;
            }

            // Date_end facultatif
            if (mDateEnd == null || "".equals(mDateEnd) || "null".equals(mDateEnd) || "{}".equals(mDateEnd)) {
                return true;
            }

            Calendar dateStart = Calendar.getInstance();
            dateStart.setTimeInMillis(stringToLong(mDateStart));

            Calendar dateEnd = Calendar.getInstance();
            dateEnd.setTimeInMillis(stringToLong(mDateEnd));

            Calendar dateNow = Calendar.getInstance();
            dateNow.setTimeInMillis(System.currentTimeMillis());

            return dateNow.after(dateStart) && dateNow.before(dateEnd);
        }

        /**
         * Same rules as isCampagnValid, applied to the campaign 2 fields.
         */
        private boolean isCampagnPartnerValid()
        {
            // Toaster obligatoire
            if (mHeadlineCampaign2 == null || "".equals(mHeadlineCampaign2) || "null".equals(mHeadlineCampaign2) || "{}".equals(mHeadlineCampaign2)) {
                return false;
            }
            // Date_start facultatif
            if (mDateStartCampaign2 == null || "".equals(mDateStartCampaign2) || "null".equals(mDateStartCampaign2) || "{}".equals(mDateStartCampaign2)) {
                return true;
            }

            // Date_end facultatif
            if (mDateEndCampaign2 == null || "".equals(mDateEndCampaign2) || "null".equals(mDateEndCampaign2) || "{}".equals(mDateEndCampaign2)) {
                return true;
            }

            Calendar dateStartPartner = Calendar.getInstance();
            dateStartPartner.setTimeInMillis(stringToLong(mDateStartCampaign2));

            Calendar dateEndPartner = Calendar.getInstance();
            dateEndPartner.setTimeInMillis(stringToLong(mDateEndCampaign2));

            Calendar dateNow = Calendar.getInstance();
            dateNow.setTimeInMillis(System.currentTimeMillis());

            return dateNow.after(dateStartPartner) && dateNow.before(dateEndPartner);
        }
    }

    //Campagne
    private static class Campaign {
        public String mId = "";
        public long mTimeSaved = 0;
    }

    /**
     * Appends on the caller's thread, then writes the whole list on a new thread through mContext.
     * A write failure is only logged and the entry stays in memory.
     */
    private void setCampaignRead(String campagnID) {
        Campaign campaign = new Campaign();
        campaign.mId = campagnID;
        campaign.mTimeSaved = System.currentTimeMillis();

        mCampaignReadList.add(campaign);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    saveCampagnReadToFile(mContext);
                } catch (Exception ex) {
                    Log.e(TAG, "Erreur lors de la mise à 'lue' d'une campagne Toaster", ex);
                }
            }
        }).start();
    }

    /**
     * Drops entries saved more than 30 days ago; one saved 31 days ago has a difference of about
     * 2,678,400,000 ms and is removed. The file is rewritten even when nothing was removed, so
     * calling this before readCampagnReadFromFile overwrites the file with the empty in-memory
     * list. Returns false only when the save throws.
     */
    public boolean cleanRead(Context pContext) {
        List<Campaign> forRemove = new ArrayList<>();

        for (Campaign campagne : mCampaignReadList) {
            long dif = System.currentTimeMillis() - campagne.mTimeSaved;

            if (dif > ONE_MONTH) {
                forRemove.add(campagne);
            }
        }

        // Campaign does not override equals, so removeAll matches the exact objects collected
        // above.
        mCampaignReadList.removeAll(forRemove);

        try {
            saveCampagnReadToFile(pContext);
        } catch (Exception ex) {
            Log.e(TAG, "Erreur lors du nettoyage des campagnes Toaster", ex);
            return false;
        }

        return true;
    }

    private void saveCampagnReadToFile(Context pContext) throws IOException {
        File filesDir = pContext.getFilesDir();
        File file = new File(filesDir, FILE_TOASTER);

        FileWriter writer = null;
        BufferedWriter bufferedWriter = null;
        try {
            // false overwrites the file with the whole current list on every save. Failures are
            // logged and passed on to the caller.
            writer = new FileWriter(file, false);
            bufferedWriter = new BufferedWriter(writer);
            Gson gson = new Gson();
            // Writes a JSON array of objects with mId and mTimeSaved.
            gson.toJson(mCampaignReadList, bufferedWriter);
            bufferedWriter.flush();
            bufferedWriter.close();
        } catch (Exception ex) {
            Log.e(TAG, "Erreur lors de la sauvegarde d'une campagne Toaster");
            throw ex;
        } finally {
            Utils.close(writer);
            Utils.close(bufferedWriter);
        }
    }

    /**
     * A missing file, or a parse result of null such as from an empty file, leaves the list as it
     * is; otherwise the file's contents replace it. Read errors are only logged.
     */
    public void readCampagnReadFromFile(Context pContext) {
        File filesDir = pContext.getFilesDir();
        File file = new File(filesDir, FILE_TOASTER);

        if (file.exists()) {
            FileInputStream fis = null;

            try {
                fis = new FileInputStream(file);
                InputStreamReader inStreamReader = new InputStreamReader(fis);

                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // Campaign objects rather than maps.
                Type listType = new TypeToken<ArrayList<Campaign>>() {}.getType();
                List<Campaign> campaigns = new Gson().fromJson(inStreamReader, listType);
                if (campaigns != null) {
                    mCampaignReadList.clear();
                    mCampaignReadList.addAll(campaigns);
                }
                inStreamReader.close();
            } catch (Exception ex) {
                Log.e(TAG, "Erreur lors de la lecture d'une campagne Toaster", ex);
            } finally {
                Utils.close(fis);
            }
        }
    }
}
