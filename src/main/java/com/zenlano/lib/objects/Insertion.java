/*
 * Turns Firebase Remote Config values into one object describing where, and on which device and
 * orientation, ad, marketing and push-signup slots may appear. The constructor reads every key
 * once. It splits comma lists into InFeed position lists, parses JSON values with a single Gson
 * instance, and groups boolean flags into Display's DeviceConfig entries. Callers then ask an
 * InFeed or PushInscription for the positions matching the current list or section, and ask
 * Display.isDisplayable whether a feature is on. Those helpers choose the device variant from
 * Constant.IS_TABLET and the current screen orientation, so their results can change after a
 * rotation.
 */
package com.zenlano.lib.objects;

import android.content.Context;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.zenlano.lib.Constant;
import com.zenlano.lib.tools.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All fields are public and mutable. The Remote Config constructor replaces each one, while the
 * list constructor keeps the initial values below.
 */
public class Insertion {

    public static final String TAG = "Insertion";
    public String mVersion = "";
    /**
     * Timer and step values stay as raw config strings; nothing in this class converts them to
     * numbers.
     */
    public String mSmartphoneTimer = "";
    public String mSmartphoneStep = "";
    public String mTabletTimer = "";
    public String mTabletStep = "";
    /**
     * There is one InFeed per layout. The Home variants are filled from the sectioned keys and are
     * the ones meant for the colon-based Home getters.
     */
    public InFeed mInFeedSmartphone = new InFeed();
    public InFeed mInFeedSmartphoneHome = new InFeed();
    public InFeed mInFeedTabletHomeLandscape = new InFeed();
    public InFeed mInFeedTabletHomePortrait = new InFeed();
    public InFeed mInFeedTabletLandscape = new InFeed();
    public InFeed mInFeedTabletPortrait = new InFeed();
    public Marketing mMarketing = new Marketing();
    public List<Partner> mPartners = new ArrayList<>();
    public Display mDisplay = new Display();
    public boolean mRealtimeDb;
    /**
     * These three fields start null, and only the Remote Config constructor assigns them.
     */
    public PushInscription mPushInscription;
    public ElectionParam mElectionParam;
    public List<Shortut> mShortcutsInfos;

    /**
     * Ignores its argument and leaves every field at its initializer: empty strings, fresh InFeed,
     * Marketing and Display objects, an empty partner list, false for mRealtimeDb and null for the
     * last three fields.
     */
    public Insertion(List<String> data) {

    }

