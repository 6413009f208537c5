/*
 * Builds the tablet home and list pages. refresh turns a flat article list into rows (Block
 * objects) tagged with LINE_ codes, mixing in marketing, AdMob, push-subscription and partner
 * cells at positions read from the static BaseHomeActivity.mInsertion config. onCreateView and
 * onBindView then turn each row into views sized for the current orientation, and displayArticle
 * fills one card slot with an article or an insert view. State shared across calls includes
 * mListBlock and indexBlockALaUne from the base adapter, the ad holders keyed by their placeholder
 * Article, and the rotating partner index. refresh must run before binding; refreshEvenement and
 * refreshPushInscription later patch the existing rows in place.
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
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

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
import com.zenlano.lib.Constant;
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
import com.zenlano.lib.tools.ChromeCustomTabs;
import com.zenlano.lib.tools.UITools;
import com.zenlano.lib.tools.Utils;
import com.zenlano.lib.tools.Xiti;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Tablet adapter whose rows are Blocks rather than single articles: each Block holds the items for
 * one line, and its mFormat code picks the holder built in onCreateView and the binding in
 * onBindView.
 */
public class TabletListAdapter extends BaseListAdapter
{
	public final static String TAG = TabletListAdapter.class.getSimpleName();
	
	// Identifiant spécifique au format de la page tablette
	public final static int LINE_SECTION = 0;
	public final static int LINE_A_LA_UNE = 1;
	public final static int LINE_IMAGE = 2;
	public final static int LINE_STYLE = 3;
	public final static int LINE_ITEM = 4;
	/**
	 * Made in refresh from landscape LINE_ITEM rows of two items, or of one item padded with a
	 * partner cell; bound as two square cells in a fixed 142 dp row.
	 */
	public final static int LINE_2_ITEMS = 5;
	/**
	 * Leading row of the unsectioned list, holding the first nbArticleFirstLine items.
	 */
	public final static int LINE_FIRST = 6;
	/**
	 * Spacer row that refresh appends at the end of every non-empty page.
	 */
	public final static int LINE_SPACE = 7;
    public final static int LINE_GROUPEMENT = 8;
    /**
     * Event row, always inserted at index 0 of mListBlock by refresh and refreshEvenement, which
     * shift indexBlockALaUne when they add or remove it.
     */
    public final static int LINE_EVENEMENT = 9;
    
    /**
     * Marketing insert types. refresh picks one at random for each marketing cell and stores it in
     * Article.mInsertion as the string "mag", "newsletter" or "notation", which displayArticle
     * reads back.
     */
    public final static int INSERT_TYPE_MAG = 0;
    public final static int INSERT_TYPE_NEWSLETTER = 1;
    public final static int INSERT_TYPE_NOTATION = 2;
		
	/**
	 * Passed to displayArticle and on to the insert methods to choose between the landscape and
	 * portrait variant of each insert view.
	 */
	public final static int INSERT_ORIENTATION_PORTRAIT = 0;
	public final static int INSERT_ORIENTATION_LANDSCAPE = 1;
	
	/**
	 * Number of cells in the LINE_FIRST row of the unsectioned layout. refresh sets 4 in landscape
	 * and 1 in portrait, but only when an insertion config exists; otherwise it keeps its previous
	 * value, starting at 0, which leaves no first row.
	 */
	private int nbArticleFirstLine = 0;

    /**
     * One ad holder per placeholder "article_admob" Article created in refresh. displayArticle
     * looks the holder up by that Article, so an ad already loaded for a cell is drawn again when
     * the row is rebound instead of being requested again. Cleared on each refresh, so new
     * requests follow.
     */
    private HashMap<Article, AdMobViewHolder> mAdMobMap = new HashMap<>();
    private final Activity mActivity;
    /**
     * True only when a menu entry is given and marked as the front page; it gates the event row in
     * refresh and in refreshEvenement.
     */
    private boolean mIsUne = true;

    /**
     * Insert views rebuilt on each refresh, one per orientation. Each exists once, so the
     * displayInsert methods detach it from any earlier card before adding it to a new one.
     */
    private View mMagViewLandscape, mMagViewPortrait;
    private View mNewsletterViewLandscape, mNewsletterViewPortrait;
    private View mNotationViewLandscape, mNotationViewPortrait;
    /**
     * Push subscription view of the card bound most recently; replaced by a fresh inflation on
     * every displayInsertPushInscription and displayInsertPushInscriptionFinished call.
     */
    private View mPushInscriptionView;
    /**
     * Menu entry of the page; its mSlug is passed to the push position lookup and to the tracking
     * calls.
     */
    private MenuEntry mMenuEntry;
    /**
     * Index into BaseHomeActivity.mInsertion.mPartners of the next partner image to show; drawn in
     * refresh and moved on, wrapping to 0, each time a partner cell or partner fallback is
     * displayed.
     */
    private int mStartIndexPartner;

    /**
     * A null menu entry gives an unsectioned adapter that is not the front page. The activity is
     * also kept in mActivity, used for string lookups and for opening partner links.
     */
    public TabletListAdapter(Activity activity, MenuEntry menuEntry)
    {
        super(activity, menuEntry != null && menuEntry.isSectionned());

        mMenuEntry = menuEntry;
        mIsUne = menuEntry != null && menuEntry.isUne();

        this.mActivity = activity;
    }

