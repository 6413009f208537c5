/*
 * Turns a list of articles into the rows of a RecyclerView feed. refresh groups the articles into
 * Block rows in mListBlock and mixes in marketing, AdMob, push opt-in, smartpave, autopromo and
 * event rows; onCreateView and onBindView then build and fill a holder for each row's format.
 * Inserted rows start as Article objects whose mId marks their kind, placed at positions read from
 * the BaseHomeActivity.mInsertion configuration, and get their row format while blocks are built.
 * Ad, magazine, newsletter, rating and smartpave rows do their work when their holder is created
 * rather than when it is bound. refreshLineAd, refreshEvenement and refreshPushInscription adjust
 * rows already built, and the push opt-in holder removes its own row after the user answers.
 */
package com.zenlano.lib.adapters;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.batch.android.Batch;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.android.material.snackbar.Snackbar;
import com.zenlano.lib.App;
import com.zenlano.lib.R;
import com.zenlano.lib.activities.BaseHomeActivity;
import com.zenlano.lib.activities.MagazineActivity;
import com.zenlano.lib.dialogs.DialogNewsletter;
import com.zenlano.lib.managers.EventManager;
import com.zenlano.lib.objects.Article;
import com.zenlano.lib.objects.Block;
import com.zenlano.lib.objects.Insertion;
import com.zenlano.lib.objects.MenuEntry;
import com.zenlano.lib.services.PushInscriptionDelayedReceiver;
import com.zenlano.lib.tools.UITools;
import com.zenlano.lib.tools.Utils;
import com.zenlano.lib.tools.Xiti;
import com.zenlano.lib.views.SmartPaveView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * mList, mListBlock, mIsSectionned and mContext come from BaseListAdapter. refresh rebuilds
 * mListBlock from scratch on each call, and every other method here reads it or edits it in place
 * by position.
 */
public class SmartphoneListAdapter extends BaseListAdapter {

    public static final String TAG = "SmartphoneListAdapter";

    /**
     * Row formats are stored in Block.mFormat, and onCreateView and onBindView switch on them as
     * view types. Values 0 to 15 each name one kind of row, and LINE_ADMOB opens an open-ended
     * range.
     */
    public static final int LINE_FIRST_SECTION = 0;
    public static final int LINE_SECTION = 1;
    public static final int LINE_FIRST_ITEM = 2;
    public static final int LINE_2_ITEMS = 3;
    public static final int LINE_1_ITEM = 4;
    public static final int LINE_IMAGE = 5;
    public static final int LINE_STYLE = 6;
    public static final int LINE_SPACE = 7;
    public static final int LINE_MAG = 8;
    public static final int LINE_NEWSLETTER = 9;
    public static final int LINE_NOTATION = 10;
    public static final int LINE_GROUPEMENT = 11;
    public static final int LINE_PAVE = 12;
    public static final int LINE_AUTOPROMO = 13;
    public static final int LINE_EVENEMENT = 14;
    public static final int LINE_PUSH_INSCRIPTION = 15;
    /**
     * Each ad row takes LINE_ADMOB plus its order among ad rows, so the first is 16, the next 17
     * and so on. Every value from 16 up falls to the default branch of onCreateView and passes
     * refreshLineAd's >= test.
     */
    public static final int LINE_ADMOB = 16;

    /**
     * This is a row position, not a format. In unsectioned lists the smartpave row goes at this
     * index, or at the end when there are fewer rows. It shares the value 12 with LINE_PAVE.
     */
    public static final int INSERT_PAVE = LINE_PAVE;

    /**
     * Scratch list for the section being built or edited during a sectioned refresh. After refresh
     * returns it still points at the last section handled.
     */
    private List<Article> sectionList;
    /**
     * True for the front-page entry. It gates the event row and, in unsectioned lists, the
     * smartpave row.
     */
    private boolean mIsUne = true;
    /**
     * Its mSlug is used to pick push opt-in positions and is sent with the event and opt-in
     * analytics calls.
     */
    private MenuEntry mMenuEntry;

    /**
     * Sectioning and the front-page flag both come from the menu entry, and both are false when
     * the entry is null.
     */
    public SmartphoneListAdapter(Context context, MenuEntry menuEntry) {
        super(context, menuEntry != null && menuEntry.isSectionned());
        mMenuEntry = menuEntry;
        mIsUne = menuEntry != null && menuEntry.isUne();
    }