    /**
     * Reads values synchronously from the given config, in the order below. It throws if the
     * interstitial timeout is not an integer, and no partially built object is returned.
     */
    public Insertion(FirebaseRemoteConfig mFirebaseRemoteConfig) {
        // One Gson instance serves every JSON-valued key below.
        Gson gson = new Gson();

        // version
        mVersion = mFirebaseRemoteConfig.getString("and_version");

        // adtimer / adstep
        mSmartphoneTimer = mFirebaseRemoteConfig.getString("and_mob_adtimer");
        mSmartphoneStep = mFirebaseRemoteConfig.getString("and_mob_adstep");
        mTabletTimer = mFirebaseRemoteConfig.getString("and_tab_adtimer");
        mTabletStep = mFirebaseRemoteConfig.getString("and_tab_adstep");

        // PUB SMARTPHONE
        // infeed smartphone &
        // infeed sectioned smartphone

        // infeed smartphone
        mInFeedSmartphone = new InFeed();
        // split keeps surrounding spaces, so "2, 5" yields "2" and " 5". getMarketingIndex later
        // rejects " 5" in parseInt, logs it and drops it. Arrays.asList gives fixed-size lists, so
        // adding or removing entries afterwards throws UnsupportedOperationException.
        mInFeedSmartphone.marketing = Arrays.asList(mFirebaseRemoteConfig.getString("and_mob_infeed_marketing").split(","));
        mInFeedSmartphone.admob = Arrays.asList(mFirebaseRemoteConfig.getString("and_mob_infeed_ads").split(","));
        mInFeedSmartphone.groupement = Arrays.asList(mFirebaseRemoteConfig.getString("and_mob_infeed_groupement").split(","));

        // infeed sectioned smartphone
        mInFeedSmartphoneHome = new InFeed();
        mInFeedSmartphoneHome.marketing = Arrays.asList(mFirebaseRemoteConfig.getString("and_mob_infeed_sectioned_marketing").split(","));
        mInFeedSmartphoneHome.admob = Arrays.asList(mFirebaseRemoteConfig.getString("and_mob_infeed_sectioned_ads").split(","));
        // Smartpave and autopromo are kept as single raw strings, not split into lists.
        mInFeedSmartphoneHome.smartpave = mFirebaseRemoteConfig.getString("and_mob_infeed_sectioned_smartpave");
        mInFeedSmartphoneHome.autopromo = mFirebaseRemoteConfig.getString("and_mob_infeed_sectioned_autopromo");

        // PUB TABLET PAYSAGE
        // infeed tablette paysage &
        // infeed sectioned tablette paysage

        //infeed sectioned tablette paysage
        mInFeedTabletHomeLandscape = new InFeed();
        // The tablet home variants get no groupement key, so their groupement list stays the empty
        // list from the InFeed constructor.
        mInFeedTabletHomeLandscape.marketing = Arrays.asList(mFirebaseRemoteConfig.getString("and_tab_lands_infeed_sectioned_marketing").split(","));
        mInFeedTabletHomeLandscape.admob = Arrays.asList(mFirebaseRemoteConfig.getString("and_tab_lands_infeed_sectioned_ads").split(","));

        // infeed tablette paysage
        mInFeedTabletLandscape = new InFeed();
        mInFeedTabletLandscape.marketing = Arrays.asList(mFirebaseRemoteConfig.getString("and_tab_lands_infeed_marketing").split(","));
        mInFeedTabletLandscape.admob = Arrays.asList(mFirebaseRemoteConfig.getString("and_tab_lands_infeed_ads").split(","));
        mInFeedTabletLandscape.groupement = Arrays.asList(mFirebaseRemoteConfig.getString("and_tab_lands_infeed_groupement").split(","));

        // PUB TABLET PORTRAIT
        // infeed tablette portrait &
        // infeed sectioned tablette portrait

        // infeed sectioned tablette portrait
        mInFeedTabletHomePortrait = new InFeed();
        mInFeedTabletHomePortrait.marketing = Arrays.asList(mFirebaseRemoteConfig.getString("and_tab_port_infeed_sectioned_marketing").split(","));
        mInFeedTabletHomePortrait.admob = Arrays.asList(mFirebaseRemoteConfig.getString("and_tab_port_infeed_sectioned_ads").split(","));

        // infeed tablette portrait
        mInFeedTabletPortrait = new InFeed();
        mInFeedTabletPortrait.marketing = Arrays.asList(mFirebaseRemoteConfig.getString("and_tab_port_infeed_marketing").split(","));
        mInFeedTabletPortrait.admob = Arrays.asList(mFirebaseRemoteConfig.getString("and_tab_port_infeed_ads").split(","));
        mInFeedTabletPortrait.groupement = Arrays.asList(mFirebaseRemoteConfig.getString("and_tab_port_infeed_groupement").split(","));

        // infeeds newsletter
        mMarketing = new Marketing();

        // Gson maps the JSON fields slug and name onto Newsletter. The two newsletters come from
        // separate keys, so the annotation on newsLetterSecond is not involved here.
        mMarketing.newsletter = gson.fromJson(mFirebaseRemoteConfig.getString("and_marketing_newsletter"), Newsletter.class);
        mMarketing.newsLetterSecond = gson.fromJson(mFirebaseRemoteConfig.getString("and_marketing_newsletter_second"), Newsletter.class);

        // partners
        mPartners = new ArrayList<>();
        // An anonymous TypeToken subclass keeps the generic element type that erasure would drop,
        // so Gson builds Partner objects rather than maps.
        Type partnersResultType = new TypeToken<ArrayList<Partner>>() {
        }.getType();
        mPartners = gson.fromJson(mFirebaseRemoteConfig.getString("and_tab_partenaires"), partnersResultType);

        // display
        mDisplay = new Display();

        // Smartpave and autopromo only receive a smartphone flag. Their tablet flags stay false,
        // so isDisplayable returns false for them on any tablet.
        mDisplay.smartpave = new DeviceConfig();
        mDisplay.smartpave.smartphone = mFirebaseRemoteConfig.getBoolean("and_mob_display_smartpave");

        mDisplay.autopromo = new DeviceConfig();
        mDisplay.autopromo.smartphone = mFirebaseRemoteConfig.getBoolean("and_mob_display_autopromo");

        mDisplay.in_feed = new DeviceConfig();
        mDisplay.in_feed.smartphone = mFirebaseRemoteConfig.getBoolean("and_mob_display_infeed");
        mDisplay.in_feed.tablet_portrait = mFirebaseRemoteConfig.getBoolean("and_tab_port_display_infeed");
        mDisplay.in_feed.tablet_paysage = mFirebaseRemoteConfig.getBoolean("and_tab_lands_display_infeed");

        mDisplay.marketing = new DeviceConfig();
        mDisplay.marketing.smartphone = mFirebaseRemoteConfig.getBoolean("and_mob_display_marketing");
        mDisplay.marketing.tablet_portrait = mFirebaseRemoteConfig.getBoolean("and_tab_port_display_marketing");
        mDisplay.marketing.tablet_paysage = mFirebaseRemoteConfig.getBoolean("and_tab_lands_display_marketing");

        mDisplay.toaster = new DeviceConfig();
        mDisplay.toaster.smartphone = mFirebaseRemoteConfig.getBoolean("and_mob_display_toaster");
        mDisplay.toaster.tablet_portrait = mFirebaseRemoteConfig.getBoolean("and_tab_port_display_toaster");
        mDisplay.toaster.tablet_paysage = mFirebaseRemoteConfig.getBoolean("and_tab_lands_display_toaster");
        // The smartphone delay strings are read only when the smartphone toaster flag is on.
        // Otherwise they remain null, so readers must check the flag first.
        if (mDisplay.toaster.smartphone) {
            mDisplay.toaster.smartphone_toaster_delay_before_display = mFirebaseRemoteConfig.getString("and_mob_toaster_delay_before_display");
            mDisplay.toaster.smartphone_toaster_delay_between_display = mFirebaseRemoteConfig.getString("and_mob_toaster_delay_between_display");
        }
        // Either tablet orientation flag enables reading the shared tablet delays. Both
        // orientations use the same pair of values.
        if (mDisplay.toaster.tablet_portrait || mDisplay.toaster.tablet_paysage) {
            mDisplay.toaster.tablet_toaster_delay_before_display = mFirebaseRemoteConfig.getString("and_tab_toaster_delay_before_display");
            mDisplay.toaster.tablet_toaster_delay_between_display = mFirebaseRemoteConfig.getString("and_tab_toaster_delay_between_display");
        }
        // The session count is read whatever the toaster flags are.
        mDisplay.toaster.toaster_session_before_display = mFirebaseRemoteConfig.getString("and_sessions_before_toaster");

        mDisplay.smartad_interstitiel = new DeviceConfig();
        mDisplay.smartad_interstitiel.smartphone = mFirebaseRemoteConfig.getBoolean("and_mob_display_smart_interstitiel");
        mDisplay.smartad_interstitiel.tablet_portrait = mFirebaseRemoteConfig.getBoolean("and_tab_port_display_smart_interstitiel");
        mDisplay.smartad_interstitiel.tablet_paysage = mFirebaseRemoteConfig.getBoolean("and_tab_lands_display_smart_interstitiel");
        mDisplay.smartad_interstitiel.interstitiel_session_before_display = mFirebaseRemoteConfig.getString("and_sessions_before_interstitiel");
        // Integer.valueOf throws NumberFormatException for a non-integer value, and the boxed
        // result is unboxed into the int field.
        mDisplay.smartad_interstitiel.interstitiel_timeout = Integer.valueOf(mFirebaseRemoteConfig.getString("and_display_smart_interstitiel_timeout"));

        mDisplay.melsadex = new DeviceConfig();
        mDisplay.melsadex.smartphone = mFirebaseRemoteConfig.getBoolean("and_mob_display_melsadex");
        mDisplay.melsadex.tablet_portrait = mFirebaseRemoteConfig.getBoolean("and_tab_port_display_melsadex");
        mDisplay.melsadex.tablet_paysage = mFirebaseRemoteConfig.getBoolean("and_tab_lands_display_melsadex");

        mDisplay.taboola = new DeviceConfig();
        mDisplay.taboola.smartphone = mFirebaseRemoteConfig.getBoolean("and_mob_display_taboola");
        mDisplay.taboola.tablet_portrait = mFirebaseRemoteConfig.getBoolean("and_tab_port_display_taboola");
        mDisplay.taboola.tablet_paysage = mFirebaseRemoteConfig.getBoolean("and_tab_lands_display_taboola");

        mDisplay.ligatus = new DeviceConfig();
        mDisplay.ligatus.smartphone = mFirebaseRemoteConfig.getBoolean("and_mob_display_ligatus");
        mDisplay.ligatus.tablet_portrait = mFirebaseRemoteConfig.getBoolean("and_tab_port_display_ligatus");
        mDisplay.ligatus.tablet_paysage = mFirebaseRemoteConfig.getBoolean("and_tab_lands_display_ligatus");

        // realtime db activation
        mRealtimeDb = mFirebaseRemoteConfig.getBoolean("and_realtime_db");

        // Push inscription info
        mPushInscription = new PushInscription();
        Type pushInscriptionResultType = new TypeToken<PushInscription>() {
        }.getType();
        // Gson uses PushInscription's no-arg constructor, so rubrics starts as an empty list when
        // the JSON has no rubrics array.
        mPushInscription = gson.fromJson(mFirebaseRemoteConfig.getString("and_push_inscription"), pushInscriptionResultType);

        // Election info
        mElectionParam = new ElectionParam();
        Type electionInfoResultType = new TypeToken<ElectionParam>() {
        }.getType();
        // This value comes from all_results, the only key here without an and_ prefix.
        mElectionParam = gson.fromJson(mFirebaseRemoteConfig.getString("all_results"), electionInfoResultType);

        //App Shortcuts info
        mShortcutsInfos = new ArrayList<>();
        Type appShortcutResultType = new TypeToken<ArrayList<Shortut>>() {
        }.getType();
        // Gson uses Shortut's no-arg constructor, so any field missing from the JSON keeps its
        // constructor value.
        mShortcutsInfos = gson.fromJson(mFirebaseRemoteConfig.getString("and_shortcuts"), appShortcutResultType);
    }