    /**
     * Rebuilds mListBlock from scratch. Sectioned pages group consecutive articles by section,
     * each group with a header row; unsectioned pages lay articles in fixed-width rows, with a
     * LINE_FIRST row when no article is given. Both end with a spacer row and
     * notifyDataSetChanged. A null or empty list leaves no rows at all, not even the spacer.
     */
    @Override
	public void refresh(List<Article> listArticles, Article article)
	{
		// All three collections are cleared first so no block or ad holder from the previous
		// refresh survives; the insert views are rebuilt further down.
		mList.clear();
		mListBlock.clear();
        mAdMobMap.clear();
	
		if (listArticles != null && !listArticles.isEmpty())
		{
			// Si l'écran est paysage, on affiche 4 articles par bloc, sinon 2
			if (Utils.isScreenLandscape(mContext))
			    mNbArticlePerLine = 4;
			else
			    mNbArticlePerLine = 2;
			
			// Et on copie le tableau d'articles passé en paramètre 
            mList.addAll(listArticles);

            // One Random serves both the partner start index and every marketing pick of this
            // refresh.
            Random random = new Random();
            // Candidate marketing types: the magazine when a magazine is available, and the
            // newsletter until the "newsletter" preference is true. When the list ends up empty,
            // no marketing cell is added in either layout.
            List<Integer> listCodeInsertTypeMarketing = new ArrayList<>();
            if (BaseHomeActivity.mMag != null && !BaseHomeActivity.mMag.hasNoMag())
                listCodeInsertTypeMarketing.add(INSERT_TYPE_MAG);

            SharedPreferences prefs = mContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
            if (!prefs.getBoolean("newsletter", false))
                listCodeInsertTypeMarketing.add(INSERT_TYPE_NEWSLETTER);
            // The notation and newsletter views are always rebuilt; createMagView reads
            // BaseHomeActivity.mMag through addClickMagView, hence the null check before it.
            createNotationView();
            if (BaseHomeActivity.mMag != null)
                createMagView();
            createNewsletterView();
            // The random start spreads partner images across refreshes; it is 0 without an
            // insertion config or partner.
            this.mStartIndexPartner = BaseHomeActivity.mInsertion != null && !BaseHomeActivity.mInsertion.mPartners.isEmpty() ? random.nextInt(BaseHomeActivity.mInsertion.mPartners.size()) : 0;

            // A null display, which is the case without an insertion config, turns off marketing
            // and AdMob cells in both layouts.
            Insertion.Display display = BaseHomeActivity.mInsertion != null ? BaseHomeActivity.mInsertion.mDisplay : null;

            // On prépare la liste d'articles à afficher dans le cas d'une page sectionnée
            if (mIsSectionned)
            {
            	// Récupération de la 1ère section disponible
                String section = listArticles.get(0).mSection;

                // Récupération des indexations de marketing et admob par rubrique
                Insertion.InFeed inFeedByRubric = null;
                // Rubric position rules come from the orientation-specific home in-feed config;
                // without a config a new InFeed object is used so the calls below still have an
                // object to query.
                if (BaseHomeActivity.mInsertion != null)
                    inFeedByRubric = Utils.isScreenLandscape(mContext) ? BaseHomeActivity.mInsertion.mInFeedTabletHomeLandscape : BaseHomeActivity.mInsertion.mInFeedTabletHomePortrait;
                else
                    inFeedByRubric = new Insertion.InFeed();
                // Push inscription
                Insertion.PushInscription pushInscription = null;
                // Without a configured push inscription a new PushInscription object is used so
                // its fields can be read below; push cells are added only when it is active with a
                // non-blank batch tag.
                if (BaseHomeActivity.mInsertion != null && BaseHomeActivity.mInsertion.mPushInscription != null)
                    pushInscription = BaseHomeActivity.mInsertion.mPushInscription;
                else
                    pushInscription = new Insertion.PushInscription();

                // map <numero_rubrique, liste_articles_rubrique>
                Map<Integer, List<Article>> mapArticle = new LinkedHashMap<>();

                // Splits the articles into runs of consecutive equal sections, compared
                // case-insensitively and keyed 0, 1, 2 in order of appearance. Example: sections
                // A, A, B, A give run 0 = [A, A], run 1 = [B], run 2 = [A]; a section that comes
                // back opens a new run rather than joining its earlier one.
                int index = 0;
                List<Article> listRubricArticle = new ArrayList<>();
                for (int i = 0; i < listArticles.size(); ++i)
                {
                    Article currentArticle = listArticles.get(i);
                    // The test fires on a section change and on the last article. The current run
                    // is stored again under its key before the key advances, and the article is
                    // added afterwards to whichever run is current, so the last article always
                    // lands in a stored run.
                    if (!currentArticle.mSection.equalsIgnoreCase(section) || (i + 1) == listArticles.size())
                    {
                        mapArticle.put(index++, listRubricArticle);

                        // A new section opens a new run, stored at once, also on the last article.
                        if (!currentArticle.mSection.equalsIgnoreCase(section))
                            mapArticle.put(index, listRubricArticle = new ArrayList<>());
                        section = currentArticle.mSection;
                    }
                    listRubricArticle.add(currentArticle);
                }

                // Indexation des inserts et groupement par section
                for (int numRubric : mapArticle.keySet())
                {
                    List<Article> listArticleByRubric = mapArticle.get(numRubric);

                    // Marketing positions for this rubric are strings: "end" appends, a number
                    // inserts at that index, a number equal to the size appends, larger numbers
                    // are dropped and unparsable ones logged. Inserts are applied in order, each
                    // shifting the later ones. Example: 5 articles with ["2", "end"] put one
                    // insert at index 2 and a second at index 6.
                    List<String> listIndexMarketingToAdd = inFeedByRubric.getMarketingIndexForHome(numRubric);
                    // Insert cells take the section of the run's first item; an insert placed at
                    // index 0 becomes that first item and names the header row, so it must carry
                    // the run's section.
                    String marketingSection = listArticleByRubric.get(0).mSection;

                    // Marketing cells need a display allowing marketing and at least one candidate
                    // type.
                    if (display != null && display.isDisplayable(display.marketing, mContext) && !listCodeInsertTypeMarketing.isEmpty())
                    {
                        for (String position : listIndexMarketingToAdd)
                        {
                            Article mktArticle = new Article();
                            mktArticle.mId = "article_marketing";
                            mktArticle.mSection = marketingSection;

                            // Each cell draws its type independently among the candidates, so one
                            // rubric can show the same insert twice.
                            int code = listCodeInsertTypeMarketing.get(random.nextInt(listCodeInsertTypeMarketing.size()));
                            mktArticle.mInsertion = code == INSERT_TYPE_NOTATION ? "notation" : code == INSERT_TYPE_MAG ? "mag" : "newsletter";

                            if ("end".equals(position))
                                listArticleByRubric.add(mktArticle);
                            else
                            {
                                try
                                {
                                    int pos = Integer.parseInt(position);
                                    if (pos == listArticleByRubric.size())
                                        listArticleByRubric.add(mktArticle);
                                    else if (pos < listArticleByRubric.size())
                                        listArticleByRubric.add(pos, mktArticle);
                                }
                                catch (NumberFormatException e)
                                {
                                    Log.e(TAG, "NumberFormatException : " + e.getMessage());
                                }
                            }
                        }
                    }

                    // AdMob positions get this rubric's index and the last rubric index (run count
                    // minus one) and follow the same "end" and numeric rules as the marketing
                    // positions.
                    List<String> listIndexAdmobToAddHome = inFeedByRubric.getAdmobIndexHome(numRubric, mapArticle.size() - 1);
                    String articleAdmobSection = listArticleByRubric.get(0).mSection;
                    if (display != null && display.isDisplayable(display.in_feed, mContext))
                    {
                        for (String position : listIndexAdmobToAddHome)
                        {
                            Article admobArticle = new Article();
                            admobArticle.mId = "article_admob";
                            admobArticle.mSection = articleAdmobSection;

                            // The holder is registered under the placeholder Article itself;
                            // displayArticle finds the ad by that key when the cell is bound.
                            mAdMobMap.put(admobArticle, new AdMobViewHolder());

                            if ("end".equals(position))
                                listArticleByRubric.add(admobArticle);
                            else
                            {
                                try
                                {
                                    int pos = Integer.parseInt(position);
                                    if (pos == listArticleByRubric.size())
                                        listArticleByRubric.add(admobArticle);
                                    else if (pos < listArticleByRubric.size())
                                        listArticleByRubric.add(pos, admobArticle);
                                }
                                catch (NumberFormatException e)
                                {
                                    Log.e(TAG, "NumberFormatException : " + e.getMessage());
                                }
                            }
                        }
                    }

                    // Push positions are the keys of the map returned for this menu slug and
                    // rubric; the map values are not read here.
                    Map<String, Insertion.RubricPushInscription> listPushInscriptionIndexHome = pushInscription.getPushInscriptionIndexHome(mContext, mMenuEntry.mSlug, numRubric, mapArticle.size() - 1);
                    String artPushInscriptionSection = listArticleByRubric.get(0).mSection;
                    // Push cells are added only while the user has not answered: every answer in
                    // addClickPushInscriptionView writes the "push_inscription_" plus batch tag
                    // preference that this check looks for.
                    if (pushInscription.active && !Utils.isBlank(pushInscription.batch_tag) && !prefs.contains("push_inscription_" + pushInscription.batch_tag))
                    {
                        for (String position : listPushInscriptionIndexHome.keySet())
                        {
                            Article pushInscriptionArt = new Article();
                            pushInscriptionArt.mId = "push_inscription";
                            pushInscriptionArt.mSection = artPushInscriptionSection;

                            if ("end".equals(position))
                                listArticleByRubric.add(pushInscriptionArt);
                            else
                            {
                                try
                                {
                                    int pos = Integer.parseInt(position);
                                    if (pos == listArticleByRubric.size())
                                        listArticleByRubric.add(pushInscriptionArt);
                                    else if (pos < listArticleByRubric.size())
                                        listArticleByRubric.add(pos, pushInscriptionArt);
                                }
                                catch (NumberFormatException e)
                                {
                                    Log.e(TAG, "NumberFormatException : " + e.getMessage());
                                }
                            }
                        }
                    }
                }

                // Photo and style blocks are created at most once for the whole page, where the
                // first such article appears, and filled only after all rows are built.
                Block blockImage = null;
                Block blockZoom = null;
                // Création des blocs et ajout des articles
                Block block;
                for (int numRubric : mapArticle.keySet())
                {
                    List<Article> listArticleByRubric = mapArticle.get(numRubric);
                    // Each run opens with a LINE_SECTION header whose label is set from the
                    // section of the run's first item.
                    block = new Block();
                    block.mFormat = LINE_SECTION;
                    mListBlock.add(block);

                    Block blockGrid = null;
                    for (Article rubricArticle : listArticleByRubric)
                    {
                        // On fixe le nom de la rubrique
                        if (block.mLabel == null)
                            block.mLabel = rubricArticle.mSection;

                        // mListBlock holds only the first header while the first item of run 0 is
                        // placed, so that item always opens the A-la-une block, even a photo or
                        // style article. Later items of run 0 go to the else branch below, which
                        // keeps filling the same block until it holds mNbArticlePerLine items.
                        // Example, portrait: run 0 of A, B, C, D, E gives header, A-la-une [A, B],
                        // then rows [C, D] and [E].
                        if (mListBlock.size() == 1)
                        {
                            // On ajoute l'article au bloc A la une
                            if (blockGrid == null)
                            {
                                blockGrid = new Block();
                                blockGrid.mFormat = LINE_A_LA_UNE;
                                mListBlock.add(blockGrid);

                                // indexBlockALaUne lets ALaUneViewHolder find this block when
                                // sizing its slots; it is 1 here, just after the header.
                                indexBlockALaUne = mListBlock.indexOf(blockGrid);
                            }
                            blockGrid.addArticle(rubricArticle);
                        }
                        else if (rubricArticle.isSectionImage())
                        {
                            // On crée le bloc de la section photos
                            if (blockImage == null)
                            {
                                blockImage = new Block();
                                blockImage.mFormat = LINE_IMAGE;
                                mListBlock.add(blockImage);
                            }
                        }
                        else if (rubricArticle.isSectionStyle())
                        {
                            // On crée le bloc de la section styles
                            if (blockZoom == null)
                            {
                                blockZoom = new Block();
                                blockZoom.mFormat = LINE_STYLE;
                                mListBlock.add(blockZoom);
                            }
                        }
                        else
                        {
                            // Sinon, s'il n'y a pas encore de bloc, ou si le bloc est plein, on en crée un nouveau
                            if (blockGrid == null || blockGrid.mItems.size() == mNbArticlePerLine)
                            {
                                blockGrid = new Block();
                                blockGrid.mFormat = LINE_ITEM;
                                mListBlock.add(blockGrid);
                            }
                            blockGrid.addArticle(rubricArticle);
                        }
                    }

                    // Ajout de l'événement à chaque fois à la une.
                    if (mIsUne && BaseHomeActivity.mRemoteConfig != null && BaseHomeActivity.mRemoteConfig.getBoolean("and_realtime_db") && EventManager.getInstance().mEvent.isActive() && numRubric == 0)
                    {
                        Block event = new Block();
                        event.mFormat = LINE_EVENEMENT;
                        mListBlock.add(0, event);
                        indexBlockALaUne++;
                    }
                }

                // Cas des lignes incomplètes
                for (Block blockItem : mListBlock)
                {
                    if (Utils.isScreenLandscape(mContext) && blockItem.mFormat == LINE_ITEM)
                    {
                        if (blockItem.mItems.size() == 2)
                        {
                            // Cas 2 articles
                            blockItem.mFormat = LINE_2_ITEMS;
                        }
                        else if (blockItem.mItems.size() == 1)
                        {
                            // Cas 1 article
                            Article firstArticle = (Article) blockItem.mItems.get(0);

                            if (firstArticle.mId.equals("article_admob") || firstArticle.mId.equals("article_marketing") || firstArticle.mId.equals("article_partner") || firstArticle.mId.equals("push_inscription"))
                            {
                                // Si l'article admob ou marketing dans ce cas on le retire de la liste.
                                mListBlock.remove(blockItem);
                                // After a removal the loop stops; rows after the removed one keep
                                // the size and format from the build step.
                                notifyDataSetChanged();
                                break;
                            }
                            else
                            {
                                Article partnerArticle = new Article();
                                partnerArticle.mId = "article_partner";
                                blockItem.mItems.add(partnerArticle);
                                blockItem.mFormat = LINE_2_ITEMS;
                            }
                        }
                        else if (blockItem.mItems.size() == 3)
                        {
                            // Cas 3 articles
                            Article partnerArticle = new Article();
                            // The format stays LINE_ITEM, so the four-slot landscape layout now
                            // has every slot filled.
                            partnerArticle.mId = "article_partner";
                            blockItem.mItems.add(partnerArticle);
                        }

                    }
                    else if (!Utils.isScreenLandscape(mContext) && blockItem.mFormat == LINE_ITEM && blockItem.mItems.size() == 1)
                    {
                        // Cas 1 seul article sur la ligne
                        Article firstArticle = (Article) blockItem.mItems.get(0);

                        if (firstArticle.mId.equals("article_admob") || firstArticle.mId.equals("article_marketing") || firstArticle.mId.equals("article_partner") || firstArticle.mId.equals("push_inscription"))
                        {
                            // Si l'article admob ou marketing dans ce cas on le retire de la liste.
                            mListBlock.remove(blockItem);
                            notifyDataSetChanged();
                            break;
                        }
                        else
                        {
                            // The format stays LINE_ITEM; the two-slot portrait layout shows the
                            // article and the partner side by side.
                            Article partnerArticle = new Article();
                            partnerArticle.mId = "article_partner";
                            blockItem.mItems.add(partnerArticle);
                        }
                    }
                }

                // Ajout des articles des sections photos et styles
                for (Article sectionArticle : listArticles)
                {
                    // The original list is walked here, not the runs, so photo and style articles
                    // from every section land in the single image or style block, in list order.
                    if (blockImage != null && sectionArticle.isSectionImage())
                        blockImage.addArticle(sectionArticle);
                    else if (blockZoom != null && sectionArticle.isSectionStyle())
                        blockZoom.addArticle(sectionArticle);
                }
            }
            // On prépare la liste d'articles à afficher dans le cas d'une page non sectionnée
            else
            {
                List<Integer> listArticlePositionMarketing = new ArrayList<>();
                List<String> listArticlePositionAdmob = new ArrayList<>();
                List<String> listArticlePositionAdmobGroupement = new ArrayList<>();
                Insertion.PushInscription pushInscription = new Insertion.PushInscription();

                // Récupération de la liste d'indexation des inserts marketing
                if (BaseHomeActivity.mInsertion != null)
                {
                    // Landscape uses a four-cell first row and portrait a single first cell; the
                    // insertion positions come from the config for the same orientation.
                    if (Utils.isScreenLandscape(mContext))
                    {
                        this.nbArticleFirstLine = 4;
                        listArticlePositionMarketing = BaseHomeActivity.mInsertion.mInFeedTabletLandscape.getMarketingIndex();
                        listArticlePositionAdmob = BaseHomeActivity.mInsertion.mInFeedTabletLandscape.getAdmobIndex();
                        listArticlePositionAdmobGroupement = BaseHomeActivity.mInsertion.mInFeedTabletLandscape.getAdmobGroupementIndex();
                    }
                    else
                    {
                        this.nbArticleFirstLine = 1;
                        listArticlePositionMarketing = BaseHomeActivity.mInsertion.mInFeedTabletPortrait.getMarketingIndex();
                        listArticlePositionAdmob = BaseHomeActivity.mInsertion.mInFeedTabletPortrait.getAdmobIndex();
                        listArticlePositionAdmobGroupement = BaseHomeActivity.mInsertion.mInFeedTabletPortrait.getAdmobGroupementIndex();
                    }
                    if (BaseHomeActivity.mInsertion.mPushInscription != null)
                        pushInscription = BaseHomeActivity.mInsertion.mPushInscription;
                }

                // Without a given article the page is a plain list. Marketing, AdMob and push
                // cells are inserted into listArticles itself, the caller's list, after mList was
                // copied, so mList holds only the articles passed in while the blocks also hold
                // the inserts.
                if (article == null)
                {
                    // On ajoute les articles inserts
                    if (display != null && display.isDisplayable(display.marketing, mContext) && !listCodeInsertTypeMarketing.isEmpty())
                    {
                        // Marketing positions are integers applied in order, each shifting the
                        // later ones; a position equal to or beyond the current size is skipped.
                        // Example: 10 articles and [3, 8] give inserts at index 3 and then at
                        // index 8 of the 11-item list.
                        for (Integer position : listArticlePositionMarketing)
                        {
                            if (position < listArticles.size())
                            {
                                Article mktArticle = new Article();
                                mktArticle.mId = "article_marketing";
                                int code = listCodeInsertTypeMarketing.get(random.nextInt(listCodeInsertTypeMarketing.size()));
                                mktArticle.mInsertion = code == INSERT_TYPE_NOTATION ? "notation" : code == INSERT_TYPE_MAG ? "mag" : "newsletter";
                                listArticles.add(position, mktArticle);
                            }
                        }
                    }

                    // On ajoute les articles admob
                    if (display != null && display.isDisplayable(display.in_feed, mContext))
                    {
                        // AdMob positions: blank entries are skipped, "last" in any case appends,
                        // a number below the current size inserts there, larger numbers are
                        // dropped and unparsable ones logged.
                        for (String position : listArticlePositionAdmob)
                        {
                            if (Utils.isBlank(position))
                                continue;

                            if ("last".equalsIgnoreCase(position))
                            {
                                Article admobArticle = new Article();
                                admobArticle.mId = "article_admob";
                                listArticles.add(admobArticle);
                                mAdMobMap.put(admobArticle, new AdMobViewHolder());
                            }
                            else
                            {
                                try
                                {
                                    int pos = Integer.parseInt(position);
                                    if (pos < listArticles.size())
                                    {
                                        Article admobArticle = new Article();
                                        admobArticle.mId = "article_admob";
                                        listArticles.add(pos, admobArticle);
                                        mAdMobMap.put(admobArticle, new AdMobViewHolder());
                                    }
                                }
                                catch (NumberFormatException e)
                                {
                                    Log.e(TAG, "Parse ad groupement position failed : " + e.getMessage());
                                }
                            }
                        }
                    }

                    // Push positions are the keys of the map for this menu slug, with the same
                    // blank, "last" and index rules as the ads.
                    Map<String, Insertion.RubricPushInscription> listPushInscriptionIndex = pushInscription.getPushInscriptionIndex(mContext, mMenuEntry != null ? mMenuEntry.mSlug : null);
                    if (pushInscription.active && !Utils.isBlank(pushInscription.batch_tag) && !prefs.contains("push_inscription_" + pushInscription.batch_tag))
                    {
                        for (String position : listPushInscriptionIndex.keySet())
                        {
                            if (Utils.isBlank(position))
                                continue;

                            if ("last".equalsIgnoreCase(position))
                            {
                                Article pushArticle = new Article();
                                pushArticle.mId = "push_inscription";
                                listArticles.add(pushArticle);
                            }
                            else
                            {
                                // Unlike the ad positions, this parse has no catch, so a
                                // non-numeric key throws NumberFormatException out of refresh.
                                int pos = Integer.valueOf(position);
                                if (pos < listArticles.size())
                                {
                                    Article pushArticle = new Article();
                                    pushArticle.mId = "push_inscription";
                                    listArticles.add(pos, pushArticle);
                                }
                            }
                        }
                    }

                    // Example, landscape with 10 items: LINE_FIRST holds items 0 to 3, then rows
                    // [4..7] and [8, 9]. Short rows are not padded in this layout.
                    Block blockFirst = null;
                    Block blockGrid = null;

                    // Création des blocs et ajout des articles
                    for (int i = 0; i < listArticles.size(); ++i)
                    {
                        Article currentArticle = listArticles.get(i);
                        // On ajoute l'article au bloc de première ligne
                        if (i < nbArticleFirstLine)
                        {
                            // On crée le bloc de première ligne
                            if (blockFirst == null)
                            {
                                blockFirst = new Block();
                                blockFirst.mFormat = LINE_FIRST;
                                mListBlock.add(blockFirst);
                            }
                            blockFirst.addArticle(currentArticle);
                        }
                        // Sinon, s'il n'y a pas encore de bloc, ou si le bloc est plein, on en crée un nouveau
                        else
                        {
                            if (blockGrid == null || blockGrid.mItems.size() == mNbArticlePerLine)
                            {
                                blockGrid = new Block();
                                blockGrid.mFormat = LINE_ITEM;
                                mListBlock.add(blockGrid);
                            }
                            blockGrid.addArticle(currentArticle);
                        }
                    }
                }
                else
                {
                    // With a given article the page shows only the grouping AdMob positions, under
                    // the same rules as above, and has no first row.
                    if (display != null && display.isDisplayable(display.in_feed, mContext))
                    {
                        for (String position : listArticlePositionAdmobGroupement)
                        {
                            if (Utils.isBlank(position))
                                continue;

                            if ("last".equalsIgnoreCase(position))
                            {
                                Article admobArticle = new Article();
                                admobArticle.mId = "article_admob";
                                listArticles.add(admobArticle);
                                mAdMobMap.put(admobArticle, new AdMobViewHolder());
                            }
                            else
                            {
                                try
                                {
                                    int pos = Integer.parseInt(position);
                                    if (pos < listArticles.size())
                                    {
                                        Article admobArticle = new Article();
                                        admobArticle.mId = "article_admob";
                                        listArticles.add(pos, admobArticle);
                                        mAdMobMap.put(admobArticle, new AdMobViewHolder());
                                    }
                                }
                                catch (NumberFormatException e)
                                {
                                    Log.e(TAG, "Parse ad groupement position failed : " + e.getMessage());
                                }
                            }
                        }
                    }

                    // Création des blocs et ajout des articles
                    Block block = null;
                    // Every item, inserts included, goes into LINE_ITEM rows of mNbArticlePerLine,
                    // a new row starting when the current one is full.
                    for (int i = 0; i < listArticles.size(); ++i)
                    {
                        Article currentArticle = listArticles.get(i);
                        if (block == null || block.mItems.size() == mNbArticlePerLine)
                        {
                            block = new Block();
                            block.mFormat = LINE_ITEM;
                            mListBlock.add(block);
                        }

                        block.addArticle(currentArticle);
                    }
                }
            }

            // Ajout d'un espace blanc en fin de liste
            Block block = new Block();
            // A spacer row always closes a non-empty page, after any event or padding changes.
            block.mFormat = LINE_SPACE;
            mListBlock.add(block);
		
			notifyDataSetChanged();
		}
		else
		    notifyDataSetChanged();
	}