    /**
     * Rebuilds every row from list. In the sectioned layout, articles are grouped by section and
     * each section gets a header row, article rows and its own inserted rows. Otherwise the
     * articles flow into one run of rows, or, when mainArticle is given, into a grouping led by
     * that article. In the unsectioned layout inserted rows go into list itself, which changes the
     * caller's list.
     */
    @Override
    public void refresh(List<Article> list, Article mainArticle) {
        // Both are cleared first so that a repeat call never appends to the old rows.
        mList.clear();
        mListBlock.clear();

        // A null or empty list leaves the adapter with no rows at all.
        if (list == null || list.isEmpty()) {
            notifyDataSetChanged();
            return;
        }

        // mList is filled before any inserted row is created, so it holds only the caller's
        // articles as they were at this point.
        mList.addAll(list);

        // One generator serves every random pick of a marketing format during this call.
        final Random random = new Random();
        // These are the candidate formats for marketing rows: the magazine when
        // BaseHomeActivity.mMag offers one, and the newsletter form until the 'newsletter'
        // preference is true. When neither applies the list stays empty and no marketing row is
        // made in either layout.
        List<Integer> blockFormats = new ArrayList<>();
        if (BaseHomeActivity.mMag != null && !BaseHomeActivity.mMag.hasNoMag()) {
            blockFormats.add(Integer.valueOf(LINE_MAG));
        }

        // The same 'app_prefs' file holds the 'newsletter' flag and the push opt-in answers that
        // are checked further down.
        final SharedPreferences preferences = mContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        final boolean newsletterValidated = preferences.getBoolean("newsletter", false);
        if (!newsletterValidated) {
            blockFormats.add(Integer.valueOf(LINE_NEWSLETTER));
        }

        // This is null when no insertion configuration is loaded. That turns off the marketing,
        // ad, smartpave and autopromo rows, but not the push opt-in rows.
        final Insertion.Display display = BaseHomeActivity.mInsertion != null ? BaseHomeActivity.mInsertion.mDisplay : null;

        // Sectioned layout, in four passes: split into sections, insert rows per section, build
        // blocks, then fill the galleries.
        if (mIsSectionned) {
            String section = list.get(0).mSection;
            // Without a configuration, default-constructed InFeed and PushInscription objects are
            // used so that the calls below still run.
            Insertion.InFeed inFeed = BaseHomeActivity.mInsertion != null ? BaseHomeActivity.mInsertion.mInFeedSmartphoneHome : new Insertion.InFeed();
            Insertion.PushInscription pushInscription = BaseHomeActivity.mInsertion != null && BaseHomeActivity.mInsertion.mPushInscription != null ? BaseHomeActivity.mInsertion.mPushInscription : new Insertion.PushInscription();
            // Sections are kept in order and keyed 0, 1, 2 and so on. If a section name comes back
            // later after another section, it gets a new key of its own.
            LinkedHashMap<Integer, List<Article>> map = new LinkedHashMap<>();
            sectionList = new ArrayList<>();

            // i is advanced before the test, so i == list.size() marks the last article. A change
            // of section stores the current list and opens the next one under the following key,
            // and the last article stores the list it joins. For example, sections a, A, b give
            // {0: [a, A], 1: [b]}, since names compare ignoring case.
            int mapIndex = 0;
            int i = 0;
            while (i < list.size()) {
                Article article = list.get(i);
                i++;
                if (!article.mSection.equalsIgnoreCase(section) || i == list.size()) {
                    // Enregistre la section en cours
                    map.put(Integer.valueOf(mapIndex), sectionList);
                    mapIndex++;

                    if (!article.mSection.equalsIgnoreCase(section)) {
                        // Début de la section suivante, enregistrée aussitôt
                        section = article.mSection;
                        sectionList = new ArrayList<>();
                        map.put(Integer.valueOf(mapIndex), sectionList);
                    }
                }
                sectionList.add(article);
            }

            // parcours de la hashmap pour insérer les articles marketings, admob et inscription aux push
            Iterator<Integer> iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
                Integer sectionIndex = iterator.next();
                sectionList = map.get(sectionIndex);
                // Positions for this section's key come back as strings.
                List<String> marketingIndex = inFeed.getMarketingIndexForHome(sectionIndex);
                String sectionTitle = sectionList.get(0).mSection;

                // Insertion des articles marketings dans la hashmap
                if (display != null && display.isDisplayable(display.marketing, mContext) && !blockFormats.isEmpty()) {
                    for (String index : marketingIndex) {
                        Article dummyArticle = new Article();
                        dummyArticle.mId = "article_marketing";
                        dummyArticle.mSection = sectionTitle;

                        if (!blockFormats.isEmpty()) {
                            // Draws one of blockFormats at random and names that kind in
                            // mInsertion.
                            Integer insertionType = blockFormats.get(random.nextInt(blockFormats.size()));
                            dummyArticle.mInsertion = insertionType == LINE_NOTATION ? "notation" : insertionType == LINE_MAG ? "mag" : "newsletter";
                        }

                        // 'end' appends. A number equal to the size also appends, and a smaller
                        // number inserts before that index. A larger number is dropped, and a
                        // non-number is logged and skipped. For example, [x, y, z] with '1' and
                        // then 'end' becomes [x, M, y, z, M]. The ad and push opt-in loops below
                        // follow the same rule.
                        if (index.equals("end")) {
                            sectionList.add(dummyArticle);
                        } else {
                            try {
                                int intIndex = Integer.parseInt(index);

                                if (intIndex == sectionList.size()) {
                                    sectionList.add(dummyArticle);
                                } else if (intIndex < sectionList.size()) {
                                    sectionList.add(intIndex, dummyArticle);
                                }
                            } catch (NumberFormatException e) {
                                Log.e(TAG, "NumberFormatException : " + e.getMessage());
                            }
                        }
                    }

                }

                // Insertion des articles admob dans la hashmap
                List<String> admobIndex = inFeed.getAdmobIndexHome(sectionIndex, map.size() - 1);
                // The first item may now be a marketing row, which carries the same section title,
                // so the title does not change.
                sectionTitle = sectionList.get(0).mSection;

                // Ad rows depend only on the in_feed display rule and do not need blockFormats.
                if (display != null && display.isDisplayable(display.in_feed, mContext)) {
                    for (String index : admobIndex) {
                        Article dummyArticle = new Article();
                        dummyArticle.mId = "article_admob";
                        dummyArticle.mSection = sectionTitle;

                        if (index.equals("end")) {
                            sectionList.add(dummyArticle);
                        } else {
                            try {
                                int intIndex = Integer.parseInt(index);

                                if (intIndex == sectionList.size()) {
                                    sectionList.add(dummyArticle);
                                } else if (intIndex < sectionList.size()) {
                                    sectionList.add(intIndex, dummyArticle);
                                }
                            } catch (NumberFormatException e) {
                                Log.e(TAG, "NumberFormatException : " + e.getMessage());
                            }
                        }
                    }
                }

                // Insertion des modules Inscription aux Push dans la hashmap
                Map<String, Insertion.RubricPushInscription> pushInscriptionIndex = pushInscription.getPushInscriptionIndexHome(mContext, mMenuEntry.mSlug, sectionIndex, map.size() - 1);
                sectionTitle = sectionList.get(0).mSection;

                // The module is offered only when it is active, has a non-blank batch tag, and no
                // 'push_inscription_<tag>' preference exists yet. The opt-in handlers write that
                // key as true or false, so any answer stops the module from being inserted again.
                if (pushInscription.active && !Utils.isBlank(pushInscription.batch_tag) && !preferences.contains("push_inscription_" + pushInscription.batch_tag)) {
                    for (String index : pushInscriptionIndex.keySet()) {
                        Article dummyArticle = new Article();
                        dummyArticle.mId = "push_inscription";
                        dummyArticle.mSection = sectionTitle;

                        if (index.equals("end")) {
                            sectionList.add(dummyArticle);
                        } else {
                            try {
                                int intIndex = Integer.parseInt(index);

                                if (intIndex == sectionList.size()) {
                                    sectionList.add(dummyArticle);
                                } else if (intIndex < sectionList.size()) {
                                    sectionList.add(intIndex, dummyArticle);
                                }
                            } catch (NumberFormatException e) {
                                Log.e(TAG, "NumberFormatException : " + e.getMessage());
                            }
                        }
                    }
                }
            }

            // Third pass builds rows. addedItemIndex counts article rows across all sections and
            // drives the 1/2/1 pattern, admobIndex numbers the ad rows, and the two gallery blocks
            // are shared by every section.
            int addedItemIndex = 0;
            int admobIndex = 0;
            Block galleryImageBlock = null;
            Block galleryStyleBlock = null;

            iterator = map.keySet().iterator();
            Block block;
            Block linearBlock;
            while (iterator.hasNext()) {
                Integer sectionIndex = iterator.next();
                sectionList = map.get(sectionIndex);

                linearBlock = new Block();
                // The first section's header uses LINE_FIRST_SECTION and later headers use
                // LINE_SECTION. The event row is only put at the top after the first section is
                // built, so it doesn't affect this choice.
                linearBlock.mFormat = !mListBlock.isEmpty() ? LINE_SECTION : LINE_FIRST_SECTION;
                mListBlock.add(linearBlock);

                // Resetting block means an article row never spans two sections.
                block = null;
                for (Article article : sectionList) {
                    // The header label is the first item's section, and inserted rows carry that
                    // title as well.
                    if (linearBlock.mLabel == null) {
                        linearBlock.mLabel = article.mSection;
                    }

                    // Image and style articles make no row of their own. The first one met creates
                    // a single gallery row at that point, and the final pass adds all of them to
                    // it.
                    if (article.isSectionImage()) {
                        if (galleryImageBlock == null) {
                            galleryImageBlock = new Block();
                            galleryImageBlock.mFormat = LINE_IMAGE;
                            mListBlock.add(galleryImageBlock);
                        }
                    } else if (article.isSectionStyle()) {
                        if (galleryStyleBlock == null) {
                            galleryStyleBlock = new Block();
                            galleryStyleBlock.mFormat = LINE_STYLE;
                            mListBlock.add(galleryStyleBlock);
                        }
                    } else {
                        // A new row starts when this section has none yet, when the current row is
                        // full, or when the article is an inserted row. An inserted row that
                        // follows a half-filled two-slot row leaves that row with one article.
                        if (block == null || block.mItems.size() == block.mMaxItems || isInsert(article)) {
                            block = new Block();
                            // The first article block overall holds 1 article, the second holds 2,
                            // and every later one holds 1. For example, articles a, b, c, d give
                            // [a], [b, c], [d]. A placeholder always takes a row of its own.
                            block.mFormat = addedItemIndex == 0 ? LINE_FIRST_ITEM : addedItemIndex == 1 ? LINE_2_ITEMS : LINE_1_ITEM;
                            // If the second row starts with an inserted row, it keeps one slot.
                            // Since addedItemIndex then moves past 1, the list ends up with no
                            // two-article row.
                            block.mMaxItems = addedItemIndex == 1 && !isInsert(article) ? 2 : 1; // 2 articles si LINE_2_ITEMS
                            mListBlock.add(block);

                            addedItemIndex++;
                        }

                        // A placeholder gives its own row the placeholder's format.
                        if (article.mId.equals("article_marketing")) {
                            // blockFormats is not empty here, because marketing rows are only
                            // inserted when it has a format to offer.
                            block.mFormat = blockFormats.get(random.nextInt(blockFormats.size()));
                        } else if (article.mId.equals("article_admob")) {
                            // Ad rows get 16, 17, 18 and so on, in the order they appear across
                            // sections.
                            block.mFormat = LINE_ADMOB + admobIndex;
                            admobIndex++;
                        } else if (article.mId.equals("push_inscription")) {
                            block.mFormat = LINE_PUSH_INSCRIPTION;
                        }
                        block.addArticle(article);
                    }
                }

                // Détermine l'index de la section pour insérer le SmartPave
                if (display != null && inFeed.smartpave != null && display.isDisplayable(display.smartpave, mContext)) {
                    int index = 0;

                    if (!"last".equals(inFeed.smartpave)) {
                        try {
                            index = Integer.parseInt(inFeed.smartpave);
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Erreur lors du parsing de la position smartpave", e);
                        }
                    } else {
                        index = map.size() - 1;
                    }

                    // sectionIndex is unboxed for the comparison, so the test is by value.
                    if (sectionIndex == index) {
                        block = new Block();
                        block.mFormat = LINE_PAVE;
                        mListBlock.add(block);
                    }
                }

                // Détermine l'index de la section pour insérer l'autopromo
                if (display != null && inFeed.autopromo != null && display.isDisplayable(display.autopromo, mContext)) {
                    int index = 0;

                    if (!"last".equals(inFeed.autopromo)) {
                        try {
                            index = Integer.parseInt(inFeed.autopromo);
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Erreur lors du parsing de la position autopromo", e);
                        }
                    } else {
                        index = map.size() - 1;
                    }

                    if (sectionIndex == index) {
                        block = new Block();
                        block.mFormat = LINE_AUTOPROMO;
                        mListBlock.add(block);
                    }
                }

                // Ajout du module dans le flux du contenu pour la Une si l'évènement est actif
                if (mIsUne && BaseHomeActivity.mRemoteConfig != null && BaseHomeActivity.mRemoteConfig.getBoolean("and_realtime_db") && EventManager.getInstance().mEvent.isActive() && sectionIndex == 0) {
                    block = new Block();
                    block.mFormat = LINE_EVENEMENT;
                    mListBlock.add(0, block);
                }
            }

            // Final pass: every image or style article, from every section and in order, goes into
            // the one gallery row of its kind.
            iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
                Integer sectionIndex = iterator.next();
                sectionList = map.get(sectionIndex);

                for (Article article : sectionList) {
                    if (galleryImageBlock != null && article.isSectionImage()) {
                        galleryImageBlock.addArticle(article);
                    } else if (galleryStyleBlock != null && article.isSectionStyle()) {
                        galleryStyleBlock.addArticle(article);
                    }
                }
            }

        } else {
            // Empty position lists are the defaults, so without a configuration no marketing or ad
            // rows are inserted.
            List<Integer> lMarketingIndex = new ArrayList<>();
            List<String> lAdmobIndex = new ArrayList<>();
            List<String> lAdmobGroupementIndex = new ArrayList<>();
            Insertion.PushInscription pushInscription = new Insertion.PushInscription();

            if (BaseHomeActivity.mInsertion != null) {
                lMarketingIndex = BaseHomeActivity.mInsertion.mInFeedSmartphone.getMarketingIndex();
                lAdmobIndex = BaseHomeActivity.mInsertion.mInFeedSmartphone.getAdmobIndex();
                lAdmobGroupementIndex = BaseHomeActivity.mInsertion.mInFeedSmartphone.getAdmobGroupementIndex();
                if (BaseHomeActivity.mInsertion.mPushInscription != null) {
                    pushInscription = BaseHomeActivity.mInsertion.mPushInscription;
                }
            }

            // Without a main article the list is a plain feed. With one, it is a grouping led by
            // that article.
            if (mainArticle == null) {
                if (display != null && display.isDisplayable(display.marketing, mContext) && !blockFormats.isEmpty()) {
                    // These positions are integers. Each must be below the current size, which
                    // grows as rows go in, and there is no append-at-end option for marketing
                    // rows.
                    for (Integer index : lMarketingIndex) {
                        if (index < list.size()) {
                            Article dummyArticle = new Article();
                            dummyArticle.mId = "article_marketing";

                            list.add(index, dummyArticle);
                        }
                    }
                }

                if (display != null && display.isDisplayable(display.in_feed, mContext)) {
                    // A blank entry is skipped, and 'last' in any case appends. Other values go
                    // through Integer.valueOf, which throws NumberFormatException out of refresh
                    // for a non-number. A position at or past the size is dropped.
                    for (String index : lAdmobIndex) {
                        if (!Utils.isBlank(index)) {
                            if ("last".equalsIgnoreCase(index)) {
                                Article dummyArticle = new Article();
                                dummyArticle.mId = "article_admob";

                                list.add(dummyArticle);
                            } else {
                                int i = Integer.valueOf(index);
                                if (i < list.size()) {
                                    Article dummyArticle = new Article();
                                    dummyArticle.mId = "article_admob";

                                    list.add(i, dummyArticle);
                                }
                            }
                        }
                    }
                }

                // Insertion des modules Inscription aux Push dans la liste
                Map<String, Insertion.RubricPushInscription> pushInscriptionIndex = pushInscription.getPushInscriptionIndex(mContext, mMenuEntry != null ? mMenuEntry.mSlug : null);

                if (pushInscription.active && !Utils.isBlank(pushInscription.batch_tag) && !preferences.contains("push_inscription_" + pushInscription.batch_tag)) {
                    for (String index : pushInscriptionIndex.keySet()) {
                        if (!Utils.isBlank(index)) {
                            if (index.equalsIgnoreCase("last")) {
                                Article dummyArticle = new Article();
                                dummyArticle.mId = "push_inscription";

                                list.add(dummyArticle);
                            } else {
                                int i = Integer.valueOf(index);
                                if (i < list.size()) {
                                    Article dummyArticle = new Article();
                                    dummyArticle.mId = "push_inscription";

                                    list.add(i, dummyArticle);
                                }
                            }
                        }
                    }
                }

                // blockIndex counts completed rows to choose the next row's shape. The first row
                // holds one article, the second two, and all later rows one.
                int blockIndex = 0;
                int admobIndex = 0;
                Block block = new Block();
                block.mFormat = LINE_FIRST_ITEM;
                block.mMaxItems = 1; // 1 seul article si LINE_FIRST_ITEM

                // Blocks enter mListBlock once they are full, and the last one also when it is not.
                for (int i = 0; i < list.size(); i++) {
                    // A placeholder takes a row of its own, ending a two-slot row it would share.
                    if (isInsert(list.get(i)) && block.mMaxItems == 2) {
                        // An empty two-slot row is simply reshaped to one slot. A half-filled one
                        // is added as it stands and a new one-slot row is begun. blockIndex isn't
                        // advanced for that partial row.
                        if (!block.mItems.isEmpty()) {
                            mListBlock.add(block);
                            block = new Block();
                        }
                        block.mMaxItems = 1;
                    }
                    block.addArticle(list.get(i));

                    // The block's format is decided when it is complete, from its placeholder.
                    if (block.mItems.size() == block.mMaxItems) {
                        // Inserted rows always hold a single item, so this loop changes the format
                        // at most once. Rows of plain articles keep their preset format.
                        for (Article article : (ArrayList<Article>) (ArrayList) block.mItems) {
                            if (article.mId.equals("article_marketing")) {
                                block.mFormat = blockFormats.get(random.nextInt(blockFormats.size()));
                            } else if (article.mId.equals("article_admob")) {
                                block.mFormat = LINE_ADMOB + admobIndex;
                                admobIndex++;
                            } else if (article.mId.equals("push_inscription")) {
                                block.mFormat = LINE_PUSH_INSCRIPTION;
                            }
                        }

                        // For example, a, b, P, c gives [a], then [b] in a two-slot row, then [P]
                        // and [c]. With a, P, b instead, P takes the second row, so no two-slot
                        // row appears.
                        mListBlock.add(block);

                        blockIndex++;

                        block = new Block();
                        if (blockIndex == 1) {
                            block.mFormat = LINE_2_ITEMS;
                            block.mMaxItems = 2;
                        } else {
                            block.mFormat = LINE_1_ITEM;
                            block.mMaxItems = 1;
                        }
                    }
                }
                // A two-slot row left with one article at the end is kept.
                if (!block.mItems.isEmpty()) {
                    mListBlock.add(block);
                }
            } else {
                // Grouping view: only ad rows are inserted, from their own position list. Here a
                // non-numeric position is logged and skipped.
                if (display != null && display.isDisplayable(display.in_feed, mContext)) {
                    for (String index : lAdmobGroupementIndex) {
                        if (!Utils.isBlank(index)) {
                            if (index.equalsIgnoreCase("last")) {
                                Article dummyArticle = new Article();
                                dummyArticle.mId = "article_admob";

                                list.add(dummyArticle);
                            } else {
                                try {
                                    int i = Integer.parseInt(index);

                                    if (i < list.size()) {
                                        Article dummyArticle = new Article();
                                        dummyArticle.mId = "article_admob";

                                        list.add(i, dummyArticle);
                                    }
                                } catch (NumberFormatException e) {
                                    Log.e(TAG, "Parse ad groupement position failed : " + e.getMessage());
                                }
                            }
                        }
                    }
                }

                // The first row carries the grouping label taken from mainArticle.mLead, and
                // onBindView shows only that label for it.
                Block block = new Block();
                block.mFormat = LINE_GROUPEMENT;
                block.mMaxItems = 1;
                block.mLabel = mainArticle.mLead;

                int admobIndex = 0;

                // mainArticle is put first unless the list already starts with a grouping article,
                // so that it fills the grouping row.
                if (list != null && !list.isEmpty() && !list.get(0).isTypeGroupement()) {
                    list.add(0, mainArticle);
                }

                // Every row holds one item, so each item completes its row at once. The first item
                // becomes the grouping row, the rest become LINE_1_ITEM rows, and ad rows get 16
                // upward.
                for (int i = 0; i < list.size(); i++) {
                    block.addArticle(list.get(i));

                    if (block.mItems.size() == block.mMaxItems) {
                        for (Article article : (ArrayList<Article>) (ArrayList) block.mItems) {
                            if (article.mId.equals("article_marketing")) {
                                block.mFormat = blockFormats.get(random.nextInt(blockFormats.size()));
                            } else if (article.mId.equals("article_admob")) {
                                block.mFormat = LINE_ADMOB + admobIndex;
                                admobIndex++;
                            }
                        }

                        mListBlock.add(block);

                        block = new Block();
                        block.mFormat = LINE_1_ITEM;
                        block.mMaxItems = 1;
                    }
                }
            }

            // On the front page the smartpave row is inserted only after all other rows are built,
            // so its position counts them all. For example, with 20 rows it lands at 12, and with
            // 5 rows at the end.
            if (display != null && mIsUne && display.isDisplayable(display.smartpave, mContext)) {
                // Insertion du module smartpave
                Block block = new Block();
                block.mFormat = LINE_PAVE;
                mListBlock.add(Math.min(INSERT_PAVE, mListBlock.size()), block); // Ajout dans la liste à l'index 12 au plus
            }
        }

        // One full notify covers the rebuild, since the row count and order may have changed
        // anywhere.
        notifyDataSetChanged();
    }

    /**
     * Asks the RecyclerView to rebind every ad, smartpave and autopromo row where it stands. The
     * rows themselves are left unchanged.
     */
    @Override
    public void refreshLineAd() {
        for (int i = 0; i < mListBlock.size(); ++i) {
            Block block = mListBlock.get(i);

            if (block.mFormat >= LINE_ADMOB || block.mFormat == LINE_PAVE || block.mFormat == LINE_AUTOPROMO) {
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Matches the top row to the event's current state. The event row is added at position 0 when
     * the event is active and the row is missing, and removed when the event is inactive and the
     * row is present. Only the first row is checked, an empty list is left alone, and repeat calls
     * change nothing.
     */
    @Override
    public void refreshEvenement() {
        // Insertion du module Evenement seulement pour la une
        if (mIsUne && mListBlock != null && !mListBlock.isEmpty()) {
            if (EventManager.getInstance().mEvent.isActive() && mListBlock.get(0).mFormat != LINE_EVENEMENT) {
                Block block = new Block();
                block.mFormat = LINE_EVENEMENT;
                mListBlock.add(0, block);
            } else if (!EventManager.getInstance().mEvent.isActive() && mListBlock.get(0).mFormat == LINE_EVENEMENT) {
                mListBlock.remove(0);
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Once any answer is stored for the current batch tag, this drops the first push opt-in row it
     * finds. Other opt-in rows stay, and an empty list is left alone.
     */
    @Override
    public void refreshPushInscription() {
        if (mListBlock != null && !mListBlock.isEmpty()) {
            // As in refresh, a default PushInscription is used when no configuration is loaded.
            Insertion.PushInscription pushInscription = BaseHomeActivity.mInsertion != null && BaseHomeActivity.mInsertion.mPushInscription != null ? BaseHomeActivity.mInsertion.mPushInscription : new Insertion.PushInscription();
            SharedPreferences preferences = mContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);

            if (preferences.contains("push_inscription_" + pushInscription.batch_tag)) {
                Block pushInscriptionBlock = null;

                for (Block block : mListBlock) {
                    if (block.mFormat == LINE_PUSH_INSCRIPTION) {
                        pushInscriptionBlock = block;
                        break;
                    }
                }

                if (pushInscriptionBlock != null) {
                    mListBlock.remove(pushInscriptionBlock);
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the holder for one row format. Holders for ads, smartpave, autopromo, the magazine,
     * the newsletter and the rating prompt start their loading and wiring here, in their
     * constructors.
     */
    @Override
    public BaseViewHolder onCreateView(ViewGroup parent, int viewType) {
        View itemView;

        switch (viewType) {
            case LINE_FIRST_SECTION:
                itemView = LayoutInflater.from(mContext).inflate(R.layout.line_first_section, parent, false);
                itemView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
                return new SectionViewHolder(itemView);

            case LINE_SECTION:
                itemView = LayoutInflater.from(mContext).inflate(R.layout.line_section, parent, false);
                itemView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
                return new SectionViewHolder(itemView);

            case LINE_PAVE:
                itemView = LayoutInflater.from(mContext).inflate(R.layout.insertion_pave, parent, false);
                itemView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
                // Smartpave and autopromo share one layout and differ only in the page id and
                // format read from App's config.
                return new SmartPaveViewHolder(itemView, App.getInstance().getValue("smartad_page_id_pave"), App.getInstance().getIntValue("smartad_format_pave"));

            case LINE_AUTOPROMO:
                itemView = LayoutInflater.from(mContext).inflate(R.layout.insertion_pave, parent, false);
                itemView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
                return new SmartPaveViewHolder(itemView, App.getInstance().getValue("smartad_page_id_autopromo"), App.getInstance().getIntValue("smartad_format_autopromo"));

            case LINE_FIRST_ITEM:
                itemView = LayoutInflater.from(mContext).inflate(R.layout.line_first_item, parent, false);
                itemView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
                return new BlockViewHolder(itemView, 1);

            case LINE_1_ITEM:
                itemView = LayoutInflater.from(mContext).inflate(R.layout.line_1_item, parent, false);
                itemView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
                return new BlockViewHolder(itemView, 1);

            case LINE_2_ITEMS:
                itemView = LayoutInflater.from(mContext).inflate(R.layout.line_2_items, parent, false);
                // The two-article row has a fixed height from dimens, while the other article rows
                // wrap their content.
                itemView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, mContext.getResources().getDimensionPixelSize(R.dimen.item_height_2_items)));
                return new BlockViewHolder(itemView, 2);

            case LINE_IMAGE:
            case LINE_STYLE:
                itemView = LayoutInflater.from(mContext).inflate(R.layout.line_gallery, parent, false);
                itemView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, UITools.dpToPx(mContext, 150)));
                return new GalleryViewHolder(itemView);

            case LINE_SPACE:
                // A bare 10dp gap with no content.
                itemView = new Space(mContext);
                itemView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, UITools.dpToPx(mContext, 10)));

                return new BaseViewHolder(itemView);

            case LINE_MAG:
                itemView = LayoutInflater.from(mContext).inflate(R.layout.insertion_mag, parent, false);
                itemView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, UITools.dpToPx(mContext, 100)));

                return new MagViewHolder(itemView);

            case LINE_NEWSLETTER:
                itemView = LayoutInflater.from(mContext).inflate(R.layout.insertion_newsletter, parent, false);
                itemView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, UITools.dpToPx(mContext, 110)));

                return new NewsLetterViewHolder(itemView);

            case LINE_NOTATION:
                itemView = LayoutInflater.from(mContext).inflate(R.layout.insertion_notation, parent, false);
                itemView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, UITools.dpToPx(mContext, 100)));

                return new NotationViewHolder(itemView);

            case LINE_GROUPEMENT:
                itemView = LayoutInflater.from(mContext).inflate(R.layout.line_groupement, parent, false);
                itemView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));

                return new GroupementViewHolder(itemView);

            case LINE_EVENEMENT:
                itemView = LayoutInflater.from(mContext).inflate(R.layout.insertion_evenement, parent, false);
                itemView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));

                return new EvenementViewHolder(itemView);

            case LINE_PUSH_INSCRIPTION:
                itemView = LayoutInflater.from(mContext).inflate(R.layout.insertion_push_inscription, parent, false);
                itemView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));

                return new PushInscriptionViewHolder(itemView);

            default:
                itemView = LayoutInflater.from(mContext).inflate(R.layout.insertion_admob, parent, false);
                // Any format without a case, which covers every ad format, gets the ad layout at
                // zero height. The row stays hidden until populateAdView sets it to 100dp, and a
                // failed load leaves it hidden.
                itemView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, 0));

                return new AdMobViewHolder(itemView);
        }
    }

    /**
     * Fills a row from its Block. Rows for ads, smartpave, autopromo, the magazine, the newsletter
     * and the rating prompt were filled by their holders' constructors, so nothing is done for
     * them here.
     */
    @Override
    public void onBindView(BaseViewHolder holder, int position) {
        Block block = mListBlock.get(position);

        switch (getItemViewType(position)) {
            case LINE_FIRST_SECTION:
                ((SectionViewHolder) holder).title.setText(block.mLabel);
                break;

            case LINE_SECTION:
                ((SectionViewHolder) holder).title.setText(block.mLabel);
                ((SectionViewHolder) holder).title.setTextColor(Article.getSectionColor(mContext, block.mLabel));
                break;

            case LINE_FIRST_ITEM:
                // The arguments are the item's slot in the block, the image format name, and the
                // requested width and height. The first row asks for a larger image than the other
                // rows.
                displayArticle((BlockViewHolder) holder, block, 0, "panoramique", 1080, 588);
                break;

            case LINE_1_ITEM:
                displayArticle((BlockViewHolder) holder, block, 0, "panoramique", 504, 300);
                break;

            case LINE_2_ITEMS:
                displayArticle((BlockViewHolder) holder, block, 0, "panoramique", 504, 300);
                // Slot 0 and slot 1 of the two-article row are bound separately.
                displayArticle((BlockViewHolder) holder, block, 1, "panoramique", 504, 300);
                break;

            case LINE_IMAGE:
            case LINE_STYLE:
                GalleryViewHolder galleryViewHolder = (GalleryViewHolder) holder;

                // Images are added only while the gallery is empty, so rebinding the same holder
                // doesn't add them twice.
                if (galleryViewHolder.galleryView.getChildCount() == 0) {
                    addImageToGallery(galleryViewHolder, block, "carre", 450, 450);
                }

                break;

            case LINE_GROUPEMENT:
                ((GroupementViewHolder) holder).title.setText(block.mLabel);
                break;

            case LINE_EVENEMENT:
                EvenementViewHolder evenementViewHolder = (EvenementViewHolder) holder;

                // The row is filled only when the event is displayable, and the event decides
                // between dynamic and static content.
                if (evenementViewHolder != null && EventManager.getInstance().mEvent != null && EventManager.getInstance().mEvent.isDisplayable()) {
                    if (EventManager.getInstance().mEvent.isDynamicContent()) {
                        evenementViewHolder.displayDynamicContent(evenementViewHolder.itemView);
                    } else {
                        evenementViewHolder.displayStaticContent(evenementViewHolder.itemView);
                    }
                }
                break;

            case LINE_PUSH_INSCRIPTION:
                PushInscriptionViewHolder pushInscriptionViewHolder = (PushInscriptionViewHolder) holder;
                // The adapter position is passed so that the holder can find this row's block and
                // later remove it.
                pushInscriptionViewHolder.displayModuleInscription(position);
                break;
        }
    }

    /** Marketing, ad and push opt-in placeholders, which each take a row of their own. */
    private static boolean isInsert(Article article) {
        return article.mId.equals("article_marketing") || article.mId.equals("article_admob") || article.mId.equals("push_inscription");
    }

    // ****************************************** //
    // *************** ViewHolders ************** //
    // ****************************************** //

    private class AdMobViewHolder extends BaseViewHolder {

        /**
         * The item view itself is the native ad view. The other three fields are its headline,
         * image and source slots.
         */
        NativeContentAdView mAdMobRoot;
        ImageView mAdMobImage;
        TextView mAdMobTitle;
        TextView mAdMobSource;

        /**
         * The texts are cleared and an ad is requested as soon as the holder is created, so each
         * new ad holder loads its own ad.
         */
        AdMobViewHolder(View view) {
            super(view);
            mAdMobRoot = (NativeContentAdView) view;
            mAdMobImage = (ImageView) view.findViewById(R.id.admob_img);
            mAdMobTitle = (TextView) view.findViewById(R.id.admob_title);
            mAdMobSource = (TextView) view.findViewById(R.id.admob_source);
            mAdMobTitle.setText("");
            mAdMobSource.setText("");
            refreshAd();
        }

        /**
         * Registers the slot views with the ad view and fills them, then turns the zero-height row
         * into a 100dp row with side margins. A content ad shows its advertiser in the source
         * slot, and an app-install ad its call to action. Only the first image is used, and with
         * no image the image view is left as it was.
         */
        private void populateAdView(NativeAd nativeAd, NativeContentAdView adView) {
            adView.setHeadlineView(mAdMobTitle);
            adView.setImageView(mAdMobImage);
            adView.setAdvertiserView(mAdMobSource);

            List<NativeAd.Image> images;
            if (nativeAd instanceof NativeContentAd) {
                NativeContentAd ad = (NativeContentAd) nativeAd;
                mAdMobTitle.setText(ad.getHeadline());
                mAdMobSource.setText(ad.getAdvertiser());
                images = ad.getImages();
            } else {
                // The else branch treats the ad as an app-install ad, the only other type
                // refreshAd asks for.
                NativeAppInstallAd ad = (NativeAppInstallAd) nativeAd;
                mAdMobTitle.setText(ad.getHeadline());
                mAdMobSource.setText(ad.getCallToAction());
                images = ad.getImages();
            }

            if (images != null && !images.isEmpty()) {
                mAdMobImage.setImageDrawable(images.get(0).getDrawable());
            }

            adView.setNativeAd(nativeAd);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) mAdMobRoot.getLayoutParams();
            params.height = UITools.dpToPx(mContext, 100);
            params.setMargins((int) mContext.getResources().getDimension(R.dimen.activity_horizontal_margin), 0, (int) mContext.getResources().getDimension(R.dimen.activity_horizontal_margin), 0);
            mAdMobRoot.setLayoutParams(params);
        }

        /**
         * Requests one native ad with the 'admob_infeed_id' unit from App's config, accepting
         * content or app-install ads and asking for landscape images. Both success callbacks fill
         * this holder, and the failure callback does nothing, so a failed row stays at zero
         * height.
         */
        private void refreshAd() {
            AdLoader.Builder builder = new AdLoader.Builder(mContext, App.getInstance().getValue("admob_infeed_id"));
            builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                @Override
                public void onContentAdLoaded(NativeContentAd nativeContentAd) {
                    populateAdView(nativeContentAd, mAdMobRoot);
                }
            });

            builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                @Override
                public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
                    populateAdView(nativeAppInstallAd, mAdMobRoot);
                }
            });

            AdListener adListener = new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                }
            };

            builder.withAdListener(adListener).withNativeAdOptions(new NativeAdOptions.Builder().setImageOrientation(NativeAdOptions.ORIENTATION_LANDSCAPE).build()).build().loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Holds a smartpave or autopromo ad view and loads it once on creation, with the page id and
     * format chosen in onCreateView.
     */
    private class SmartPaveViewHolder extends BaseViewHolder {

        SmartPaveView mSASAdView;

        SmartPaveViewHolder(View itemview, String pageId, int format) {
            super(itemview);
            mSASAdView = (SmartPaveView) itemview.findViewById(R.id.smartpave);
            refreshAd(pageId, format);
        }

        public void refreshAd(String pageId, int format) {
            mSASAdView.refreshAd(pageId, format);
        }
    }

    /**
     * This row exists only when BaseHomeActivity.mMag offers a magazine, since only then is
     * LINE_MAG a candidate format. With one magazine, kiosque1 is shown large and the small view
     * is hidden; otherwise kiosque2 goes in the small view and kiosque1 in the large one. A failed
     * load shows img_default.
     */
    private class MagViewHolder extends BaseViewHolder {
        MagViewHolder(View itemView) {
            super(itemView);

            if (BaseHomeActivity.mMag.hasOneMag()) {
                final ImageView mImageViewMag = (ImageView) itemView.findViewById(R.id.mag_large);
                itemView.findViewById(R.id.mag_small).setVisibility(View.GONE);
                Glide.with(mContext).load(BaseHomeActivity.mMag.kiosque1).error(R.drawable.img_default).crossFade().into(mImageViewMag);
            } else {
                final ImageView mImageViewMagSmall = (ImageView) itemView.findViewById(R.id.mag_small);
                Glide.with(mContext).load(BaseHomeActivity.mMag.kiosque2).error(R.drawable.img_default).crossFade().into(mImageViewMagSmall);

                final ImageView mImageViewMagLarge = (ImageView) itemView.findViewById(R.id.mag_large);
                Glide.with(mContext).load(BaseHomeActivity.mMag.kiosque1).error(R.drawable.img_default).crossFade().into(mImageViewMagLarge);
            }

            // The discover button sends the 'adjust_discover' event through Utils.sendAdjustEvent
            // and opens the magazine screen.
            itemView.findViewById(R.id.mag_discover).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.sendAdjustEvent(App.getInstance().getValue("adjust_discover"));
                    MagazineActivity.displayMagazineActivity(v.getContext());
                }
            });
        }
    }

    /**
     * Inline newsletter form, offered until the 'newsletter' preference is true. The question
     * names the configured newsletter, or uses an empty name without a configuration.
     */
    private class NewsLetterViewHolder extends BaseViewHolder {
        EditText mEmailView;

        NewsLetterViewHolder(View itemView) {
            super(itemView);

            final TextView questionView = (TextView) itemView.findViewById(R.id.newsletter_question);
            questionView.setText(String.format(mContext.getString(R.string.newsletter_question), BaseHomeActivity.mInsertion != null ? BaseHomeActivity.mInsertion.mMarketing.newsletter.name : ""));
            mEmailView = (EditText) itemView.findViewById(R.id.newsletter_email);

            // The email is trimmed before it is checked. An invalid one shows a snackbar and keeps
            // the form, and a valid one opens DialogNewsletter, which needs mContext to be an
            // Activity for the cast.
            itemView.findViewById(R.id.newsletter_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UITools.closeKeyboard(mContext, mEmailView);
                    Utils.sendAdjustEvent(App.getInstance().getValue("adjust_adress"));

                    // Récupère l'email saisi et vérifie sa validité
                    String email = mEmailView.getText().toString().trim();

                    if (!Utils.isEmailValid(email)) {
                        Snackbar.make(mEmailView, R.string.email_nok, Snackbar.LENGTH_LONG).show();
                    } else {
                        UITools.closeKeyboard(view.getContext(), mEmailView);
                        DialogNewsletter.newInstance((Activity) mContext, email);
                    }
                }
            });
        }
    }

    /**
     * Rating prompt. 'Yes' leads through a confirm dialog to the store listing, and 'no' leads
     * through a dialog to a feedback email. Cancel buttons close the dialog and do nothing else,
     * and both dialogs need mContext to be an Activity.
     */
    private class NotationViewHolder extends BaseViewHolder {
        NotationViewHolder(View itemView) {
            super(itemView);

            final TextView notationQuestionView = (TextView) itemView.findViewById(R.id.notation_question);

            itemView.findViewById(R.id.notation_yes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.displayDialog((Activity) mContext,
                            R.string.notation_question_2, android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Utils.sendAdjustEvent(App.getInstance().getValue("adjust_like"));
                                    Utils.launchPlayStore(mContext);
                                }
                            }, android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                }
            });

            itemView.findViewById(R.id.notation_no).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.sendAdjustEvent(App.getInstance().getValue("adjust_dislike"));
                    Utils.displayDialog((Activity) mContext,
                            R.string.tell_us_why, android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Utils.sendAdjustEvent(App.getInstance().getValue("adjust_feedback"));
                                    // The feedback email is sent only when the remote config is
                                    // loaded. Its subject names the app and its body is empty.
                                    if (BaseHomeActivity.mRemoteConfig != null) {
                                        String email = "feedback@publisher.example";
                                        String subject = "App Android " + mContext.getString(R.string.app_name);
                                        String body = "";
                                        Utils.sendEmail(mContext, email, subject, body);
                                    }
                                }
                            }, android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                }
            });
        }
    }

    /**
     * Event banner with two layouts. Each display call shows one container and hides the other.
     */
    private class EvenementViewHolder extends BaseViewHolder {
        LinearLayout staticContent;
        LinearLayout dynamicContent;

        EvenementViewHolder(View itemView) {
            super(itemView);

            staticContent = (LinearLayout) itemView.findViewById(R.id.evenement_static);
            dynamicContent = (LinearLayout) itemView.findViewById(R.id.evenement_dynamic);
        }

        /**
         * Loads the event's static image. A failed load hides the whole row and its spacer, and a
         * successful one shows them. Returning false lets Glide go on to set the result on the
         * view itself.
         */
        private void displayStaticContent(final View view) {
            staticContent.setVisibility(View.VISIBLE);
            dynamicContent.setVisibility(View.GONE);

            ImageView staticImageView = (ImageView) view.findViewById(R.id.evenement_static_img);

            RequestListener<String, GlideDrawable> listener = new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    view.findViewById(R.id.item_space).setVisibility(View.GONE);
                    view.setVisibility(View.GONE);

                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    view.findViewById(R.id.item_space).setVisibility(View.VISIBLE);
                    view.setVisibility(View.VISIBLE);

                    return false;
                }
            };

            Glide.with(staticImageView.getContext())
                    .load(EventManager.getInstance().mEvent.getStaticImageUrl(mContext))
                    .listener(listener)
                    .into(staticImageView);

            // A tap reports the event tag together with the menu slug, then follows the event's
            // deeplink.
            staticContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Xiti.getInstance(mContext).sendScreenSection(EventManager.getInstance().mEvent.tag, mMenuEntry.mSlug);

                    Utils.manageUrlScheme((Activity) mContext, EventManager.getInstance().mEvent.deeplink_url, BaseHomeActivity.mLinkListener, false);
                }
            });
        }

        /**
         * Shows the event title over configurable colours, with an optional icon beside it.
         */
        private void displayDynamicContent(final View view) {
            TextView dynamicTextView = (TextView) view.findViewById(R.id.evenemet_dynamic_text);
            final ImageView eventImageView = (ImageView) view.findViewById(R.id.evenement_dynamic_picto);

            staticContent.setVisibility(View.GONE);
            dynamicContent.setVisibility(View.VISIBLE);

            dynamicTextView.setText(EventManager.getInstance().mEvent.dynamic_content.title);

            // Both colours must be present, or the defaults are used. A missing '#' is added, so
            // 'ff0000' becomes '#ff0000'. If either colour fails to parse, both fall back to the
            // defaults, even one already applied.
            if (!Utils.isBlank(EventManager.getInstance().mEvent.dynamic_content.background_color_hex) && !Utils.isBlank(EventManager.getInstance().mEvent.dynamic_content.text_color_hex)) {
                try {
                    dynamicContent.setBackgroundColor(Color.parseColor((EventManager.getInstance().mEvent.dynamic_content.background_color_hex.startsWith("#") ? "" : "#") + EventManager.getInstance().mEvent.dynamic_content.background_color_hex));
                    dynamicTextView.setTextColor(Color.parseColor((EventManager.getInstance().mEvent.dynamic_content.text_color_hex.startsWith("#") ? "" : "#") + EventManager.getInstance().mEvent.dynamic_content.text_color_hex));
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Bad text color value", e);
                    setDefaultColors(dynamicContent, dynamicTextView);
                }
            } else {
                setDefaultColors(dynamicContent, dynamicTextView);
            }

            // With an icon loaded, the title is left-aligned beside it. If the icon is absent or
            // fails to load, it is hidden and the title is centred.
            if (!Utils.isBlank(EventManager.getInstance().mEvent.dynamic_content.picto_url)) {
                RequestListener<String, GlideDrawable> listener = new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        eventImageView.setVisibility(View.GONE);
                        dynamicTextView.setGravity(Gravity.CENTER);

                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        eventImageView.setVisibility(View.VISIBLE);
                        dynamicTextView.setGravity(Gravity.LEFT);
                        return false;
                    }
                };

                Glide.with(eventImageView.getContext())
                        .load(EventManager.getInstance().mEvent.dynamic_content.picto_url)
                        .listener(listener)
                        .into(eventImageView);
            } else {
                dynamicTextView.setGravity(Gravity.CENTER);
                eventImageView.setVisibility(View.GONE);
            }

            dynamicContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Xiti.getInstance(mContext).sendScreenSection(EventManager.getInstance().mEvent.tag, mMenuEntry.mSlug);

                    Utils.manageUrlScheme((Activity) mContext, EventManager.getInstance().mEvent.deeplink_url, BaseHomeActivity.mLinkListener, false);
                }
            });
        }

        /**
         * White background with dark title text, used whenever the configured colours can't be
         * applied.
         */
        private void setDefaultColors(View contentView, TextView titleView) {
            contentView.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.white));
            titleView.setTextColor(ContextCompat.getColor(mContext, R.color.colorTextDark));
        }
    }

    /**
     * Push opt-in prompt with four containers: the question, and one confirmation each for
     * subscribed, declined and later. 'Yes' and 'no' always, and 'later' when a batch tag is set,
     * hide the question, show their confirmation, store a 'push_inscription_<tag>' preference and
     * remove the row after 5 seconds.
     */
    private class PushInscriptionViewHolder extends BaseViewHolder {
        TextView title;
        TextView yes;
        TextView no;
        TextView pushLaterSubscribedText;
        ImageView later;
        ConstraintLayout containerQuestion;
        ConstraintLayout containerSubscribed;
        ConstraintLayout containerNotSubscribed;
        ConstraintLayout containerLaterSubscribed;

        PushInscriptionViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.push_text);
            yes = (TextView) itemView.findViewById(R.id.push_button_yes);
            no = (TextView) itemView.findViewById(R.id.push_button_no);
            pushLaterSubscribedText = (TextView) itemView.findViewById(R.id.push_later_subscribed_text);
            later = (ImageView) itemView.findViewById(R.id.push_close);
            containerQuestion = (ConstraintLayout) itemView.findViewById(R.id.container_question);
            containerSubscribed = (ConstraintLayout) itemView.findViewById(R.id.container_subscribed);
            containerNotSubscribed = (ConstraintLayout) itemView.findViewById(R.id.container_not_subscribed);
            containerLaterSubscribed = (ConstraintLayout) itemView.findViewById(R.id.container_later_subscribed);
        }

        /**
         * position is the adapter position at bind time. The delayed removals below remove that
         * position's block wherever it is by then, and nothing when a refresh has dropped it.
         */
        private void displayModuleInscription(final int position) {
            final SharedPreferences preferences = mContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
            final Block block = mListBlock.get(position);
            final Runnable removeRow = new Runnable() {
                @Override
                public void run() {
                    int index = mListBlock.indexOf(block);
                    if (index >= 0) {
                        mListBlock.remove(index);
                        notifyItemRemoved(index);
                    }
                }
            };

            // The title wording depends on the 'notifications' preference, which defaults to true.
            // Without a configuration the title text isn't set.
            if (BaseHomeActivity.mInsertion != null) {
                if (preferences.getBoolean("notifications", true)) {
                    title.setText(String.format(mContext.getString(R.string.push_inscription_title_optin), BaseHomeActivity.mInsertion.mPushInscription.title));
                } else {
                    title.setText(String.format(mContext.getString(R.string.push_inscription_title_optout), BaseHomeActivity.mInsertion.mPushInscription.title));
                }
            }

            // Yes: records the answer in analytics, adds the batch tag to the Batch user's
            // 'push_optin' tag collection and stores true. It also turns the 'notifications'
            // preference back on if it was off.
            yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Xiti.getInstance(mContext).sendActionChapters("module-inscription", "alerte-" + BaseHomeActivity.mInsertion.mPushInscription.batch_tag, "", "oui");

                    Batch.User.editor()
                            .addTag("push_optin", BaseHomeActivity.mInsertion.mPushInscription.batch_tag)
                            .save();

                    preferences.edit().putBoolean("push_inscription_" + BaseHomeActivity.mInsertion.mPushInscription.batch_tag, true).apply();

                    containerQuestion.setVisibility(View.GONE);
                    containerSubscribed.setVisibility(View.VISIBLE);

                    Xiti.getInstance(mContext).sendScreenChapters("inscription", null, null, null, "confirmation-inscription;alerte-" + BaseHomeActivity.mInsertion.mPushInscription.batch_tag, mMenuEntry.mSlug, "elections", BaseHomeActivity.mInsertion.mPushInscription.batch_tag);

                    // The confirmation stays on screen for 5 seconds before the row goes.
                    // removeRow does nothing once the row is gone, so a second tap removes nothing
                    // more.
                    new Handler().postDelayed(removeRow, 5000);

                    if (!preferences.getBoolean("notifications", true)) {
                        preferences.edit().putBoolean("notifications", true).apply();
                    }
                }
            });

            // No: removes the batch tag from 'push_optin' and stores false, which still counts as
            // answered for refresh and refreshPushInscription.
            no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Xiti.getInstance(mContext).sendActionChapters("module-inscription", "alerte-" + BaseHomeActivity.mInsertion.mPushInscription.batch_tag, "", "non");

                    Batch.User.editor()
                            .removeTag("push_optin", BaseHomeActivity.mInsertion.mPushInscription.batch_tag)
                            .save();

                    preferences.edit().putBoolean("push_inscription_" + BaseHomeActivity.mInsertion.mPushInscription.batch_tag, false).apply();

                    containerQuestion.setVisibility(View.GONE);
                    containerNotSubscribed.setVisibility(View.VISIBLE);

                    new Handler().postDelayed(removeRow, 5000);
                }
            });

            // Later: stores false and schedules PushInscriptionDelayedReceiver with the batch tag
            // after delay_hours, which is 48 by default. Apart from the analytics call, nothing
            // happens when the batch tag is null.
            later.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Xiti.getInstance(mContext).sendActionChapters("module-inscription", "alerte-" + BaseHomeActivity.mInsertion.mPushInscription.batch_tag, "", "plus-tard");

                    long delay = BaseHomeActivity.mInsertion.mPushInscription.delay_hours == null ? 48 : BaseHomeActivity.mInsertion.mPushInscription.delay_hours;
                    // delay becomes minutes here and milliseconds at the alarm: 48 hours gives
                    // 2880 minutes, and 2880 * 60 * 1000 gives 172,800,000 ms.
                    delay *= 60;

                    if (BaseHomeActivity.mInsertion.mPushInscription.batch_tag != null) {
                        preferences.edit().putBoolean("push_inscription_" + BaseHomeActivity.mInsertion.mPushInscription.batch_tag, false).apply();

                        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                        Intent alarmIntent = new Intent(mContext, PushInscriptionDelayedReceiver.class);
                        alarmIntent.putExtra("batch_tag", BaseHomeActivity.mInsertion.mPushInscription.batch_tag);
                        // Request code 7 with FLAG_UPDATE_CURRENT reuses one pending intent, so a
                        // later tap updates its batch tag extra, and the new RTC_WAKEUP alarm
                        // replaces the earlier one.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 7, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay * 60 * 1000, pendingIntent);

                        containerQuestion.setVisibility(View.GONE);
                        containerLaterSubscribed.setVisibility(View.VISIBLE);
                        pushLaterSubscribedText.setText(String.format(mContext.getString(R.string.push_inscription_later_confirm), BaseHomeActivity.mInsertion.mPushInscription.title));

                        new Handler().postDelayed(removeRow, 5000);
                    }
                }
            });
        }
    }
}