    /**
     * One shape is shared by every Display entry. Only toaster uses the delay and toaster session
     * fields, and only smartad_interstitiel uses the interstitial fields.
     */
    public static class DeviceConfig {
        public boolean smartphone;
        public boolean tablet_portrait;
        public boolean tablet_paysage;
        public String smartphone_toaster_delay_before_display;
        public String smartphone_toaster_delay_between_display;
        public String tablet_toaster_delay_before_display;
        public String tablet_toaster_delay_between_display;
        public String interstitiel_session_before_display;
        public int interstitiel_timeout;
        public String toaster_session_before_display;
    }

    public static class Display {
        public DeviceConfig smartpave;
        public DeviceConfig autopromo;
        public DeviceConfig in_feed;
        public DeviceConfig marketing;
        public DeviceConfig toaster;
        public DeviceConfig smartad_interstitiel;
        public DeviceConfig melsadex;
        public DeviceConfig taboola;
        public DeviceConfig ligatus;

        /**
         * Returns false for a null config. On a tablet it picks the landscape or portrait flag
         * from the current screen orientation, and on a phone the smartphone flag. For example, an
         * in_feed config with tablet_portrait true and tablet_paysage false shows on a tablet held
         * upright but not after rotating it.
         */
        public boolean isDisplayable(DeviceConfig deviceConfig, Context context) {
            boolean displayable = false;

            if (deviceConfig != null) {
                if (Constant.IS_TABLET) {
                    if (Utils.isScreenLandscape(context))
                        displayable = deviceConfig.tablet_paysage;
                    else
                        displayable = deviceConfig.tablet_portrait;
                } else {
                    displayable = deviceConfig.smartphone;
                }
            }

            return displayable;
        }
    }