    /**
     * Adds or removes the top event row to match the event's current state without rebuilding the
     * page, keeping indexBlockALaUne on the A-la-une block. Does nothing off the front page or
     * before rows exist. Unlike refresh, it does not read the remote flag.
     */
    @Override
    public void refreshEvenement()
    {
        if (!mIsUne || mListBlock == null || mListBlock.isEmpty())
            return;

        if (EventManager.getInstance().mEvent.isActive() && mListBlock.get(0).mFormat != LINE_EVENEMENT)
        {
            Block event = new Block();
            event.mFormat = LINE_EVENEMENT;
            mListBlock.add(0, event);
            indexBlockALaUne++;
        }
        else if (!EventManager.getInstance().mEvent.isActive() && mListBlock.get(0).mFormat == LINE_EVENEMENT)
        {
            mListBlock.remove(0);
            indexBlockALaUne--;
        }

        notifyDataSetChanged();
    }

    @Override
    public void refreshLineAd()
    {
        // Do nothing
    }

    /**
     * Once the user has answered, swaps the push cell for a "push_inscription_finished" cell in
     * place, so displayArticle shows the answer instead of the question. The search keeps the last
     * push cell found; the replacement is inserted at its index before the old item is removed, so
     * the other items keep their positions.
     */
    @Override
    public void refreshPushInscription()
    {
        if (mListBlock == null || mListBlock.isEmpty())
            return;

        Insertion.PushInscription pushInscription = null;
        if (BaseHomeActivity.mInsertion != null && BaseHomeActivity.mInsertion.mPushInscription != null)
            pushInscription = BaseHomeActivity.mInsertion.mPushInscription;
        else
            pushInscription = new Insertion.PushInscription();

        SharedPreferences prefs = mContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        // Without the "push_inscription_" plus tag preference the question is still pending and
        // the rows stay as they are.
        if (!prefs.contains("push_inscription_" + pushInscription.batch_tag))
            return;

        // On recupère l'item push_inscription à remplacer
        Object oldPushInscriptionItem = null;
        for (Block block : mListBlock)
        {
            for (Object item : block.mItems)
            {
                if (item instanceof Article && ((Article)item).mId.equals("push_inscription"))
                {
                    oldPushInscriptionItem = item;
                }
            }
        }

        // On le remplace par un article ayant comme ID : push_inscription_finished
        for (Block block : mListBlock)
        {
            if (block.mItems.contains(oldPushInscriptionItem))
            {
                Article newPushFinishedArticle = new Article();
                newPushFinishedArticle.mId = "push_inscription_finished";

                int position = block.mItems.indexOf(oldPushInscriptionItem);
                block.mItems.add(position, newPushFinishedArticle);

                block.mItems.remove(oldPushInscriptionItem);

                notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds one holder per LINE_ code. Every row view gets full-width AbsListView params, with a
     * fixed height for gallery (210 dp), two-item (142 dp) and spacer (10 dp) rows and
     * wrap_content otherwise. Unknown codes get an empty BlockViewHolder.
     */
    @Override
	public BaseViewHolder onCreateView(ViewGroup parent, int type)
	{
		BaseViewHolder holder = null;
		switch (type)
		{
			case LINE_SECTION:
				View viewSection = LayoutInflater.from(mContext).inflate(R.layout.line_section, parent, false);
				viewSection.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				holder = new SectionViewHolder(viewSection);
				break;
			
			case LINE_A_LA_UNE:
			    View viewALaUne = LayoutInflater.from(mContext).inflate(R.layout.line_a_la_une, parent, false);
				viewALaUne.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				holder = new ALaUneViewHolder(viewALaUne);
				break;
				
			case LINE_IMAGE:
			case LINE_STYLE:
			    View viewGallery = LayoutInflater.from(mContext).inflate(R.layout.line_gallery, parent, false);
			    viewGallery.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UITools.dpToPx(mContext, 210)));
				holder = new GalleryViewHolder(viewGallery);
				break;
				
			case LINE_ITEM:
			    // Si l'affichage est en mode paysage les blocs afficheront 4 items sinon 2
			    int nbItems = mNbArticlePerLine;
			    
			    // The slot count comes from mNbArticlePerLine, set by the last refresh, and the
			    // layout from the current orientation: four items in landscape, two in portrait.
			    int layout = Utils.isScreenLandscape(mContext) ? R.layout.line_4_items : R.layout.line_2_items;
			    View view = LayoutInflater.from(mContext).inflate(layout, parent, false);
				view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                BlockViewHolder blockHolder = new BlockViewHolder(view, nbItems);

                for (int i = 0; i < nbItems; ++i)
                {
                    // A layout may lack a lead view in a slot, hence the null checks before
                    // limiting its lines.
                    if (blockHolder.chapo[i]!=null)
                        blockHolder.chapo[i].setMaxLines(5);
                }
                holder = blockHolder;
                break;
			
			case LINE_FIRST:
                // Si l'affichage est en mode paysage les blocs afficheront N items sinon 1
                View viewFirst = LayoutInflater.from(mContext).inflate(R.layout.line_first, parent, false);
                viewFirst.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Slots follow nbArticleFirstLine from the last unsectioned refresh; the first
                // lead gets nine lines.
                BlockViewHolder blockFirstHolder = new BlockViewHolder(viewFirst, nbArticleFirstLine);
                if(blockFirstHolder.chapo[0]!=null)
                    blockFirstHolder.chapo[0].setMaxLines(9);

                // cas specifique tablette non xlarge en paysage : chapo du deuxieme item limite a 3 lignes
                if (!Constant.IS_TABLET_XLARGE && Utils.isScreenLandscape(mContext))
                {
                    if(blockFirstHolder.chapo[1]!=null)
                        blockFirstHolder.chapo[1].setMaxLines(3);
                }

                holder = blockFirstHolder;
				break;
				
			case LINE_2_ITEMS:
				View view2items = LayoutInflater.from(mContext).inflate(R.layout.line_a_la_une_linear_item, parent, false);
                view2items.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UITools.dpToPx(mContext, 142)));
                BlockViewHolder block2ItemsHolder = new BlockViewHolder(view2items, 2);
                for (int i = 0; i < 2; ++i)
                {
                    if (block2ItemsHolder.chapo[i]!=null)
                        block2ItemsHolder.chapo[i].setMaxLines(5);
                }
                holder = block2ItemsHolder;
				break;
				
			case LINE_SPACE:
				Space space = new Space(mContext);
				space.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UITools.dpToPx(mContext, 10)));
                holder = new BaseViewHolder(space);
                break;

            case LINE_GROUPEMENT:
                View viewGroupement = LayoutInflater.from(mContext).inflate(R.layout.line_groupement, parent, false);
                viewGroupement.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new GroupementViewHolder(viewGroupement);
                break;
            case LINE_EVENEMENT:
                View viewEvent;
                viewEvent = LayoutInflater.from(mContext).inflate(R.layout.insertion_evenement, parent, false);
                viewEvent.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new EvenementViewHolder(viewEvent);
                break;

            default:
                holder = new BlockViewHolder(null, 0);
                break;
		}
		return holder;
	}

	/**
	 * Fills the row at position from its Block. Card rows go through displayArticle with an image
	 * type string, size and insert orientation chosen per slot from the row code and screen
	 * orientation; displayArticle hides any slot beyond the block's item count.
	 */
	@Override
    public void onBindView(BaseViewHolder holder, int position)
	{
		Block block = mListBlock.get(position);
		
		SectionViewHolder sectionHolder;
		BlockViewHolder blockHolder;
		switch (getItemViewType(position))
		{
			case LINE_SECTION:
			    sectionHolder = (SectionViewHolder) holder;
				sectionHolder.title.setText(block.mLabel);
				// The header text color comes from Article.getSectionColor for the label.
				sectionHolder.title.setTextColor(Article.getSectionColor(mContext, block.mLabel));
				break;
				
			case LINE_A_LA_UNE:
                ALaUneViewHolder viewHolder = (ALaUneViewHolder) holder;
                // Only an even number of items is shown, since getNbArticles drops an odd last
                // one, matching the slot arrays ALaUneViewHolder built.
                int nbItemsALaUne = 0;
                if (block != null && block.mItems != null)
                    nbItemsALaUne = viewHolder.getNbArticles(block);

                if (Utils.isScreenLandscape(mContext))
                {
                    // In landscape the first two cells share the first line, the first with the
                    // landscape insert layout and the second with the portrait one; the rest use
                    // width6 and the item_square height.
                    displayArticle(viewHolder, block, 0, "panoramique", 884, 600, INSERT_ORIENTATION_LANDSCAPE);
                    displayArticle(viewHolder, block, 1, "panoramique", 884, 600, INSERT_ORIENTATION_PORTRAIT);

                    final int height = mContext.getResources().getDimensionPixelOffset(R.dimen.item_square);
                    for (int i = 2; i < nbItemsALaUne; ++i)
                        displayArticle(viewHolder, block, i, "paysage", width6, height, INSERT_ORIENTATION_LANDSCAPE);
                }
                else
                {
                    // In portrait the first cell keeps the landscape insert layout and every later
                    // cell uses the portrait one with a smaller size.
                    displayArticle(viewHolder, block, 0, "panoramique", 884, 600, INSERT_ORIENTATION_LANDSCAPE);
                    for (int i = 1; i < nbItemsALaUne; ++i)
                        displayArticle(viewHolder, block, i, "panoramique", 656, 284, INSERT_ORIENTATION_PORTRAIT);
                }
				break;
			
			case LINE_IMAGE:
			case LINE_STYLE:
				// On n'ajoute une photo au bloc que s'il est vide
				GalleryViewHolder galleryHolder = (GalleryViewHolder) holder;
				// Gallery rows are filled only while empty, so a holder keeps the images added at
				// its first bind.
				if (galleryHolder.galleryView.getChildCount() == 0)
					addImageToGallery(galleryHolder, block, "carre", 300, 300);
				break;
				
			case LINE_ITEM:
			    blockHolder = (BlockViewHolder) holder;
			    // Loops over every slot of the row; slots past the block's size are made invisible
			    // by displayArticle.
			    for (int i = 0; i < mNbArticlePerLine; ++i)
                {
                    if (Utils.isScreenLandscape(mContext))
                        displayArticle(blockHolder, block, i, "paysage", 442, 300, INSERT_ORIENTATION_PORTRAIT);
                    else
                        displayArticle(blockHolder, block, i, "panoramique", 656, 360, INSERT_ORIENTATION_PORTRAIT);
                }
				break;
			
			case LINE_FIRST:
                blockHolder = (BlockViewHolder) holder;
                if (Utils.isScreenLandscape(mContext))
                {
                    displayArticle(blockHolder, block, 0, "paysage", width2, mContext.getResources().getDimensionPixelOffset(R.dimen.item_height_first_item), INSERT_ORIENTATION_LANDSCAPE);
                    // >> 1 halves the first-item height, so the second cell is half as tall; for
                    // example 400 px gives 200 px.
                    displayArticle(blockHolder, block, 1, "paysage", width3, mContext.getResources().getDimensionPixelOffset(R.dimen.item_height_first_item) >> 1, INSERT_ORIENTATION_PORTRAIT);

                    final int height = mContext.getResources().getDimensionPixelOffset(R.dimen.item_square);
                    // Cells from index 2 up to nbArticleFirstLine are square-format with the
                    // item_square height.
                    for (int i = 2; i < nbArticleFirstLine; ++i)
                        displayArticle(blockHolder, block, i, "carre", width4, height, INSERT_ORIENTATION_LANDSCAPE);
                }
                else
                {
                    displayArticle(blockHolder, block, 0, "carre", width2, mContext.getResources().getDimensionPixelOffset(R.dimen.item_height_first_item), INSERT_ORIENTATION_LANDSCAPE);
                }
				break;
				
			case LINE_2_ITEMS:
				blockHolder = (BlockViewHolder) holder;
				for (int i = 0; i < 2; ++i)
				{
					// On tablets that are not xlarge the lead is cut to two lines in this row.
					if (Constant.IS_TABLET && !Constant.IS_TABLET_XLARGE)
					    blockHolder.chapo[i].setMaxLines(2);
					displayArticle(blockHolder, block, i, "carre", 294, 284, INSERT_ORIENTATION_LANDSCAPE);
				}
				break;

            case LINE_EVENEMENT:
                EvenementViewHolder evenementHolder = (EvenementViewHolder) holder;
                // The event row is filled only when the event is displayable, choosing dynamic or
                // static content.
                if (evenementHolder != null && EventManager.getInstance().mEvent != null && EventManager.getInstance().mEvent.isDisplayable())
                {
                    if (EventManager.getInstance().mEvent.isDynamicContent())
                        evenementHolder.displayDynamicContent(evenementHolder.itemView);
                    else
                        evenementHolder.displayStaticContent(evenementHolder.itemView);
                }
                break;
		}
	}
	
	/**
	 * Fills slot index of a card row. It returns early when the holder lacks the slot, hides it
	 * with its space kept when the block has fewer items, and otherwise resets the card and draws
	 * an insert or the article. Marketing, AdMob and push cells return after adding their insert
	 * view; a partner cell adds the partner image and then falls through to the article fields.
	 */
	public void displayArticle(BaseArticleViewHolder holder, Block block, int index, String type, int width, int height, int orientation)
	{
	    if (holder == null || holder.rootView == null || index >= holder.rootView.length || holder.rootView[index] == null)
            return;

		if (block == null || block.mItems == null || index >= block.mItems.size())
		{
			holder.rootView[index].setVisibility(View.INVISIBLE);
			return;
		}

		// On affiche toujours la vue de l'article
		holder.rootView[index].setVisibility(View.VISIBLE);
		// On récupère l'article
		Article article = block.getArticle(index);

        // Cards are recycled: the background goes back to white, the article layout (child 0) is
        // shown again, and a second child, the insert view left by a previous bind, is removed
        // before this item decides what to show.
        CardView cardView = (CardView) holder.rootView[index];
        cardView.setCardBackgroundColor(Color.WHITE);

        final int COUNT = cardView.getChildCount();
        cardView.getChildAt(0).setVisibility(View.VISIBLE);
        if (COUNT == 2)
            cardView.removeViewAt(1);

        if (article.mId.equals("article_marketing"))
        {
            // The article layout is hidden and the insert named by mInsertion is added over it;
            // any other value adds nothing.
            cardView.getChildAt(0).setVisibility(View.GONE);

            if(article.mInsertion.equals("notation"))
                displayInsertNotation(cardView, orientation);
            else if(article.mInsertion.equals("newsletter"))
                displayInsertNewsLetter(cardView, orientation);
            else if (article.mInsertion.equals("mag"))
                displayInsertMag(cardView, orientation);
            return;
        }
        else if (article.mId.equals("article_admob"))
        {
            cardView.getChildAt(0).setVisibility(View.GONE);

            // Without a holder the card stays blank; exceptions while building the ad view are
            // logged so they do not stop the bind.
            if (mAdMobMap.get(article) != null)
            {
                try
                {
                    mAdMobMap.get(article).displayInsertAdMob(cardView, orientation, height);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "displayArticle: ", e);
                }
            }
            return;
        }
        else if (article.mId.equals("push_inscription"))
        {
            cardView.getChildAt(0).setVisibility(View.GONE);

            displayInsertPushInscription(cardView, orientation);
            return;
        }
        else if (article.mId.equals("push_inscription_finished"))
        {
            cardView.getChildAt(0).setVisibility(View.GONE);

            displayInsertPushInscriptionFinished(cardView, orientation);
            return;
        }
        else if (article.mId.equals("article_partner"))
        {
            cardView.getChildAt(0).setVisibility(View.GONE);

            // A new holder per bind, not kept in mAdMobMap; it only shows the next partner image,
            // sized with this slot's width and height.
            AdMobViewHolder adMobViewHolder = new AdMobViewHolder();
            adMobViewHolder.displayOnlyPartner(orientation, cardView, height, width);
        }

		// Ajout de l'extra "article" pour notre onClickListener
        holder.touch[index].setTag(R.id.key_article, article);
		holder.title[index].setText(article.mTitle);
		if (holder.chapo[index] != null)
			holder.chapo[index].setText(article.mLead);
		// Affichage de l'image
		displayImage(article, holder.picture[index], holder.progress[index], type, width, height);
		
		// Tag lu/non lu
		holder.read[index].setVisibility(article.isRead() ? View.VISIBLE : View.GONE);
		
		// Et éventuellement un icône
		int resIcon = article.getIconResource();
		// getIconResource returns -1 when there is no icon, which hides the icon view.
		if (resIcon != -1)
		{
            holder.icon[index].setVisibility(View.VISIBLE);
            holder.icon[index].setImageResource(resIcon);
		}
		else
			holder.icon[index].setVisibility(View.GONE);
	}

    /**
     * Wires the yes and no buttons of a notation insert. Yes opens a confirmation and, on OK,
     * sends the "adjust_like_tablet" event and opens the store page; No sends that event, asks for
     * feedback, and on OK sends "adjust_feedback_tablet" and opens an email composer when a remote
     * config is loaded. Cancel does nothing in either dialog.
     */
    private void addClickNotationView(View view)
    {
        final TextView textQuestion = (TextView) view.findViewById(R.id.notation_question);
        // Click sur oui
        view.findViewById(R.id.notation_yes).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The cast requires the adapter's context to be an Activity.
                Utils.displayDialog((Activity) mContext, R.string.notation_question_2, android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Utils.sendAdjustEvent(App.getInstance().getValue("adjust_like_tablet"));
                        Utils.launchPlayStore(mContext);
                    }
                }, android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
            }
        });
        // Click sur non
        view.findViewById(R.id.notation_no).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The same "adjust_like_tablet" event as on the yes path is sent here, before the
                // dialog opens.
                Utils.sendAdjustEvent(App.getInstance().getValue("adjust_like_tablet"));
                Utils.displayDialog((Activity) mContext, R.string.tell_us_why, android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Utils.sendAdjustEvent(App.getInstance().getValue("adjust_feedback_tablet"));
                        if (BaseHomeActivity.mRemoteConfig != null)
                            Utils.sendEmail(mContext, "abonnements@magazine.example", "App Android " + mContext.getString(R.string.app_name), "");
                    }
                }, android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
            }
        });

    }

	/**
	 * Inflates one notation view per orientation, without a parent, each with its own listeners;
	 * displayInsertNotation attaches the one that matches the cell.
	 */
	private void createNotationView()
    {
        // On inflate les layout
        mNotationViewLandscape = View.inflate(mContext, R.layout.insertion_notation_landscape, null);
        addClickNotationView(mNotationViewLandscape);

        mNotationViewPortrait = View.inflate(mContext, R.layout.insertion_notation_portrait, null);
        addClickNotationView(mNotationViewPortrait);
    }

    /**
     * Puts the notation view for the orientation into the card, over the hidden article layout, on
     * the app color background. A view can have only one parent, so the shared view is first
     * removed from any card holding it; with two such cells bound, the last bound one shows it.
     */
    public void displayInsertNotation(CardView cardView, int orientation)
	{
        cardView.setCardBackgroundColor(cardView.getContext().getResources().getColor(R.color.colorApp));

        View decoratorView = orientation == INSERT_ORIENTATION_LANDSCAPE ? mNotationViewLandscape : mNotationViewPortrait;
        if (decoratorView.getParent() != null)
            ((ViewGroup) decoratorView.getParent()).removeView(decoratorView);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        cardView.addView(decoratorView, layoutParams);
	}

    /**
     * Wires the push subscription insert. The question wording depends on the "notifications"
     * preference (opt-in or opt-out). Each of the three answers sends a Xiti action, stores
     * "push_inscription_" plus the batch tag (true for yes, false otherwise) and an answer flag,
     * and swaps the question container for the matching result. That first preference makes
     * refresh skip the insert and refreshPushInscription switch to the finished view.
     */
    private void addClickPushInscriptionView(View view)
    {
        final SharedPreferences prefs = mContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        // Items
        final TextView textPush = (TextView) view.findViewById(R.id.push_text);
        TextView belowTextYes = (TextView) view.findViewById(R.id.push_button_yes);
        TextView belowTextNo = (TextView) view.findViewById(R.id.push_button_no);
        final TextView belowLaterSubscribed = (TextView) view.findViewById(R.id.push_later_subscribed_text);
        ImageView close = (ImageView) view.findViewById(R.id.push_close);
        // Containers
        final ConstraintLayout containerQuestion = (ConstraintLayout) view.findViewById(R.id.container_question);
        final ConstraintLayout containerSubscribed = (ConstraintLayout) view.findViewById(R.id.container_subscribed);
        final ConstraintLayout containerNotSubscribed = (ConstraintLayout) view.findViewById(R.id.container_not_subscribed);
        final ConstraintLayout containerLaterSubscribed = (ConstraintLayout) view.findViewById(R.id.container_later_subscribed);

        // Text view principal optin ou optout
        String initialQuestionText = null;
        // Without an insertion config the question text keeps the value from the layout.
        if (BaseHomeActivity.mInsertion != null)
        {
            if (prefs.getBoolean("notifications", true))
                initialQuestionText = String.format(mContext.getString(R.string.push_inscription_title_optin), BaseHomeActivity.mInsertion.mPushInscription.title);
            else
                initialQuestionText = String.format(mContext.getString(R.string.push_inscription_title_optout), BaseHomeActivity.mInsertion.mPushInscription.title);

            textPush.setText(initialQuestionText);
        }

        // Subscribe Click
        belowTextYes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Subscribed tracking
                Xiti.getInstance(mContext).sendActionChapters("oui", "module-inscription", "alerte-" + EventManager.getInstance().mEvent.tag, "");

                // Batch push_optin + tag
                Batch.User.editor().addTag("push_optin", BaseHomeActivity.mInsertion.mPushInscription.batch_tag).save();

                // SharedPreference
                prefs.edit().putBoolean("push_inscription_" + BaseHomeActivity.mInsertion.mPushInscription.batch_tag, true).putBoolean("push_inscription_answer_ok" + BaseHomeActivity.mInsertion.mPushInscription.batch_tag, true).apply();

                // Views
                containerQuestion.setVisibility(View.GONE);
                // The saved answer_ok flag later lets createPushInscriptionFinishedView show this
                // same confirmation after a refresh.
                containerSubscribed.setVisibility(View.VISIBLE);

                // Analytics subscribe tracking
                Xiti.getInstance(mContext).sendScreenChapters("inscription", null, null, null, "confirmation-inscription" + ";" + "alerte-" + EventManager.getInstance().mEvent.tag, mMenuEntry.mSlug, "elections", EventManager.getInstance().mEvent.tag);

                // Push activated
                if (!prefs.getBoolean("notifications", true))
                    prefs.edit().putBoolean("notifications", true).apply();
            }
        });

        // Not Subscribe Click
        belowTextNo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // No subscribed tracking
                Xiti.getInstance(mContext).sendActionChapters("module-inscription", "alerte-" + EventManager.getInstance().mEvent.tag, "", "non");

                // Batch suppression du tag push_optin
                Batch.User.editor().removeTag("push_optin", BaseHomeActivity.mInsertion.mPushInscription.batch_tag).save();

                // SharedPreference
                prefs.edit().putBoolean("push_inscription_" + BaseHomeActivity.mInsertion.mPushInscription.batch_tag, false).putBoolean("push_inscription_answer_no" + BaseHomeActivity.mInsertion.mPushInscription.batch_tag, true).apply();

                // Views
                containerQuestion.setVisibility(View.GONE);
                // The saved answer_no flag later selects this container in
                // createPushInscriptionFinishedView.
                containerNotSubscribed.setVisibility(View.VISIBLE);
            }
        });

        // Later Click
        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Later tracking
                Xiti.getInstance(mContext).sendActionChapters("module-inscription", "alerte-" + EventManager.getInstance().mEvent.tag, "", "plus-tard");

                // Delay retrieve
                long NbMinutes = (BaseHomeActivity.mInsertion.mPushInscription.delay_hours == null ? 48 : BaseHomeActivity.mInsertion.mPushInscription.delay_hours.intValue()) * 60L;

                // The later path acts only with a batch tag. The delay is delay_hours from the
                // config, or 48 when absent, turned into minutes above. Example: 48 hours gives
                // 2880 minutes, and the alarm below fires 2880 * 60 * 1000 = 172,800,000 ms from
                // now.
                if (BaseHomeActivity.mInsertion.mPushInscription.batch_tag != null)
                {
                    // SharedPreference
                    prefs.edit().putBoolean("push_inscription_" + BaseHomeActivity.mInsertion.mPushInscription.batch_tag, false).putBoolean("push_inscription_answer_later" + BaseHomeActivity.mInsertion.mPushInscription.batch_tag, true).apply();

                    // Activation du broadcast delay + intent selon delay_hours du back
                    AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                    Intent i = new Intent(mContext, PushInscriptionDelayedReceiver.class);
                    // The receiver gets the batch tag as the "batch_tag" extra.
                    i.putExtra("batch_tag", BaseHomeActivity.mInsertion.mPushInscription.batch_tag);
                    // FLAG_UPDATE_CURRENT with a fixed request code reuses the same PendingIntent
                    // with the new extras, and AlarmManager.set with an equal PendingIntent
                    // replaces the earlier alarm, so at most one delayed reminder stays pending.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 7, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    // RTC_WAKEUP fires at the wall-clock time computed from
                    // System.currentTimeMillis and wakes the device if needed.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + NbMinutes * 60 * 1000, pendingIntent);

                    // Views
                    containerQuestion.setVisibility(View.GONE);
                    containerLaterSubscribed.setVisibility(View.VISIBLE);
                    // The confirmation text is formatted with the configured title.
                    belowLaterSubscribed.setText(String.format(mActivity.getString(R.string.push_inscription_later_confirm), BaseHomeActivity.mInsertion.mPushInscription.title));
                }
            }
        });
    }

    /**
     * Inflates a fresh push view for the orientation, hides the question and shows the result
     * container of the stored answer, checked in the order yes, no, later; with no flag set, no
     * result container is shown. No listeners are attached.
     */
    private void createPushInscriptionFinishedView(int orientation)
    {
        // On inflate le layout
        mPushInscriptionView = View.inflate(mContext, orientation == INSERT_ORIENTATION_LANDSCAPE ? R.layout.insertion_push_inscription_tab_landscape : R.layout.insertion_push_inscription_tab, null);
        // On affiche le bon container en fonction du choix de l'utilisateur
        View containerQuestion = mPushInscriptionView.findViewById(R.id.container_question);
        containerQuestion.setVisibility(View.GONE);

        // Préférences de l'application
        SharedPreferences prefs = mContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);

        // En fonction de la reponse du user
        if (prefs.getBoolean("push_inscription_answer_ok" + BaseHomeActivity.mInsertion.mPushInscription.batch_tag, false))
            mPushInscriptionView.findViewById(R.id.container_subscribed).setVisibility(View.VISIBLE);
        else if (prefs.getBoolean("push_inscription_answer_no" + BaseHomeActivity.mInsertion.mPushInscription.batch_tag, false))
            mPushInscriptionView.findViewById(R.id.container_not_subscribed).setVisibility(View.VISIBLE);
        else if (prefs.getBoolean("push_inscription_answer_later" + BaseHomeActivity.mInsertion.mPushInscription.batch_tag, false))
            mPushInscriptionView.findViewById(R.id.container_later_subscribed).setVisibility(View.VISIBLE);
    }

    /**
     * Inflates a fresh push view for the orientation and wires its answers; called on every bind,
     * so each card gets its own view and listeners.
     */
    private void createPushInscriptionView(int orientation)
    {
        // On inflate le layout
        mPushInscriptionView = View.inflate(mContext, orientation == INSERT_ORIENTATION_LANDSCAPE ? R.layout.insertion_push_inscription_tab_landscape : R.layout.insertion_push_inscription_tab, null);
        addClickPushInscriptionView(mPushInscriptionView);
    }

	/**
	 * Shows the push question in the card on a white background, using the view just built, which
	 * becomes mPushInscriptionView.
	 */
	public void displayInsertPushInscription(CardView cardView, int orientation)
    {
        cardView.setCardBackgroundColor(cardView.getContext().getResources().getColor(android.R.color.white));

        createPushInscriptionView(orientation);

        if (mPushInscriptionView.getParent() != null)
            ((ViewGroup) mPushInscriptionView.getParent()).removeView(mPushInscriptionView);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        cardView.addView(mPushInscriptionView, layoutParams);
    }

    /**
     * Shows the stored push answer in the card on a white background; reached through the
     * "push_inscription_finished" cells that refreshPushInscription puts in place.
     */
    public void displayInsertPushInscriptionFinished(CardView cardView, int orientation)
    {
        cardView.setCardBackgroundColor(cardView.getContext().getResources().getColor(android.R.color.white));

        createPushInscriptionFinishedView(orientation);

        if (mPushInscriptionView.getParent() != null)
            ((ViewGroup) mPushInscriptionView.getParent()).removeView(mPushInscriptionView);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        cardView.addView(mPushInscriptionView, layoutParams);
    }

	/**
	 * Fills the newsletter question with the configured newsletter name upper-cased in the default
	 * locale, or an empty name without config, and wires the OK button. It closes the keyboard,
	 * sends the "adjust_adress_tablet" event, trims the email, shows a Snackbar and stops when the
	 * email is invalid, and otherwise opens DialogNewsletter with it.
	 */
	private void addClickNewsletterView(View view)
    {
        TextView textQuestion = (TextView) view.findViewById(R.id.newsletter_question);
        textQuestion.setText(String.format(view.getContext().getString(R.string.newsletter_question), BaseHomeActivity.mInsertion != null ? BaseHomeActivity.mInsertion.mMarketing.newsletter.name.toUpperCase(Locale.getDefault()) : ""));

        final EditText editTextEmail = (EditText) view.findViewById(R.id.newsletter_email);
        view.findViewById(R.id.newsletter_ok).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                UITools.closeKeyboard(mContext, editTextEmail);

                Utils.sendAdjustEvent(App.getInstance().getValue("adjust_adress_tablet"));

                String email = editTextEmail.getText().toString().trim();

                if (!Utils.isEmailValid(email))
                {
                    Snackbar.make(editTextEmail, R.string.email_nok, Snackbar.LENGTH_LONG).show();
                    return;
                }

                UITools.closeKeyboard(v.getContext(), editTextEmail);

                // On affiche la boîte de dialogue d'inscription à la newsletter
                DialogNewsletter.newInstance((Activity) mContext, email);
            }
        });
    }

    /**
     * Inflates one newsletter view per orientation, each with its own field and OK listener, so a
     * typed email belongs to that orientation's view.
     */
    private void createNewsletterView()
    {
        // On inflate les layout
        mNewsletterViewLandscape = View.inflate(mContext, R.layout.insertion_newsletter_landscape, null);
        addClickNewsletterView(mNewsletterViewLandscape);

        mNewsletterViewPortrait = View.inflate(mContext, R.layout.insertion_newsletter_portrait, null);
        addClickNewsletterView(mNewsletterViewPortrait);
    }

    /**
     * Puts the newsletter view for the orientation into the card on the app color, after detaching
     * it from any earlier card since it is shared.
     */
    public void displayInsertNewsLetter(CardView cardView, int orientation)
	{
        cardView.setCardBackgroundColor(cardView.getContext().getResources().getColor(R.color.colorApp));

        View decoratorView = orientation == INSERT_ORIENTATION_LANDSCAPE ? mNewsletterViewLandscape : mNewsletterViewPortrait;
        if (decoratorView.getParent() != null)
            ((ViewGroup) decoratorView.getParent()).removeView(decoratorView);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        cardView.addView(decoratorView, layoutParams);
	}

    /**
     * Loads the magazine covers with Glide, falling back to img_default. With one magazine only
     * the large cover (kiosque1) shows and the small view is hidden; otherwise kiosque2 goes into
     * the small view and kiosque1 into the large one. The discover button sends an event and opens
     * MagazineActivity. Needs BaseHomeActivity.mMag, which refresh checks before calling
     * createMagView.
     */
    private void addClickMagView(View view)
    {
        if (BaseHomeActivity.mMag.hasOneMag())
        {
            ImageView imgLarge = (ImageView) view.findViewById(R.id.mag_large);
            View relSmall = view.findViewById(R.id.mag_small);
            relSmall.setVisibility(View.GONE);

            Glide.with(mContext).load(BaseHomeActivity.mMag.kiosque1).error(R.drawable.img_default).crossFade().into(imgLarge);
        }
        else
        {
            ImageView imgSmall = (ImageView) view.findViewById(R.id.mag_small);
            Glide.with(view.getContext()).load(BaseHomeActivity.mMag.kiosque2).error(R.drawable.img_default).crossFade().into(imgSmall);

            ImageView imgLarge = (ImageView) view.findViewById(R.id.mag_large);
            Glide.with(view.getContext()).load(BaseHomeActivity.mMag.kiosque1).error(R.drawable.img_default).crossFade().into(imgLarge);
        }
        view.findViewById(R.id.mag_discover).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Utils.sendAdjustEvent(App.getInstance().getValue("adjust_discover_tablet"));
                MagazineActivity.displayMagazineActivity(mContext);
            }
        });
    }

    /**
     * Inflates one magazine view per orientation, each loaded and wired by addClickMagView.
     */
    private void createMagView()
    {
        // On inflate les layout
        mMagViewLandscape = View.inflate(mContext, R.layout.insertion_mag_landscape, null);
        addClickMagView(mMagViewLandscape);

        mMagViewPortrait = View.inflate(mContext, R.layout.insertion_mag_portrait, null);
        addClickMagView(mMagViewPortrait);
    }

    /**
     * Puts the magazine view for the orientation into a white card, after detaching it from any
     * earlier card since it is shared.
     */
    public void displayInsertMag(CardView cardView, int orientation)
    {
        cardView.setCardBackgroundColor(Color.WHITE);

        View decoratorView = orientation == INSERT_ORIENTATION_LANDSCAPE ? mMagViewLandscape : mMagViewPortrait;
        if (decoratorView.getParent() != null)
            ((ViewGroup) decoratorView.getParent()).removeView(decoratorView);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        cardView.addView(decoratorView, layoutParams);
    }

	/**
	 * Holder for the A-la-une block. Its arrays are sized once, from the block at indexBlockALaUne
	 * at creation time, using getNbArticles, so the count is always even, and at least the slots
	 * the layout always shows (two with item_first_line, one without). With item_first_line,
	 * items 0 and 1 share the first line and the rest go in lines of two. Example: 6 items give (6
	 * - 2) >> 1 = 2 more lines, holding indexes 2 to 5. Without it, item 0 stands alone and the
	 * rest alternate between lines of two and one.
	 */
	public class ALaUneViewHolder extends BaseArticleViewHolder
	{
        /**
         * Container for the lines after the first one, emptied and refilled in the constructor.
         */
        LinearLayout linearOthersLines;

		ALaUneViewHolder(View v)
		{
            super(v);

            int nbItems = Math.max(getNbArticles(mListBlock.get(indexBlockALaUne)), v.findViewById(R.id.item_first_line) != null ? 2 : 1);

            rootView = new View[nbItems];
            picture = new ImageView[nbItems];
            icon = new ImageView[nbItems];
            progress = new View[nbItems];
            title = new TextView[nbItems];
            chapo = new TextView[nbItems];
            read = new View[nbItems];
            touch = new View[nbItems];

            if (v.findViewById(R.id.item_first_line) != null)
            {
                int nbLines = (nbItems - 2) >> 1;

                // Ajout du premier item
                LinearLayout blockFirst = (LinearLayout) v.findViewById(R.id.item_first_line);

                View viewItem = blockFirst.findViewById(R.id.item_1);
                setView(viewItem, 0);
                chapo[0].setMaxLines(9);

                View viewPortrait = blockFirst.findViewById(R.id.item_2);
                setView(viewPortrait, 1);
                chapo[1].setMaxLines(3);

                // Ajout des lignes suivantes
                linearOthersLines = (LinearLayout) v.findViewById(R.id.item_others_lines);
                // Children already in the container are cleared before the generated lines are
                // added.
                linearOthersLines.removeAllViews();

                final int[] TAB_ID_ITEM = new int[2];
                TAB_ID_ITEM[0] = R.id.item_1;
                TAB_ID_ITEM[1] = R.id.item_2;

                int id = 2;
                for (int i = 0; i < nbLines; ++i)
                {
                    // Each extra line reuses the two-item card layout; its two cells take the next
                    // slot ids, with leads cut to two lines.
                    LayoutInflater lyt_inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    ViewGroup currentLine = (ViewGroup) lyt_inflater.inflate(R.layout.line_a_la_une_linear_item, null);

                    for (int j = 0; j < 2; ++j)
                    {
                        viewItem = currentLine.findViewById(TAB_ID_ITEM[j]);
                        setView(viewItem, id++);
                        chapo[id - 1].setMaxLines(2);
                    }

                    // Extra lines are item_square tall with a 10 dp gap above each.
                    LinearLayout.LayoutParams blockLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mContext.getResources().getDimensionPixelOffset(R.dimen.item_square));
                    blockLayout.topMargin = UITools.dpToPx(mContext, 10);
                    linearOthersLines.addView(currentLine, blockLayout);
                }
            }
            else
            {
                // Ajout du premier item
                View viewItem = v.findViewById(R.id.item_1);
                setView(viewItem, 0);
                chapo[0].setMaxLines(9);

                // Ajout des lignes suivantes
                linearOthersLines = (LinearLayout) v.findViewById(R.id.item_others_lines);
                linearOthersLines.removeAllViews();

                // j : nombre d'éléments restant à afficher
                // i : index de l'élément suivant
                // k : compteur de bloc
                int i = 1;
                int j = nbItems - 1;
                int k = 0;

                final int[] TAB_LINE = new int[2];
                TAB_LINE[0] = R.layout.line_a_la_une_2_items;
                TAB_LINE[1] = R.layout.line_a_la_une_1_item;

                final int[] TAB_ID_ITEM = new int[2];
                TAB_ID_ITEM[0] = R.id.item_1;
                TAB_ID_ITEM[1] = R.id.item_2;

                while (j > 0)
                {
                    // Lines alternate two cells then one, except that a single remaining item
                    // always gets a one-cell line. Example: 6 slots leave j = 5 after item 0,
                    // giving lines of 2 (items 1, 2), 1 (item 3) and 2 (items 4, 5).
                    int nb = j == 1 ? 1 : 2 - (k & 1);

                    int layout = TAB_LINE[nb == 2 ? 0 : 1];
                    LayoutInflater lyt_inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    ViewGroup currentLine = (ViewGroup) lyt_inflater.inflate(layout, null);

                    // crée les items
                    for (int l = 0; l < nb; ++l)
                    {
                        viewItem = currentLine.findViewById(TAB_ID_ITEM[l]);
                        setView(viewItem, i++);
                    }

                    j -= nb;
                    ++k;

                    LinearLayout.LayoutParams blockLayout;
                    // One-cell lines use the fixed item_height_1_item height; two-cell lines wrap
                    // their content.
                    if (nb == 1)
                    {
                        blockLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mContext.getResources().getDimensionPixelOffset(R.dimen.item_height_1_item));
                    }
                    else
                    {
                        blockLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }

                    blockLayout.topMargin = UITools.dpToPx(mContext, 10);
                    linearOthersLines.addView(currentLine, blockLayout);
                }
            }
        }

        /**
         * Rounds the item count down to an even number; for example 5 gives 4 and 0 gives 0. Both
         * the slot count in the constructor and the bind loop rely on it.
         */
        public int getNbArticles(Block block)
        {
            int res = block.mItems.size();
            // si res impair on ne met pas le dernier item
            if ((res & 1) == 1)
                return res - 1;

            return res;
        }
	}
	
    /**
     * Holds the event row with two alternative contents, static (an image) and dynamic (text,
     * colors and an optional pictogram). Each display method shows one and hides the other, and
     * both open the event deeplink on click after a Xiti screen call.
     */
    private class EvenementViewHolder extends BaseViewHolder
    {
        LinearLayout staticContent;
        LinearLayout dynamicContent;


        EvenementViewHolder(View v)
        {
            super(v);

            staticContent = (LinearLayout) v.findViewById(R.id.evenement_static);
            dynamicContent = (LinearLayout) v.findViewById(R.id.evenement_dynamic);
        }

        /**
         * The whole row and its item_space are hidden when the image fails and shown again when it
         * loads; returning false leaves Glide's normal handling of the result in place.
         */
        private void displayStaticContent(final View itemView)
        {

            staticContent.setVisibility(View.VISIBLE);
            dynamicContent.setVisibility(View.GONE);

            ImageView staticImage = (ImageView) itemView.findViewById(R.id.evenement_static_img);
            RequestListener requestListener = new RequestListener<String, GlideDrawable>()
            {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource)
                {
                    itemView.findViewById(R.id.item_space).setVisibility(View.GONE);
                    itemView.setVisibility(View.GONE);

                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource)
                {
                    itemView.findViewById(R.id.item_space).setVisibility(View.VISIBLE);
                    itemView.setVisibility(View.VISIBLE);

                    return false;
                }
            };

            Glide.with(staticImage.getContext()).load(EventManager.getInstance().mEvent.getStaticImageUrl(mContext)).listener(requestListener).into(staticImage);

            staticContent.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Xiti.getInstance(mContext).sendScreenSection(EventManager.getInstance().mEvent.tag, mMenuEntry.mSlug);
                    Utils.manageUrlScheme((Activity) mContext, EventManager.getInstance().mEvent.deeplink_url, BaseHomeActivity.mLinkListener, false);
                }
            });
        }

        /**
         * Colors apply only when both hex values are non-blank; a missing "#" is prefixed, so
         * "FF0000" is parsed as "#FF0000". Color.parseColor throws IllegalArgumentException on a
         * value it cannot read, which falls back to a white background and dark text.
         */
        private void displayDynamicContent(View itemView)
        {
            final TextView evenementText = (TextView) itemView.findViewById(R.id.evenemet_dynamic_text);
            final ImageView evenementImg = (ImageView) itemView.findViewById(R.id.evenement_dynamic_picto);

            staticContent.setVisibility(View.GONE);
            dynamicContent.setVisibility(View.VISIBLE);

            evenementText.setText(EventManager.getInstance().mEvent.dynamic_content.title);

            if (!Utils.isBlank(EventManager.getInstance().mEvent.dynamic_content.background_color_hex) && !Utils.isBlank(EventManager.getInstance().mEvent.dynamic_content.text_color_hex))
            {
                try
                {
                    dynamicContent.setBackgroundColor(Color.parseColor((EventManager.getInstance().mEvent.dynamic_content.background_color_hex.startsWith("#") ? "" : "#") + EventManager.getInstance().mEvent.dynamic_content.background_color_hex));

                    evenementText.setTextColor(Color.parseColor((EventManager.getInstance().mEvent.dynamic_content.text_color_hex.startsWith("#") ? "" : "#") + EventManager.getInstance().mEvent.dynamic_content.text_color_hex));
                }
                catch (IllegalArgumentException e)
                {
                    Log.e(TAG, "Bad text color value", e);
                    setDefaultColors(dynamicContent, evenementText);
                }
            }
            else
                setDefaultColors(dynamicContent, evenementText);

            // With a pictogram, its load result decides the layout: on failure the image hides and
            // the text centers, on success the image shows and the text aligns left.
            if (!Utils.isBlank(EventManager.getInstance().mEvent.dynamic_content.picto_url))
            {
                RequestListener requestListener = new RequestListener<String, GlideDrawable>()
                {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource)
                    {
                        evenementImg.setVisibility(View.GONE);
                        evenementText.setGravity(Gravity.CENTER);


                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource)
                    {
                        evenementImg.setVisibility(View.VISIBLE);
                        evenementText.setGravity(Gravity.LEFT);

                        return false;
                    }
                };

                Glide.with(evenementImg.getContext()).load(EventManager.getInstance().mEvent.dynamic_content.picto_url).listener(requestListener).into(evenementImg);
            }
            else
            {
                evenementText.setGravity(Gravity.CENTER);
                evenementImg.setVisibility(View.GONE);
            }

            dynamicContent.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Xiti.getInstance(mContext).sendScreenSection(EventManager.getInstance().mEvent.tag, mMenuEntry.mSlug);
                    Utils.manageUrlScheme((Activity) mContext, EventManager.getInstance().mEvent.deeplink_url, BaseHomeActivity.mLinkListener, false);
                }
            });
        }

        /**
         * Fallback colors used when the event colors are missing or unreadable.
         */
        private void setDefaultColors(View background, TextView text)
        {
            background.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.white));
            text.setTextColor(ContextCompat.getColor(mContext, R.color.colorTextDark));
        }
    }

    /**
     * State for one ad cell. Both orientation views are inflated at construction, and
     * nativeAdStatus moves from NOT_LOADED to LOADED or LOADED_ERROR as its single request
     * resolves. displayInsertAdMob requests the ad on first display, redraws a loaded ad on later
     * binds and shows a partner after a failure. displayArticle also uses a fresh, unregistered
     * instance for partner-only cells.
     */
    private class AdMobViewHolder
    {
        NativeAd mAd;
        NativeContentAdView mAdMobRoot;
        ImageView mAdMobImage, mAdMobImgBrand;
        TextView mAdMobTitle, mAdMobSummary, mAdMobSource;

        View mAdMobViewLandscape;
        View mAdMobViewPortrait;

        /**
         * Status codes for nativeAdStatus, set by requestAd's callbacks and read by
         * displayInsertAdMob.
         */
        static final int NOTICE_AD_NOT_LOADED = 0;
        static final int NOTICE_AD_LOADED = 1;
        static final int NOTICE_AD_LOADED_ERROR = 2;

        int nativeAdStatus = NOTICE_AD_NOT_LOADED;
        /**
         * Orientation and image height of the last display call, read by displayAd when an ad
         * arrives later.
         */
        int orientation = INSERT_ORIENTATION_LANDSCAPE;
        int imageHeight = 0;

        AdMobViewHolder()
        {
            createAdMobView();
        }

        /**
         * Points the field views at the given orientation view and blanks the texts; called on
         * each display so a rebind in another orientation writes to the right view. The cast
         * requires the layout root to be a NativeContentAdView.
         */
        private void setAdMobView(View v)
        {
            mAdMobRoot = (NativeContentAdView) v;
            mAdMobImage = (ImageView) v.findViewById(R.id.admob_img);
            mAdMobTitle = (TextView) v.findViewById(R.id.admob_title);
            mAdMobSummary = (TextView) v.findViewById(R.id.admob_summary);
            mAdMobSource = (TextView) v.findViewById(R.id.admob_source);
            mAdMobImgBrand = (ImageView) v.findViewById(R.id.admob_img_brand);

            mAdMobTitle.setText("");
            mAdMobSummary.setText("");
            mAdMobSource.setText("");
        }

        private void createAdMobView()
        {
            mAdMobViewLandscape = View.inflate(mContext, R.layout.insertion_admob_landscape, null);
            mAdMobViewPortrait = View.inflate(mContext, R.layout.insertion_admob_portrait, null);
        }

        /**
         * Attaches the orientation's ad view to the card, after detaching it from any earlier
         * card, and acts on the request state: request, redraw, or partner fallback when a config
         * exists.
         */
        public void displayInsertAdMob(CardView cardView, int orientation, int imageHeight)
        {
            cardView.setCardBackgroundColor(Color.WHITE);
            this.orientation = orientation;
            this.imageHeight = imageHeight;

            View decoratorView = orientation == INSERT_ORIENTATION_LANDSCAPE ? mAdMobViewLandscape : mAdMobViewPortrait;
            setAdMobView(decoratorView);
            if (decoratorView.getParent() != null)
                ((ViewGroup) decoratorView.getParent()).removeView(decoratorView);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            cardView.addView(decoratorView, layoutParams);

            if (nativeAdStatus == NOTICE_AD_NOT_LOADED)
            {
                // The root stays invisible until the request resolves, either way.
                mAdMobRoot.setVisibility(View.INVISIBLE);
                requestAd();
            }
            else if (nativeAdStatus == NOTICE_AD_LOADED)
                displayAd(mAd, mAdMobRoot);
            else if (nativeAdStatus == NOTICE_AD_LOADED_ERROR && BaseHomeActivity.mInsertion != null)
                displayPartner();
        }

        /**
         * Loads one native content or app-install ad for the unit id under "admob_infeed_id_tab",
         * asking for landscape images. Success stores the ad and draws it; failure marks the error
         * and shows a partner unless the activity is finishing. The callbacks write to the views
         * last passed to setAdMobView.
         */
        public void requestAd()
        {
            final AdListener listener = new AdListener()
            {
                @Override
                public void onAdFailedToLoad(int errorCode)
                {
                    mAdMobRoot.setVisibility(View.VISIBLE);
                    nativeAdStatus = NOTICE_AD_LOADED_ERROR;
                    if (BaseHomeActivity.mInsertion != null && !((Activity) mContext).isFinishing())
                    {
                        try
                        {
                            displayPartner();
                        }
                        catch (RuntimeException e)
                        {
                            Log.e(TAG, "Erreur load partenaire", e);
                        }
                    }
                }

            };

            AdLoader adLoader = new AdLoader.Builder(mContext, App.getInstance().getValue("admob_infeed_id_tab")).forContentAd(new NativeContentAd.OnContentAdLoadedListener()
            {
                @Override
                public void onContentAdLoaded(NativeContentAd ad)
                {
                    mAdMobRoot.setVisibility(View.VISIBLE);
                    nativeAdStatus = NOTICE_AD_LOADED;
                    mAd = ad;
                    displayAd(mAd, mAdMobRoot);
                }
            }).forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener()
            {
                @Override
                public void onAppInstallAdLoaded(NativeAppInstallAd ad)
                {
                    mAdMobRoot.setVisibility(View.VISIBLE);
                    nativeAdStatus = NOTICE_AD_LOADED;
                    mAd = ad;
                    displayAd(mAd, mAdMobRoot);
                }
            }).withAdListener(listener).withNativeAdOptions(new NativeAdOptions.Builder()
                    .setImageOrientation(NativeAdOptions.ORIENTATION_LANDSCAPE)
                    .build()).build();
            adLoader.loadAd(new AdRequest.Builder().build());
        }

        /**
         * Binds the ad assets to the current views. All text views are shown again, since a
         * partner display hides them. The lead gets 4 lines when the image height equals
         * item_height_2_items and 2 otherwise. For app-install ads the source line shows the call
         * to action, and only the first image is used.
         */
        public void displayAd(final NativeAd ad, final NativeContentAdView adView)
        {
            mAdMobTitle.setVisibility(View.VISIBLE);
            mAdMobSummary.setVisibility(View.VISIBLE);
            mAdMobSource.setVisibility(View.VISIBLE);
            mAdMobImgBrand.setVisibility(View.VISIBLE);

            Context context = mAdMobImage.getContext();
            int offset = context.getResources().getDimensionPixelOffset(R.dimen.item_height_2_items);
            mAdMobSummary.setMaxLines(imageHeight == offset ? 4 : 2);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mAdMobImage.getLayoutParams();
            // Portrait cells get a full-width image, 150 dp high on landscape screens and
            // item_height_2_items high on portrait ones; landscape cells get an item_square-wide
            // image at full height.
            if (orientation == INSERT_ORIENTATION_PORTRAIT)
            {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                if (Utils.isScreenLandscape(mContext))
                    params.height = UITools.dpToPx(context, 150);
                else
                    params.height = context.getResources().getDimensionPixelOffset(R.dimen.item_height_2_items);
            }
            else
            {
                params.width = context.getResources().getDimensionPixelOffset(R.dimen.item_square);
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            mAdMobImage.setLayoutParams(params);
            mAdMobImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

            List<NativeAd.Image> images;
            // The asset views are registered before setNativeAd, which ties the ad to the view.
            adView.setHeadlineView(mAdMobTitle);
            adView.setBodyView(mAdMobSummary);
            adView.setImageView(mAdMobImage);
            adView.setAdvertiserView(mAdMobSource);

            if (ad instanceof NativeContentAd)
            {
                mAdMobTitle.setText(((NativeContentAd) ad).getHeadline());
                mAdMobSummary.setText(((NativeContentAd) ad).getBody());
                mAdMobSource.setText(((NativeContentAd) ad).getAdvertiser());

                images = ((NativeContentAd) ad).getImages();
            }
            else
            {
                mAdMobTitle.setText(((NativeAppInstallAd) ad).getHeadline());
                mAdMobSummary.setText(((NativeAppInstallAd) ad).getBody());
                mAdMobSource.setText(((NativeAppInstallAd) ad).getCallToAction());
                images = ((NativeAppInstallAd) ad).getImages();
            }

            if (images != null && !images.isEmpty())
                mAdMobImage.setImageDrawable(images.get(0).getDrawable());

            adView.setNativeAd(ad);
        }

        /**
         * Fills a partner cell: shows the partner at mStartIndexPartner as an image filling the
         * card, opens its url in a custom tab on click, then moves the index on. Example: with 3
         * partners and the index at 2, this cell shows partner 2 and the next one partner 0.
         * Portrait screens use the portrait image; landscape screens use the big or small
         * landscape image by cell orientation, loaded at this slot's width and height.
         */
        public void displayOnlyPartner(int orientation, CardView cardView, int imageHeight, int width)
        {
            cardView.setCardBackgroundColor(Color.WHITE);
            this.orientation = orientation;
            this.imageHeight = imageHeight;

            View decoratorView = orientation == INSERT_ORIENTATION_LANDSCAPE ? mAdMobViewLandscape : mAdMobViewPortrait;
            setAdMobView(decoratorView);

            mAdMobRoot.setVisibility(View.VISIBLE);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            cardView.addView(decoratorView, layoutParams);

            int index = mStartIndexPartner;
            // index must be valid for a non-empty mPartners. refresh draws it inside the list's
            // bounds and the wrap below keeps it there.
            final Insertion.Partner partner = BaseHomeActivity.mInsertion != null && BaseHomeActivity.mInsertion.mPartners != null && !BaseHomeActivity.mInsertion.mPartners.isEmpty() ? BaseHomeActivity.mInsertion.mPartners.get(index) : null;

            // On masque tout sauf la view limage
            mAdMobTitle.setVisibility(View.GONE);
            mAdMobSummary.setVisibility(View.GONE);
            mAdMobSource.setVisibility(View.GONE);
            mAdMobImgBrand.setVisibility(View.GONE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mAdMobImage.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.rightMargin = 0;
            mAdMobImage.setLayoutParams(params);
            mAdMobImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

            mAdMobImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (partner != null)
                        ChromeCustomTabs.launchStandardTab(mActivity, partner.url);
                }
            });

            String url = "";
            if (partner != null)
            {
                if(!Utils.isScreenLandscape(mContext))
                    url = partner.img_portrait;
                else
                    url = orientation == INSERT_ORIENTATION_LANDSCAPE ? partner.img_big_landscape : partner.img_small_landscape;
            }

            // override asks Glide for an image at the slot's width and height; a failed load shows
            // img_default.
            Glide.with(mAdMobImage.getContext()).load(url).override(width, imageHeight).fitCenter().error(R.drawable.img_default).crossFade().into(mAdMobImage);

            ++mStartIndexPartner;
            if (BaseHomeActivity.mInsertion != null && mStartIndexPartner >= BaseHomeActivity.mInsertion.mPartners.size())
                mStartIndexPartner = 0;
        }

        /**
         * Shows the next partner in the ad views after a failed ad, with the same rotation as
         * displayOnlyPartner. The image is the big or small landscape one by cell orientation,
         * sized to the ad root's current width and height; the texts stay hidden, and without a
         * partner no image is loaded.
         */
        public void displayPartner()
        {
            int index = mStartIndexPartner;
            final Insertion.Partner partner = BaseHomeActivity.mInsertion != null && BaseHomeActivity.mInsertion.mPartners != null && !BaseHomeActivity.mInsertion.mPartners.isEmpty() ? BaseHomeActivity.mInsertion.mPartners.get(index) : null;

            // On masque tout sauf la view limage
            mAdMobTitle.setVisibility(View.GONE);
            mAdMobSummary.setVisibility(View.GONE);
            mAdMobSource.setVisibility(View.GONE);
            mAdMobImgBrand.setVisibility(View.GONE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mAdMobImage.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.rightMargin = 0;
            mAdMobImage.setLayoutParams(params);
            mAdMobImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

            mAdMobImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (partner != null)
                        ChromeCustomTabs.launchStandardTab(mActivity, partner.url);
                }
            });

            if (partner != null)
            {
                String url = orientation == INSERT_ORIENTATION_LANDSCAPE ? partner.img_big_landscape : partner.img_small_landscape;
                Glide.with(mAdMobImage.getContext()).load(url).override(mAdMobRoot.getWidth(), mAdMobRoot.getHeight()).fitCenter().error(R.drawable.img_default).crossFade().into(mAdMobImage);
            }

            ++mStartIndexPartner;
            if (mStartIndexPartner >= BaseHomeActivity.mInsertion.mPartners.size())
                mStartIndexPartner = 0;
        }
    }

}