    /**
     * Only the constructor above fills this here. The annotation below matters only if Gson
     * deserializes a whole Marketing object.
     */
    public static class Marketing {
        public Newsletter newsletter;

        /**
         * Gson maps the hyphenated JSON key, which is not a legal Java identifier, onto this
         * field.
         */
        @SerializedName("newsletter-second")
        public Newsletter newsLetterSecond;
    }

    public static class Newsletter {
        public String slug;
        public String name;
    }

    /**
     * Holds raw position strings for one layout. Each getter parses them on every call and returns
     * a new list, so editing a result does not affect the stored lists.
     */
    public static class InFeed {
        public List<String> marketing;
        public List<String> admob;
        public List<String> groupement;
        public String smartpave;
        public String autopromo;

        /**
         * The three lists start empty, so the getters can iterate without null checks even when a
         * list is never assigned. smartpave and autopromo stay null.
         */
        public InFeed() {
            this.marketing = new ArrayList<>();
            this.admob = new ArrayList<>();
            this.groupement = new ArrayList<>();
        }

        /**
         * Keeps the entries that parse as integers, in list order, and logs the rest. For example,
         * "2", "x", "5" gives 2 and 5, and "last" is dropped with a log line.
         */
        public List<Integer> getMarketingIndex() {
            List<Integer> marketingIndexes = new ArrayList<>();

            // parse marketing position
            int position = -1;
            for (String insertion : marketing) {
                try {
                    position = Integer.parseInt(insertion);
                    marketingIndexes.add(position);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Parse marketing position failed : " + e.getMessage());
                }
            }

            return marketingIndexes;
        }

        /**
         * Each entry is expected as count:value. The value is kept when count equals
         * currentEditorialCount, so "1:3", "2:4" and "1:7" with count 1 give "3" and "7".
         */
        public List<String> getMarketingIndexForHome(int currentEditorialCount) {
            List<String> marketingIndexes = new ArrayList<>();

            // parse marketing position
            int position;
            for (String insertion : marketing) {
                // Entries without a colon are skipped silently. A "last:..." entry reaches
                // parseInt and is logged as a failure, because this getter has no last case.
                String[] positions = insertion.split(":");
                try {
                    if (positions.length > 1) {
                        position = Integer.parseInt(positions[0]);
                        if (position == currentEditorialCount) {
                            marketingIndexes.add(positions[1]);
                        }
                    }
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Parse marketing position failed : " + e.getMessage());
                }
            }

            return marketingIndexes;
        }

        /**
         * Normalises admob entries to a slot string. "7" stays "7", "1-4" gives the part after the
         * dash "4", and "last-3" gives "last". Parts after the second one are ignored. Entries
         * that split into zero parts add nothing.
         */
        public List<String> getAdmobIndex() {
            List<String> adIndexes = new ArrayList<>();

            // parse admob position
            String[] positions;
            for (String insertion : admob) {
                positions = insertion.split("-");
                if (positions.length == 1) {
                    if (positions[0].equalsIgnoreCase("last")) {
                        adIndexes.add(positions[0]);
                    } else
                        adIndexes.add(insertion);
                } else if (positions.length > 1) {
                    if (positions[0].equalsIgnoreCase("last")) {
                        adIndexes.add(positions[0]);
                    } else
                        adIndexes.add(positions[1]);
                }

            }
            return adIndexes;
        }

        /**
         * Applies the same dash rule as getAdmobIndex to the groupement list instead of the admob
         * list.
         */
        public List<String> getAdmobGroupementIndex() {
            List<String> adIndexes = new ArrayList<>();

            // parse admob position
            String[] positions;
            for (String insertion : groupement) {
                positions = insertion.split("-");
                if (positions.length == 1) {
                    if (positions[0].equalsIgnoreCase("last")) {
                        adIndexes.add(positions[0]);
                    } else
                        adIndexes.add(insertion);
                } else if (positions.length > 1) {
                    if (positions[0].equalsIgnoreCase("last")) {
                        adIndexes.add(positions[0]);
                    } else
                        adIndexes.add(positions[1]);
                }
            }

            return adIndexes;
        }

        /**
         * Each entry is expected as count:value. "last:value" is kept only when
         * currentEditorialCount equals totalEditorialCount, and a numeric count only when it
         * equals currentEditorialCount. For example, "2:5" and "last:1" with current 3 and total 3
         * give "1".
         */
        public List<String> getAdmobIndexHome(int currentEditorialCount, int totalEditorialCount) {
            List<String> adIndexes = new ArrayList<>();

            // parse admob position
            int position;
            for (String insertion : admob) {
                String[] positions = insertion.split(":");
                if (positions.length > 1) {
                    if (positions[0].equalsIgnoreCase("last")) {
                        if (currentEditorialCount == totalEditorialCount) {
                            adIndexes.add(positions[1]);
                        }
                    } else {
                        try {
                            position = Integer.parseInt(positions[0]);
                            if (position == currentEditorialCount) {
                                adIndexes.add(positions[1]);
                            }
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Parse ad position failed : " + e.getMessage());
                        }
                    }
                }
            }

            return adIndexes;
        }
    }

    public static class Partner {
        public String name;
        public String url;
        public String img_big_landscape;
        public String img_small_landscape;
        public String img_portrait;
    }

    /**
     * Built by Gson from the push inscription JSON. The getters only read rubrics and never change
     * it.
     */
    public static class PushInscription {
        public Integer delay_hours;
        public String title;
        public String batch_tag;
        public String appetence;
        public boolean active;
        public List<RubricPushInscription> rubrics;

        public PushInscription() {
            rubrics = new ArrayList<>();
        }

        /**
         * Returns a map from slot string to rubric for rubrics whose slug equals queryRubric. The
         * slot comes from the device and orientation variant's position, using the same dash rule
         * as getAdmobIndex. If two matching rubrics give the same slot, the later one in the list
         * replaces the earlier one in the HashMap.
         */
        public Map<String, RubricPushInscription> getPushInscriptionIndex(Context context, String queryRubric) {
            Map<String, RubricPushInscription> pushInscriptionIndexes = new HashMap<>();

            PositionPushInscription positionPushInscription;
            String[] positions;

            for (RubricPushInscription rubricPushInscription : rubrics) {
                // slug.equals is called on each rubric, so every rubric in the list needs a
                // non-null slug.
                if (rubricPushInscription.slug.equals(queryRubric)) {
                    if (Constant.IS_TABLET) {
                        if (Utils.isScreenLandscape(context))
                            positionPushInscription = rubricPushInscription.tablet_landscape;
                        else
                            positionPushInscription = rubricPushInscription.tablet_portrait;
                    } else {
                        positionPushInscription = rubricPushInscription.mobile;
                    }

                    // A rubric with no entry for the current device variant is skipped.
                    if (positionPushInscription != null) {
                        positions = positionPushInscription.position.split("-");
                        if (positions.length == 1) {
                            if (positions[0].equalsIgnoreCase("last")) {
                                pushInscriptionIndexes.put(positions[0], rubricPushInscription);
                            } else
                                pushInscriptionIndexes.put(positionPushInscription.position, rubricPushInscription);

                        } else if (positions.length > 1) {
                            if (positions[0].equalsIgnoreCase("last")) {
                                pushInscriptionIndexes.put(positions[0], rubricPushInscription);
                            } else
                                pushInscriptionIndexes.put(positions[1], rubricPushInscription);
                        }
                    }
                }
            }

            return pushInscriptionIndexes;
        }

        /**
         * Works like getPushInscriptionIndex but reads position_sectioned as count:value,
         * following the same rules as getAdmobIndexHome. For example, "last:2" with current 4 and
         * total 4 maps "2" to the rubric.
         */
        public Map<String, RubricPushInscription> getPushInscriptionIndexHome(Context context, String queryRubric,
                                                                              int currentEditorialCount, int totalEditorialCount) {
            Map<String, RubricPushInscription> pushInscriptionIndexes = new HashMap<>();

            PositionPushInscription positionPushInscription;
            String[] positions;
            int position;

            for (RubricPushInscription rubricPushInscription : rubrics) {
                if (rubricPushInscription.slug.equals(queryRubric)) {

                    if (Constant.IS_TABLET) {
                        if (Utils.isScreenLandscape(context))
                            positionPushInscription = rubricPushInscription.tablet_landscape;
                        else
                            positionPushInscription = rubricPushInscription.tablet_portrait;
                    } else {
                        positionPushInscription = rubricPushInscription.mobile;
                    }

                    if (positionPushInscription != null) {
                        positions = positionPushInscription.position_sectioned.split(":");
                        if (positions.length > 1) {
                            if (positions[0].equalsIgnoreCase("last")) {
                                if (currentEditorialCount == totalEditorialCount) {
                                    pushInscriptionIndexes.put(positions[1], rubricPushInscription);
                                }
                            } else
                                try {
                                    position = Integer.parseInt(positions[0]);
                                    if (position == currentEditorialCount) {
                                        pushInscriptionIndexes.put(positions[1], rubricPushInscription);
                                    }
                                } catch (NumberFormatException e) {
                                    Log.e(TAG, "Parse push inscription position failed : " + e.getMessage());
                                }
                        }
                    }
                }
            }

            return pushInscriptionIndexes;
        }
    }

    /**
     * Each device variant is optional, and a null variant excludes the rubric on that device.
     */
    public static class RubricPushInscription {
        public String slug;
        public PositionPushInscription mobile;
        public PositionPushInscription tablet_portrait;
        public PositionPushInscription tablet_landscape;
    }

    public static class PositionPushInscription {
        public String position;
        public String position_sectioned;
    }

    /**
     * Entries are built by Gson from the shortcuts JSON.
     */
    public static class Shortut {
        public String title;
        public String deep_link;
        public String subtitle;
        public String icon_android;

        /**
         * Seeds every field with a non-null string, which Gson keeps for keys absent from the
         * JSON.
         */
        public Shortut() {
            title = "";
            deep_link = "";
            subtitle = "";
            icon_android = "";
        }
    }
}
