/*
 * Models one news article that Gson fills from JSON through the @SerializedName keys and that
 * travels between Android components as a Parcelable, with a nested static type for each JSON
 * sub-object. Read-only helpers classify the article by section and type slug, find the lead image
 * or video by media_id "0", and build image URLs by joining the host, folder, crop and file name
 * fields of Image, Avatar and Standard. changeTags rewrites the HTML in mBody through a fixed
 * sequence of passes, each reading the current mBody and storing its result back, so each pass
 * sees the previous pass's output. One pass finishes asynchronously, and the Brightcove pass reads
 * the screen through mContext, which neither Gson nor the Parcel path sets. Every Parcelable type
 * here reads its fields in exactly the order it writes them, so the two methods must change
 * together.
 */
package com.zenlano.lib.objects;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.Surface;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.annotations.SerializedName;
import com.zenlano.lib.Constant;
import com.zenlano.lib.R;
import com.zenlano.lib.tools.HtmlParser;
import com.zenlano.lib.tools.Parser;
import com.zenlano.lib.tools.UITools;
import com.zenlano.lib.tools.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

/**
 * Fields are public and mutable. Most helpers dereference mType, mSection, mSources or mTeams
 * without a null check, relying on the non-null defaults set by the no-argument constructor.
 */
public class Article implements Parcelable {

    public static final String IMAGE_TYPE_LANDSCAPE = "paysage";
    /**
     * IMAGE_TYPE_PANORAMIC and IMAGE_TYPE_PANORAMIQUE hold the same text. These constants are type
     * values that the image URL helpers match, ignoring case, against Standard.type.
     */
    private static final String IMAGE_TYPE_PANORAMIC = "panoramique";
    public static final String IMAGE_TYPE_PANORAMIQUE = "panoramique";
    public static final String IMAGE_TYPE_PORTRAIT = "portrait";
    public static final String IMAGE_TYPE_SQUARE = "carre";

	/**
	 * Log tag passed to every Log.e call in this class, nested types included.
	 */
	public static final String TAG = "Article";

    /**
     * Gson reads each field from the JSON key named in the annotation above it. A key missing from
     * the JSON leaves the default set by the no-argument constructor in place.
     */
    @SerializedName("id")
    public String mId;
    @SerializedName("section")
    public String mSection;
    @SerializedName("type")
    public Type mType;
    @SerializedName("subtype")
    public Type mSubtype;
    @SerializedName("title")
    public String mTitle;
    @SerializedName("lead")
    public String mLead;
    @SerializedName("url")
    public String mUrl;
    @SerializedName("published_at")
    public String mPublishedAt;
    @SerializedName("edited_at")
    public String mEditedAt;
    @SerializedName("body")
    public String mBody;
    @SerializedName("channel")
    public Type mChannel;
    /**
     * The getters below read only the first element of mSources, mAuthors, mTopics and
     * mCollections. An empty list makes them return an empty string, or null for the related
     * links.
     */
    @SerializedName("sources")
    public List<Type> mSources;
    @SerializedName("authors")
    public List<Author> mAuthors;
    @SerializedName("topics")
    public List<Type> mTopics;
    @SerializedName("appetence")
    public String mAppetence;
    @SerializedName("images")
    public List<Image> mImages;
    @SerializedName("collections")
    public List<Collection> mCollections;
    @SerializedName("comments")
    public List<Comment> mComments;
    /**
     * Kept as text as it arrives. getNbComments parses it on each call, and addComment overwrites
     * it with the incremented value.
     */
    @SerializedName("comments_nb")
    public String mCommentsNb;
    @SerializedName("comments_open")
    public boolean mCommentsOpen;
    @SerializedName("stock_exchanges")
    public StockExchanges mStockExchanges;
    @SerializedName("blog")
    public Blog mBlog;
    @SerializedName("slides")
    public List<Image> mSlides;
    @SerializedName("videos")
    public List<Video> mVideos;
    @SerializedName("tweets")
    public List<Tweet> mTweets;
    /**
     * getMatchStatus treats exactly "1" as a match in progress and any other value, empty
     * included, as finished.
     */
    @SerializedName("ongoing")
    public String mOnGoing;
    /**
     * displayScore needs exactly two entries here, each with a non-empty score.
     */
    @SerializedName("teams")
    public List<Team> mTeams;
    /**
     * Nested articles are parceled recursively through Article.CREATOR, and their own transient
     * fields are not carried along.
     */
    @SerializedName("articles")
    public List<Article> mArticles;

    /**
     * Both fields are transient, so Gson skips them, and writeToParcel does not write them. An
     * article rebuilt from a Parcel starts with false and an empty string.
     */
    public transient boolean mIsRead = false;
    public transient String mInsertion = "";

    /**
     * Twenty-four upper-case three-letter codes. hasFlag and getFlagPath upper-case the team's
     * flag before comparing, so a lookup ignores the case of its input.
     */
    private static final String[] mFlags = { "ALB", "AUT", "BEL", "CRO", "CZE", "ENG", "ESP", "FRA",
            "GER", "HUN", "IRL", "ISL", "ITA", "NIR", "POL", "POR", "ROU", "RUS", "SLO", "SUI",
            "SWE", "TUR", "UKR", "WAL" };



    /**
     * Transient and never parceled, so it is null unless it was passed to the full constructor or
     * set through setmContext. changeBrightCoveEmbed needs it to size the player.
     */
    public transient Context mContext;

    /**
     * Required by the Parcelable contract. createFromParcel delegates to the Parcel constructor,
     * which must read fields in the order writeToParcel writes them.
     */
    public static final Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>() {
        @Override
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        @Override
        public Article[] newArray(int size) {
            return new Article[size];
        }
    };

    /**
     * Gives every reference field a non-null value: an empty string, an empty list or an empty
     * nested object. The slug comparisons and writeToParcel therefore work on an article that
     * holds no data.
     */
    public Article() {
        mId = "";
        mSection = "";
        mType = new Type();
        mSubtype = new Type();
        mTitle = "";
        mLead = "";
        mUrl = "";
        mPublishedAt = "";
        mEditedAt = "";
        mBody = "";
        mChannel = new Type();
        mSources = new ArrayList<>();
        mAuthors = new ArrayList<>();
        mTopics = new ArrayList<>();
        mAppetence = "";
        mImages = new ArrayList<>();
        mCollections = new ArrayList<>();
        mComments = new ArrayList<>();
        mCommentsNb = "";
        mCommentsOpen = false;
        mStockExchanges = new StockExchanges();
        mBlog = new Blog();
        mSlides = new ArrayList<>();
        mVideos = new ArrayList<>();
        mTweets = new ArrayList<>();
        mOnGoing = "";
        mTeams = new ArrayList<>();
        mArticles = new ArrayList<>();
    }

    /**
     * this() runs first, so the lists already exist for readTypedList to fill and the transient
     * fields get their defaults. The reads below mirror writeToParcel one for one.
     */
    public Article(Parcel in) {
        this();
        mId = in.readString();
        mSection = in.readString();
        // Nested Type, StockExchanges and Blog values are read inline through their CREATOR rather
        // than with readParcelable. This matches the writer side, which calls their writeToParcel
        // directly.
        mType = Type.CREATOR.createFromParcel(in);
        mSubtype = Type.CREATOR.createFromParcel(in);
        mTitle = in.readString();
        mLead = in.readString();
        mUrl = in.readString();
        mPublishedAt = in.readString();
        mEditedAt = in.readString();
        mBody = in.readString();
        mChannel = Type.CREATOR.createFromParcel(in);
        in.readTypedList(mSources, Type.CREATOR);
        in.readTypedList(mAuthors, Author.CREATOR);
        in.readTypedList(mTopics, Type.CREATOR);
        mAppetence = in.readString();
        in.readTypedList(mImages, Image.CREATOR);
        in.readTypedList(mCollections, Collection.CREATOR);
        in.readTypedList(mComments, Comment.CREATOR);
        mCommentsNb = in.readString();
        // The boolean travels as an int: 1 becomes true and any other value becomes false.
        mCommentsOpen = in.readInt() == 1 ? true : false;
        mStockExchanges = StockExchanges.CREATOR.createFromParcel(in);
        mBlog = Blog.CREATOR.createFromParcel(in);
        in.readTypedList(mSlides, Image.CREATOR);
        in.readTypedList(mVideos, Video.CREATOR);
        in.readTypedList(mTweets, Tweet.CREATOR);
        mOnGoing = in.readString();
        in.readTypedList(mTeams, Team.CREATOR);
        in.readTypedList(mArticles, Article.CREATOR);
    }

    /**
     * Stores every argument as given, lists and nested objects included, with no copying. clone is
     * the caller shown here.
     */
    public Article(boolean isRead, String insertion, String mId, String mSection, Type mType, Type mSubtype,
                   String mTitle, String mLead, String mUrl, String mPublishedAt, String mEditedAt,
                   String mBody, Type mChannel, List<Type> mSources, List<Author> mAuthors,
                   List<Type> mTopics, String mAppetence, List<Image> mImages,
                   List<Collection> mCollections, List<Comment> mComments, String mCommentsNb,
                   boolean mCommentsOpen, StockExchanges mStockExchanges, Blog mBlog, List<Image> mSlides,
                   List<Video> mVideos, List<Tweet> mTweets, String mOnGoing, List<Team> mTeams,
                   List<Article> mArticles, Context context) {
        this.mIsRead = isRead;
        this.mInsertion = insertion;
        this.mId = mId;
        this.mSection = mSection;
        this.mType = mType;
        this.mSubtype = mSubtype;
        this.mTitle = mTitle;
        this.mLead = mLead;
        this.mUrl = mUrl;
        this.mPublishedAt = mPublishedAt;
        this.mEditedAt = mEditedAt;
        this.mBody = mBody;
        this.mChannel = mChannel;
        this.mSources = mSources;
        this.mAuthors = mAuthors;
        this.mTopics = mTopics;
        this.mAppetence = mAppetence;
        this.mImages = mImages;
        this.mCollections = mCollections;
        this.mComments = mComments;
        this.mCommentsNb = mCommentsNb;
        this.mCommentsOpen = mCommentsOpen;
        this.mStockExchanges = mStockExchanges;
        this.mBlog = mBlog;
        this.mSlides = mSlides;
        this.mVideos = mVideos;
        this.mTweets = mTweets;
        this.mOnGoing = mOnGoing;
        this.mTeams = mTeams;
        this.mArticles = mArticles;
        mContext = context;
    }

    /**
     * Compares the section name, ignoring case, against a fixed set of labels and returns the
     * matching color resource. A null or unknown section falls back to colorTextDark. Two
     * different labels share colorExpressYourself. Example: "SPORT" matches "Sport" and returns
     * colorSport.
     */
    public static int getSectionColor(Context context, String section) {
        if (section != null) {
            if (section.equalsIgnoreCase("A la Une"))
                return context.getResources().getColor(R.color.colorApp);

            if (section.equalsIgnoreCase("Économie & entreprises"))
                return context.getResources().getColor(R.color.colorEcoEntreprise);

            if (section.equalsIgnoreCase("Culture & médias"))
                return context.getResources().getColor(R.color.colorExpressYourself);

            if (section.equalsIgnoreCase("Opinions & Express Yourself"))
                return context.getResources().getColor(R.color.colorExpressYourself);

            if (section.equalsIgnoreCase("Conso & argent"))
                return context.getResources().getColor(R.color.colorConsoArgent);

            if (section.equalsIgnoreCase("Sport"))
                return context.getResources().getColor(R.color.colorSport);

            if (section.equalsIgnoreCase("Sciences & découvertes"))
                return context.getResources().getColor(R.color.colorSciencesEtDecouverte);

            if (section.equalsIgnoreCase("Emploi & Management"))
                return context.getResources().getColor(R.color.colorEmploiEtManagement);
        }

        return context.getResources().getColor(R.color.colorTextDark);
    }

    /**
     * True when the lower-cased section contains "images" anywhere, or when it equals "En vidéos"
     * ignoring case. mSection must not be null.
     */
    public boolean isSectionImage() {
        return mSection.toLowerCase().contains("images") || mSection.equalsIgnoreCase("En vidéos");
    }

    public boolean isSectionStyle() {
        return mSection.equalsIgnoreCase("Styles");
    }

    /**
     * && binds tighter than ||, so this is true in two cases: type slug "Video" with a lead video
     * present, or type slug "article" with subtype slug "video". A "Video" article with no video
     * entry that has media_id "0" and a non-blank video returns false.
     */
    public boolean isTypeVideo() {
        return mType.slug.equalsIgnoreCase("Video") && getLeadVideo() != null ||
                mType.slug.equalsIgnoreCase("article") && mSubtype.slug.equalsIgnoreCase("video");
    }

    public boolean isTypeGallery() {
        return mType.slug.equalsIgnoreCase("diaporama");
    }

    public boolean isTypeGroupement() {
        return mType.slug.equalsIgnoreCase("groupement");
    }

    /**
     * Looks only at the first source. An empty list returns false before get(0) is reached.
     */
    public boolean isTypeExpressYourself() {
        return !mSources.isEmpty() && mSources.get(0).slug.equalsIgnoreCase("express-yourself");
    }

    public boolean isTypeBlog() {
        return mType.slug.equalsIgnoreCase("postblog");
    }

    public boolean isTypeLive() {
        return mType.slug.equalsIgnoreCase("live");
    }

    /**
     * Turns a date string into epoch milliseconds. Text without a colon is read as a number of
     * milliseconds, so "1000" gives 1000, while non-numeric text, the empty string included, gives
     * the current time. Text with a colon is parsed with FORMAT_DATE_FROM, and a parse failure is
     * logged and also yields the current time. Callers therefore get a timestamp of now for
     * unreadable text, never an exception. The argument must not be null.
     */
    public static long stringToLong(String published_at) {
        if (!published_at.contains(":")) {
            try {
                return Long.valueOf(published_at);
            } catch (NumberFormatException ex) {
                return System.currentTimeMillis();
            }
        }

        if (published_at.equals("")) {
            return System.currentTimeMillis();
        }

        long result = System.currentTimeMillis();

        try {
            // Control characters are removed first, so one at the start or inside the text does
            // not stop the parse.
            result = FORMAT_DATE_FROM.parse(published_at.replaceAll("\\p{Cntrl}", "")).getTime();
        } catch (ParseException e) {
            Log.e(TAG, "Erreur lors de la conversion string -> long", e);
        }

        return result;
    }

    public boolean isRead() {
        return mIsRead;
    }

    /**
     * Pattern that stringToLong uses for text containing a colon. It uses the device's default
     * locale and time zone, and kk is the hour field counted from 1 to 24.
     */
    public static final DateFormat FORMAT_DATE_FROM = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.getDefault());

    /**
     * FORMAT_DATE_DETAIL and FORMAT_DATE_UPDATE share one pattern: day/month/year, then the
     * literal à, then hour:minute. The quoted parts are copied as they stand.
     */
    private static final DateFormat FORMAT_DATE_DETAIL = new SimpleDateFormat("dd'/'MM'/'yyyy 'à' kk':'mm", Locale.getDefault());
    private static final DateFormat FORMAT_DATE_UPDATE = new SimpleDateFormat("dd'/'MM'/'yyyy 'à' kk':'mm", Locale.getDefault());
    /**
     * Hour and minute only, used by getUpdateTime.
     */
    private static final DateFormat FORMAT_TIME_UPDATE = new SimpleDateFormat("kk':'mm", Locale.getDefault());

    /**
     * A fixed set of type slugs can be displayed on every device. "quiz" and "test" count only
     * when Constant.IS_TABLET is false, so on a tablet they return false.
     */
    public boolean isArticleDisplayable() {
        return mType.slug.equalsIgnoreCase("article") ||
                mType.slug.equalsIgnoreCase("postblog") ||
                mType.slug.equalsIgnoreCase("video") ||
                mType.slug.equalsIgnoreCase("diaporama") ||
                mType.slug.equalsIgnoreCase("depeche") ||
                mType.slug.equalsIgnoreCase("conseil") ||
                mType.slug.equalsIgnoreCase("articleugc") ||
                mType.slug.equalsIgnoreCase("live") ||
                (!Constant.IS_TABLET && (mType.slug.equalsIgnoreCase("quiz") ||
                        mType.slug.equalsIgnoreCase("test")));
    }

    /**
     * Tests the cases in a fixed order and returns the first match. A video article whose first
     * source is express-yourself therefore gets picto_video, not picto_yourself. -1 means no icon.
     */
    public int getIconResource() {
        return isTypeVideo() ? R.drawable.picto_video : isTypeGallery() ? R.drawable.picto_galery :
                isTypeExpressYourself() ? R.drawable.picto_yourself : isTypeBlog() ? R.drawable.picto_blog :
                isTypeLive() ? R.drawable.picto_live : -1;
    }

    /**
     * The lead image is the first entry whose media_id is exactly "0". Returns null when there is
     * none.
     */
    public Image getLeadImage() {
        if (mImages != null && !mImages.isEmpty()) {
            for (Image image : mImages) {
                if (image.media_id.equals("0")) {
                    return image;
                }
            }
        }

        return null;
    }

    /**
     * Passes -1 as the height, which the Image URL builder treats as width-only.
     */
    public String getLeadImageUrl(String type, int width) {
        return getLeadImageUrl(type, width, -1);
    }

    /**
     * Builds the URL with ignoreStandard false, so a Standard whose type matches wins over
     * default_crop plus the requested size. Returns null when there are no images or no lead
     * image.
     */
    public String getLeadImageUrl(String type, int width, int height) {
        if (mImages != null && !mImages.isEmpty()) {
            Image image = getLeadImage();

            if (image != null) {
                return image.getImage(type, width, height, false);
            }
        }

        return null;
    }

    /**
     * Looks up the first Standard of the lead image whose type equals the argument, ignoring case,
     * and passes its coordinates and size to getImageDynamiqueCrop. Without a match, -1 for all
     * four values leaves out the crop segment. The Standard's fields must hold integer text, or
     * Integer.parseInt throws.
     */
    public String getLeadImageUrlDynamiqueCrop(String type, int width, int height) {
        if (mImages != null && !mImages.isEmpty()) {
            Image image = getLeadImage();
            Standard matchedStandard = null;

            if (image != null) {
                for (Standard standard : image.standard) {
                    if (standard.type.toLowerCase().equals(type.toLowerCase())) {
                        matchedStandard = standard;
                        break;
                    }
                }
            }

            if (image != null && matchedStandard != null) {
                return image.getImageDynamiqueCrop(Integer.parseInt(matchedStandard.axis_x), Integer.parseInt(matchedStandard.axis_y),
                        Integer.parseInt(matchedStandard.width), Integer.parseInt(matchedStandard.height), width, height);
            } else if (image != null) {
                return image.getImageDynamiqueCrop(-1, -1, -1, -1, width, height);
            }
        }

        return null;
    }

	/**
	 * Same lookup as the dynamic crop variant, but the loop has no break, so when several
	 * standards share the type, the last one is used. The result comes from getImageFill, which
	 * ends with a fill resize instead of default_crop.
	 */
	public String getLeadImageUrlFill(String type, int width, int height) {
		if (mImages != null && !mImages.isEmpty()) {
			Image image = getLeadImage();
            Standard matchedStandard = null;

            if (image != null) {
                for (Standard standard : image.standard) {
                    if (standard.type.toLowerCase().equals(type.toLowerCase())) {
                        matchedStandard = standard;
                    }
                }
            }

            if (image != null && matchedStandard != null) {
                return image.getImageFill(Integer.parseInt(matchedStandard.axis_x), Integer.parseInt(matchedStandard.axis_y),
                        Integer.parseInt(matchedStandard.width), Integer.parseInt(matchedStandard.height), width, height);
            } else if (image != null) {
                return image.getImageFill(-1, -1, -1, -1, width, height);
            }
		}

		return null;
	}

    /**
     * Joins caption and credits with one space, so an image with both empty yields a single space.
     * No lead image yields an empty string.
     */
    public String getLeadImageCaption() {
        Image image = getLeadImage();

        if (image == null) {
            return "";
        }

        return image.caption + " " + image.credits;
    }

    /**
     * Returns the first image whose media_id equals the argument, or null when none matches.
     * changeImageTagHtml uses it to resolve img tags in the body.
     */
    public Image getImageById(String id) {
        if (mImages != null && !mImages.isEmpty()) {
            for (Image image : mImages) {
                if (image.media_id.equals(id)) {
                    return image;
                }
            }
        }

        return null;
    }

    /**
     * Picks the first video with media_id "0" and a non-blank video value. An entry that throws
     * NullPointerException, such as a null element or a null media_id, is logged and skipped, so
     * the search goes on.
     */
    public Video getLeadVideo() {
        if (mVideos != null && !mVideos.isEmpty()) {
            for (Video video : mVideos) {
                try {
                    if (video.media_id.equals("0") && !Utils.isBlank(video.video)) {
                        return video;
                    }
                } catch (NullPointerException ex) {
                    Log.e(TAG, "getLeadVideo: null pointer exception", ex);
                }
            }
        }

        return null;
    }

    /**
     * Returns the first tweet whose id equals the argument. When it returns null, changeTweetTag
     * leaves the tag in place.
     */
    public Tweet getTweetById(String id) {
        if (mTweets != null && !mTweets.isEmpty()) {
            for (Tweet tweet : mTweets) {
                if (tweet.id.equals(id)) {
                    return tweet;
                }
            }
        }

        return null;
    }

    /**
     * Returns "" only when mChannel is null. A channel with a null slug returns null.
     */
    public String getChannelSlug() {
        return mChannel == null ? "" : mChannel.slug;
    }

    public String getAuthor() {
        return mAuthors != null && !mAuthors.isEmpty() ? mAuthors.get(0).name : "";
    }

    public String getAuthorUsername() {
        return mAuthors != null && !mAuthors.isEmpty() ? mAuthors.get(0).username : "";
    }

    public String getSourceName() {
        return mSources != null && !mSources.isEmpty() ? mSources.get(0).name : "";
    }

    public String getSourceSlug() {
        return mSources != null && !mSources.isEmpty() ? mSources.get(0).slug : "";
    }

    /**
     * Express Yourself content overrides the topics list, so getTopicName and getTopicSlug return
     * fixed values whenever the first source is express-yourself.
     */
    public String getTopicName() {
        if (isTypeExpressYourself()) {
            return "Express Yourself";
        }

        return mTopics != null && !mTopics.isEmpty() ? mTopics.get(0).name : "";
    }

    public String getTopicSlug() {
        if (isTypeExpressYourself())
            return "express-yourself";

        return mTopics != null && !mTopics.isEmpty() ? mTopics.get(0).slug : "";
    }

    public String getCollectionName() {
        return mCollections != null && !mCollections.isEmpty() ? mCollections.get(0).title : "";
    }

    /**
     * A missing object and an empty code both return null, so callers only need a null test.
     */
    public StockExchanges getStockExchanges() {
        return mStockExchanges == null ? null : mStockExchanges.code.equals("") ? null : mStockExchanges;
    }

    public String getBlogName() {
        return mBlog == null ? "" : mBlog.name;
    }

    /**
     * Empty strings count as the same day. Otherwise both strings go through stringToLong, and
     * only the day-of-month fields are compared.
     */
    public boolean isPublishedDayEqualToUpdateDay() {
        if (mPublishedAt.equals("") || mEditedAt.equals("")) {
            return true;
        }

        Calendar published = Calendar.getInstance();

        published.setTimeInMillis(stringToLong(mPublishedAt));

        Calendar updated = Calendar.getInstance();

        updated.setTimeInMillis(stringToLong(mEditedAt));

        if (published.get(Calendar.DATE) == updated.get(Calendar.DATE)) {
            return true;
        }

        return false;
    }

    /**
     * Same shape as the day check, but compares only the hour-of-day fields, so the minutes play
     * no part.
     */
    public boolean isPublishedHourEqualToUpdateHour() {
        if (mPublishedAt.equals("") || mEditedAt.equals("")) {
            return true;
        }

        Calendar published = Calendar.getInstance();

        published.setTimeInMillis(stringToLong(mPublishedAt));

        Calendar updated = Calendar.getInstance();

        updated.setTimeInMillis(stringToLong(mEditedAt));

        if (published.get(Calendar.HOUR_OF_DAY) == updated.get(Calendar.HOUR_OF_DAY)) {
            return true;
        }

        return false;
    }

    /**
     * Null gives "". Any other value is formatted, even unreadable text, because stringToLong
     * supplies the current time for text it cannot read.
     */
    public String getPublishedDate() {
        return mPublishedAt == null ? "" : FORMAT_DATE_DETAIL.format(new Date(stringToLong(mPublishedAt)));
    }

    public String getUpdateDate() {
        return mEditedAt == null ? "" : FORMAT_DATE_UPDATE.format(new Date(stringToLong(mEditedAt)));
    }

    public String getUpdateTime() {
        return mEditedAt == null ? "" : FORMAT_TIME_UPDATE.format(new Date(stringToLong(mEditedAt)));
    }

    /**
     * Returns the first collection's related links without the link that points back to this
     * article, matched by id ignoring case. Returns null when there is no collection or it has no
     * links.
     */
    public List<RelatedLinks> getRelativeLinks() {
        if (mCollections != null && !mCollections.isEmpty()) {
            List<RelatedLinks> links = mCollections.get(0).getRelativeLinks();

            if (links == null || links.isEmpty()) {
                return null;
            }

            // The removal works on a copy, so the collection's own list keeps all its links.
            List<RelatedLinks> noRefId = new ArrayList<>();

            noRefId.addAll(links);

            for (RelatedLinks link : noRefId) {
                if (link.id.equalsIgnoreCase(mId)) {
                    // Only the first matching link is removed. The break right after the removal
                    // stops the for-each loop before its iterator would throw
                    // ConcurrentModificationException.
                    noRefId.remove(link);
                    break;
                }
            }

            return noRefId;
        }

        return null;
    }

    /**
     * An empty or non-numeric count is logged and read as 0.
     */
    public int getNbComments() {
        int nbComments = 0;

        try {
            nbComments = Integer.parseInt(mCommentsNb);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Erreur lors de la récupération du nombre de commentaires", e);
        }

        return nbComments;
    }

    /**
     * Recomputes the count from the current text, so "" becomes "1" and "4" becomes "5". The
     * comment then goes to index 0, so the newest comment comes first.
     */
    public void addComment(Comment comment) {
        mCommentsNb = String.valueOf(getNbComments() + 1);

        mComments.add(0, comment);
    }

    /**
     * True only for exactly two teams whose scores are both non-empty.
     */
    public boolean displayScore() {
        return mTeams.size() == 2 && !mTeams.get(0).score.equals("") && !mTeams.get(1).score.equals("");
    }

    /**
     * A null team returns false. Otherwise the flag is upper-cased with the default locale and
     * compared to mFlags, so "fra" matches "FRA".
     */
    public boolean hasFlag(Team team) {
        if (team == null) {
            return false;
        }

        String flag = team.flag.toUpperCase(Locale.getDefault());

        for (String f : mFlags) {
            if (f.equals(flag)) {
                return true;
            }
        }

        return false;
    }

    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Same matching as hasFlag, but returns the path of the SVG asset named after the matched
     * code, or null.
     */
    public String getFlagPath(Team team) {
        if (team == null) {
            return null;
        }

        String flag = team.flag.toUpperCase(Locale.getDefault());

        for (String f : mFlags) {
            if (f.equals(flag)) {
                return "file:///android_asset/images/flag_" + f + ".svg";
            }
        }

        return null;
    }

    /**
     * mOnGoing must not be null. Only "1" selects the in-progress string.
     */
    public String getMatchStatus(Context context) {
        if (mOnGoing.equals("1")) {
            return context.getString(R.string.in_progress);
        }

        return context.getString(R.string.terminate);
    }

    /**
     * The steps run in this order on purpose. changeIframeTag runs first so it rewrites only the
     * iframes already in the body, not those made by changeVideoTag. addMelsadex runs last so the
     * iframe, blockquote and script markup added by the earlier steps can stop the ad marker from
     * being inserted.
     */
    public void changeTags() {
        // Every step except changeInstagramTag and addMelsadex parses the current mBody with Jsoup
        // and stores its result back, so each step sees the markup the previous one left.
        // changeInstagramTag only starts requests.
        changeIframeTag();
        changeImageTagHtml();
        changeVideoTag();
        changeBrightCoveEmbed("div[type=embed_brightcove]");
        changeTweetTag();
        changeFacebookTag();
        changeInstagramTag();
        changeGroupementLinks();
        addMelsadex();
    }


    /**
     * Replaces each img that carries a media_id with a full-width image built from the matching
     * Image. A span holding the caption follows it, with a credit element for the credits inside
     * the span. An img whose id has no matching Image stays as it is.
     */
    private void changeImageTagHtml() {
        final Document document = Jsoup.parse(mBody);

        // get all the attached image
        final Elements media = document.select("img[media_id]");

        // Returning here leaves mBody exactly as it was, without the re-serialization done at the
        // end.
        if (media.size() == 0) {
            return;
        }

        for (int i = 0; i < media.size(); i++) {
            final Element src = media.get(i);

            final Image image = getImageById(src.attr("media_id"));

            if (image != null) {
                // Image
                Element img = new Element(Tag.valueOf("img"), "");
                img.attr("width", "100%");

                // ignoreStandard is true, so even when a portrait Standard exists, the URL uses
                // default_crop (when it is set) with the screen width and no height.
                img.attr("src", image.getImage("portrait", Constant.SCREEN_WIDTH, -1, true));

                src.replaceWith(img);

                //Legende
                Element legend = new Element(Tag.valueOf("span"), "");
                legend.attr("class", "font-credit");
                legend.text(image.caption.trim());

                // The caption span goes right after the new img. The credit element is then nested
                // inside that span rather than placed beside it.
                img.after(legend);

                //Image credit
                Element credit = new Element(Tag.valueOf("credit"), "");
                credit.attr("class", "font-credit");
                credit.text(image.credits.trim());
                legend.appendChild(credit);
            }
        }

        // Only the body's child elements are kept, so the stored markup carries no html, head or
        // body wrapper into the next step.
        mBody = document.body().children().outerHtml();
    }

    /**
     * Turns each video tag that has a media_id into an iframe embed for the dailymotion or youtube
     * player named in its player attribute, using the media_id as the video id. Tags with any
     * other player stay unchanged.
     */
    private void changeVideoTag() {
        final Document document = Jsoup.parse(mBody);

        // get all the attached videos
        final Elements media = document.select("video[media_id]");

        if (media.size() == 0) {
            return;
        }

        for (int i = 0; i < media.size(); i++) {
            final Element src = media.get(i);

            final String id = src.attr("media_id");
            final String player = src.attr("player");
            String url = null;

            if (player.equalsIgnoreCase("dailymotion")) {
                url = "http://www.dailymotion.com/embed/video/" + id;
            } else if (player.equalsIgnoreCase("youtube")) {
                url = "http://www.youtube.com/embed/" + id;
            }

            if (url != null) {
                // Embedded player
                Element i_frame = new Element(Tag.valueOf("iframe"), "");
                i_frame.attr("width", "100%");
                i_frame.attr("scrolling", "no");
                i_frame.attr("frameborder", "0");
                i_frame.attr("allowscriptaccess", "always");
                i_frame.attr("allowfullscreen", "true");

                i_frame.attr("src", url);

                // These iframes are created after changeIframeTag has run, so they keep the
                // allowscriptaccess and allowfullscreen attributes that the iframe rebuild does
                // not copy.
                src.replaceWith(i_frame);
            }
        }

        mBody = document.body().children().outerHtml();
    }

    /**
     * Replaces each Brightcove embed div with a video element whose data attributes are cut out of
     * the div's first iframe src, then makes sure a player script is present. For a live type, the
     * script follows every video. Otherwise one script is appended to the body, unless a script
     * with "brightcove" in its src already exists. Like changeGroupementLinks, it stores mBody
     * back even when nothing matched.
     */
    private void changeBrightCoveEmbed(String brightHtmlDiv)
    {
        final Document document = Jsoup.parse(mBody);

        final Elements divSelect = document.select(brightHtmlDiv);
        // These are declared outside the loop, so the values parsed from the last div are the ones
        // used for the shared script appended after the loop.
        String data_application_id = "";
        String data_account = "";
        String data_player = "";
        String data_embed = "";
        for(Element div : divSelect)
        {
            Elements iframe = div.select("iframe");

            // Each matched div must contain at least one iframe, since get(0) on an empty
            // selection throws.
            String src = iframe.get(0).attr("src");

            if (src != null) {

                // Parsing is by position. The search for '/' starts at index 7, the text after
                // that slash up to the next '/' is the account, then up to '_' is the player, then
                // up to the next '/' is the embed. Everything after the first '=' is the video id.
                // Example: a seven-character scheme prefix, host h, then /A/P_E/x?v=9 give A, P, E
                // and 9.
                final int data_account_index = 7;
                final int data_start_index = src.indexOf("/", data_account_index) + 1;
                final int data_end_index = src.indexOf("/", data_start_index);

                final int data_player_start_index = data_end_index + 1;
                final int data_end_player_index = src.indexOf("_", data_player_start_index);

                final int data_embed_start_index = data_end_player_index + 1;
                final int data_embed_end_index = src.indexOf("/", data_embed_start_index);


                data_account = (String) src.subSequence(data_start_index, data_end_index);

                final String data_video_id = (String) src.subSequence(src.indexOf("=") + 1, src.length());

                data_player = (String) src.subSequence(data_player_start_index, data_end_player_index);

                data_embed = (String) src.subSequence(data_embed_start_index, data_embed_end_index);

                // Height in CSS pixels at 16:9, from the screen width divided by the density, less
                // 30. Example on a phone: width 1080 and density 3 give 360 - 30 = 330, then 330 *
                // 9 / 16 = 185 after integer division.
                int height = 0;
                if (!Constant.IS_TABLET) {
                    height = (int) (UITools.getScreenWidth(mContext) / UITools.getScreenDensity(mContext) - 30) * 9 / 16;
                } else if (UITools.getDisplayRotation(mContext) == Surface.ROTATION_0 || UITools.getDisplayRotation(mContext) == Surface.ROTATION_180) {
                    // On tablets, rotation values 0 or 2 subtract a further 40, values 1 or 3
                    // subtract the detail padding dimension, and any other value uses half the
                    // width without the 16:9 ratio.
                    height = (int) (UITools.getScreenWidth(mContext) / UITools.getScreenDensity(mContext) - 30 - 40) * 9 / 16;
                } else if (UITools.getDisplayRotation(mContext) == Surface.ROTATION_270 || UITools.getDisplayRotation(mContext) == Surface.ROTATION_90) {
                    height = (int) (UITools.getScreenWidth(mContext) / UITools.getScreenDensity(mContext) - 30 - mContext.getResources().getDimension(R.dimen.detail_article_padding)) * 9 / 16;
                } else {
                    height = (int) (UITools.getScreenWidth(mContext) / UITools.getScreenDensity(mContext) / 2);
                }
                final Element video = new Element(Tag.valueOf("video"), "");

                video.attr("width", "100%");
                video.attr("height", height + "px");
                video.attr("data-account", data_account);
                video.attr("data-type", "brightcove");
                video.attr("data-video-id", data_video_id);
                video.attr("data-player", data_player);
                video.attr("data-embed", data_embed);
                video.attr("data-application-id", data_application_id);

                video.attr("class", "video-js");
                video.attr("controls", "");

                // The replacement is a video element of class video-js with controls. After this,
                // the div and its iframe are gone from the body.
                div.replaceWith(video);

                // This compares the type's name, whereas isTypeLive compares its slug.
                if (mType.name.equalsIgnoreCase("live")) {
                    video.after(generateBrightcoveScript(data_account, data_player, data_embed));
                }

            }
        }

        // Skipped when no div matched, so bodies without Brightcove embeds get no script.
        if (divSelect.size() > 0 && !mType.name.equalsIgnoreCase("live")){

            Elements scriptSelector = document.select("script");
            boolean isBrightJsPresent;

            if (scriptSelector.size() > 0)
            {
                Boolean isPresent = false;
                for(Element script : scriptSelector)
                {
                    String scriptSrc = script.attr("src");
                    if (scriptSrc.contains("brightcove")){
                        isPresent = true;
                        break;
                    }
                }
                isBrightJsPresent = isPresent;
            }else{
                isBrightJsPresent = false;
            }

            // The appended script uses the account, player and embed from the last div parsed
            // above.
            if (!isBrightJsPresent)
                document.body().appendChild(generateBrightcoveScript(data_account, data_player, data_embed));
        }
        mBody = document.body().children().outerHtml();
    }

    /**
     * Builds a script element whose src points at index.min.js on the Brightcove player host.
     * Example: parts A, P and E give the path A/P_E/index.min.js.
     */
    private Element generateBrightcoveScript(String account, String player, String embed)
    {
        final Element script = new Element(Tag.valueOf("script"), "");
        String scriptUrl =  "https://players.brightcove.net/" + account + "/" + player + "_" + embed
                + "/index.min.js";
        script.attr("src", scriptUrl);

        return script;
    }

    /**
     * Replaces each tweet tag whose media_id matches a Tweet with a blockquote of class
     * twitter-tweet holding one link to the tweet. Tags without a match are left in the body.
     */
    private void changeTweetTag() {
        final Document document = Jsoup.parse(mBody);

        // get all the attached tweets
        final Elements media = document.select("tweet[media_id]");

        if (media.size() == 0) {
            return;
        }

        for (int i = 0; i < media.size(); i++) {
            final Element src = media.get(i);

            final Tweet tweet = getTweetById(src.attr("media_id"));

            if (tweet != null) {
                // Tweet embed
                Element block = new Element(Tag.valueOf("blockquote"), "");
                block.attr("class", "twitter-tweet");

                Element a = block.appendElement("a");

                a.attr("href", tweet.getTweetUrl());

                src.replaceWith(block);
            }
        }

        mBody = document.body().children().outerHtml();
    }

    /**
     * Change Facebook tag
     */
    private void changeFacebookTag() {

        // Every facebook_post that carries a url becomes a div of class fb-post, with the url in
        // data-href. No lookup is involved, so all matches are replaced.
        final Document document = Jsoup.parse(mBody);

        // Get all the facebook tag
        final Elements mediaFb = document.select("facebook_post[url]");

        if (mediaFb.size() == 0) {
            return;
        }

        for (int i = 0; i < mediaFb.size(); i++) {
            final Element tag = mediaFb.get(i);

            final String url = tag.attr("url");

            Element block = new Element(Tag.valueOf("div"), "");
            block.attr("class", "fb-post");

            block.attr("data-href", url);

            tag.replaceWith(block);
        }

        mBody = document.body().children().outerHtml();
    }

    /**
     * Change Instagram tag
     */
    private void changeInstagramTag() {

        // Starts one request per instagram_post and returns without touching mBody. Each tag is
        // replaced only when its answer arrives.
        final Document doc = Jsoup.parse(mBody);

        // get all the instagram media
        final Elements mediaInstagram = doc.select("instagram_post[url]");

        if (mediaInstagram.size() == 0) {
            return;
        }

        for (int i = 0; i < mediaInstagram.size(); i++) {
            final Element instagramPost = mediaInstagram.get(i);

            final String url = instagramPost.attr("url");

            // This request is asynchronous. The answer arrives after changeTags has returned, so
            // the first instagram_post with this url is replaced in the body as it is by then.
            Parser.getJsonObjectFromServer(Instagram.getUrlEmbedInstagram(url), true, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Instagram.fromJson fills mHtml from the response, and that markup is placed
                    // inside a new p element.
                    Instagram insta = new Instagram();

                    insta.fromJson(response);

                    Element postInsta = new Element(Tag.valueOf("p"), "");
                    postInsta.html(insta.mHtml);

                    // Parsing the current mBody, instead of reusing doc, keeps every change made
                    // to the body since the request started.
                    final Document current = Jsoup.parse(mBody);
                    for (Element post : current.select("instagram_post[url]")) {
                        if (post.attr("url").equals(url)) {
                            post.replaceWith(postInsta);
                            break;
                        }
                    }

                    mBody = current.body().children().outerHtml();
                }
            }, new Response.ErrorListener() {
                // Errors are ignored, so the instagram_post tag stays in the body.
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        }
    }

    /**
     * Rebuilds every iframe that has a src as a new full-width iframe with no scrolling and no
     * frame border. Only src is copied over, so any other attribute of the original, and any
     * content inside it, is dropped.
     */
    private void changeIframeTag() {
        final Document document = Jsoup.parse(mBody);

        // get all the iframes
        final Elements media = document.select("iframe[src]");

        if (media.size() == 0) {
            return;
        }

        for (int i = 0; i < media.size(); i++) {
            final Element src = media.get(i);

            String url =src.attr("src");

            Element i_frame = new Element(Tag.valueOf("iframe"), "");
            i_frame.attr("width", "100%");
            i_frame.attr("scrolling", "no");
            i_frame.attr("frameborder", "0");

            i_frame.attr("src", url);

            src.replaceWith(i_frame);
        }

        mBody = document.body().children().outerHtml();
    }

    /**
     * Change tag groupement link
     */
    public void changeGroupementLinks() {
        // Each a with a non-blank groupementid becomes a new a pointing at article:actualite:
        // followed by the id. The old link's other attributes, its original href included, are
        // dropped. mBody is stored back even when no link matches.
        final Document document = Jsoup.parse(mBody);

        final Elements groupementLinks = document.select("a");
        for (Element link : groupementLinks) {
            final String groupementId = link.attr("groupementid");

            if (!Utils.isBlank(groupementId)) {
                final Element href = new Element(Tag.valueOf("a"), "");
                href.attr("href", "article:actualite:" + groupementId);

                // Copies the inner markup, so the link's text and nested elements survive the
                // swap.
                href.append(link.html());

                link.replaceWith(href);
            }
        }

        mBody = document.body().children().outerHtml();
    }

    /**
     * Skipped for live articles and for a null or empty body.
     */
    private void addMelsadex() {
        if (isTypeLive()) return;

        if (mBody != null) {
            if (mBody.length() == 0) {
                return;
            }

            // These are plain substring tests on the raw markup, so the words appearing in
            // ordinary text also block the marker. When none is present and the body has more than
            // two p tags, HtmlParser.addClassIndex is called with index 2 and the class tead. With
            // two p tags or fewer, nothing changes.
            if (!mBody.contains("iframe") && !mBody.contains("blockquote") && !mBody.contains("script")) {
                int index = -1;
                int nbP = HtmlParser.countTags(mBody, "p");

                if (nbP > 2) {
                    index = 2;
                }

                if (index != -1) {
                    mBody = HtmlParser.addClassIndex(mBody, index, "p", "tead");
                }
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the read order of the Parcel constructor. mType, mSubtype, mChannel,
     * mStockExchanges and mBlog are written inline and must not be null. mIsRead, mInsertion and
     * mContext are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mSection);
        mType.writeToParcel(dest, flags);
        mSubtype.writeToParcel(dest, flags);
        dest.writeString(mTitle);
        dest.writeString(mLead);
        dest.writeString(mUrl);
        dest.writeString(mPublishedAt);
        dest.writeString(mEditedAt);
        dest.writeString(mBody);
        mChannel.writeToParcel(dest, flags);
        dest.writeTypedList(mSources);
        dest.writeTypedList(mAuthors);
        dest.writeTypedList(mTopics);
        dest.writeString(mAppetence);
        dest.writeTypedList(mImages);
        dest.writeTypedList(mCollections);
        dest.writeTypedList(mComments);
        dest.writeString(mCommentsNb);
        dest.writeInt(mCommentsOpen ? 1 : 0);
        mStockExchanges.writeToParcel(dest, flags);
        mBlog.writeToParcel(dest, flags);
        dest.writeTypedList(mSlides);
        dest.writeTypedList(mVideos);
        dest.writeTypedList(mTweets);
        dest.writeString(mOnGoing);
        dest.writeTypedList(mTeams);
        dest.writeTypedList(mArticles);
    }

    /**
     * Builds a new Article through the full constructor instead of super.clone, passing the same
     * list and object references, so the copy is shallow. Example: addComment on the clone inserts
     * into the same mComments list the original holds, while mCommentsNb is reassigned only on the
     * clone.
     */
    @Override
	public Object clone() throws CloneNotSupportedException {
		return new Article(mIsRead, mInsertion, mId, mSection, mType, mSubtype, mTitle, mLead, mUrl,
                mPublishedAt, mEditedAt, mBody, mChannel, mSources, mAuthors, mTopics, mAppetence,
                mImages, mCollections, mComments, mCommentsNb, mCommentsOpen, mStockExchanges, mBlog,
                mSlides, mVideos, mTweets, mOnGoing, mTeams, mArticles, mContext);
	}

    /**
     * flag is package-private and read only by hasFlag and getFlagPath, which need it non-null.
     * The Parcel order is name, flag, score.
     */
    public static class Team implements Parcelable{

        public String name;
        String flag;
        public String score;

        public static final Parcelable.Creator<Team> CREATOR = new Parcelable.Creator<Team>() {
            @Override
            public Team createFromParcel(Parcel in) {
                return new Team(in);
            }

            @Override
            public Team[] newArray(int size) {
                return new Team[size];
            }
        };

        public Team(){
            name = "";
            flag = "";
            score = "";
        }

        Team(Parcel in) {
            name = in.readString();
            flag = in.readString();
            score = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(flag);
            dest.writeString(score);
        }
    }

    /**
     * Private, so only this class reads tweets. getTweetUrl appends media to a fixed status path
     * when media is non-empty, and falls back to id otherwise.
     */
    private static class Tweet implements Parcelable {

        public String id = "";
        String media = "";

        public static final Parcelable.Creator<Tweet> CREATOR = new Parcelable.Creator<Tweet>() {
            @Override
            public Tweet createFromParcel(Parcel in) {
                return new Tweet(in);
            }

            @Override
            public Tweet[] newArray(int size) {
                return new Tweet[size];
            }
        };

        Tweet(Parcel in) {
            id = in.readString();
            media = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        String getTweetUrl() {
            if (media == null || media.equals("")) {
                return "https://twitter.com/Interior/status/" + id;
            }

            return "https://twitter.com/Interior/status/" + media;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(media);
        }

    }

    /**
     * getVideoUrl builds an embed URL from the video value for the dailymotion or youtube player,
     * ignoring case, and returns null for any other player. player must not be null.
     */
    public static class Video implements Parcelable {

        public String video = "";
        String player = "";
        String media_id = "";

        public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
            @Override
            public Video createFromParcel(Parcel in) {
                return new Video(in);
            }

            @Override
            public Video[] newArray(int size) {
                return new Video[size];
            }
        };

        Video(Parcel in) {
            video = in.readString();
            player= in.readString();
            media_id = in.readString();
        }

        public String getVideoUrl() {
            if (player.equalsIgnoreCase("dailymotion")) {
                return "http://www.dailymotion.com/embed/video/" + video;
            } else if (player.equalsIgnoreCase("youtube")) {
                return "http://www.youtube.com/embed/" + video;
            }

            return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(video);
            dest.writeString(player);
            dest.writeString(media_id);
        }

    }

    /**
     * A name and slug pair used for type, subtype, channel, sources and topics. The helpers
     * compare slugs, except changeBrightCoveEmbed, which compares the name.
     */
    public static class Type implements Parcelable {

        public String name;
        public String slug;

        public static final Parcelable.Creator<Type> CREATOR = new Parcelable.Creator<Type>() {
            @Override
            public Type createFromParcel(Parcel in) {
                return new Type(in);
            }

            @Override
            public Type[] newArray(int size) {
                return new Type[size];
            }
        };

        Type() {
            name = "";
            slug = "";
        }

        Type(Parcel in) {
            name = in.readString();
            slug = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(slug);
        }
    }

    /**
     * The Parcel order is username, name, is_journalist, url, then the avatar inline. It differs
     * from the field order, so reader and writer must be edited together, and avatar must not be
     * null when writing.
     */
    public static class Author implements Parcelable {

        public String name;
        public String url;

        String username;
        String is_journalist;
        Avatar avatar;

        public static final Parcelable.Creator<Author> CREATOR = new Parcelable.Creator<Author>() {
            @Override
            public Author createFromParcel(Parcel in) {
                return new Author(in);
            }

            @Override
            public Author[] newArray(int size) {
                return new Author[size];
            }
        };

        public Author() {
            name = "";
            url = "";

            username = "";
            is_journalist = "";
            avatar = new Avatar();
        }

        Author(Parcel in) {
            username = in.readString();
            name = in.readString();
            is_journalist = in.readString();
            url = in.readString();
            avatar = Avatar.CREATOR.createFromParcel(in);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(username);
            dest.writeString(name);
            dest.writeString(is_journalist);
            dest.writeString(url);
            avatar.writeToParcel(dest, flags);
        }
    }

    /**
     * Carries the same URL fields as Image. Its getImage adds no timestamp segment even though the
     * field exists, and setAvatar can fill the fields from a full image URL.
     */
    public static class Avatar implements Parcelable {

        public String title;
        public String slug;
        public String caption;
        public String credits;
        public String timestamp;
        public String media_id;
        public List<Standard> standard;

        String reference;
        String host;
        String default_crop;
        String folder;
        String extension;

        public static final Parcelable.Creator<Avatar> CREATOR = new Parcelable.Creator<Avatar>() {
            @Override
            public Avatar createFromParcel(Parcel in) {
                return new Avatar(in);
            }

            @Override
            public Avatar[] newArray(int size) {
                return new Avatar[size];
            }
        };

        Avatar() {
            title = "";
            slug = "";
            caption = "";
            credits = "";
            timestamp = "";
            media_id = "";

            standard = new ArrayList<>();

            reference = "";
            host = "";
            default_crop = "";
            folder = "";
            extension = "";
        }

        /**
         * Reads the string fields in the order writeToParcel writes them, then fills a fresh list
         * with the standards.
         */
        Avatar(Parcel in) {
            reference = in.readString();
            host = in.readString();
            default_crop = in.readString();
            folder = in.readString();
            extension = in.readString();
            title = in.readString();
            slug = in.readString();
            caption = in.readString();
            credits = in.readString();
            timestamp = in.readString();
            media_id = in.readString();
            standard = new ArrayList<>();
            in.readTypedList(standard, Standard.CREATOR);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(reference);
            dest.writeString(host);
            dest.writeString(default_crop);
            dest.writeString(folder);
            dest.writeString(extension);
            dest.writeString(title);
            dest.writeString(slug);
            dest.writeString(caption);
            dest.writeString(credits);
            dest.writeString(timestamp);
            dest.writeString(media_id);
            dest.writeTypedList(standard);
        }

        public String getImage(String type, int width) {
            return getImage(type, width, -1);
        }

        /**
         * Joins host, folder, a crop segment, then the slug with '_' when it is set, then
         * reference.extension. A Standard of the given type supplies the crop, and the size is
         * then ignored. Otherwise a non-empty default_crop is followed by w_ and, when height is
         * not -1, h_. Example: default_crop c, width 100, height -1 and an empty slug give
         * host/folder/c,w_100/reference.extension. When neither applies, the crop segment is
         * empty.
         */
        String getImage(String type, int width, int height) {
            StringBuilder sb = new StringBuilder(host);

            sb.append('/').append(folder).append('/');

            String standardCrop = Article.getStandard(type, standard);

            if (standardCrop != null) {
                sb.append(standardCrop);
            } else if (!default_crop.equals("")) {
                sb.append(default_crop).append(',');

                if (height != -1) {
                    sb.append("w_").append(width).append(',').append("h_").append(height);
                } else {
                    sb.append("w_").append(width);
                }
            }

            sb.append('/');

            if (!slug.equals("")) {
                sb.append(slug).append('_');
            }

            sb.append(reference).append('.').append(extension);

            return sb.toString();
        }

        /**
         * Splits a full image URL from its end. The last segment gives reference and the
         * three-letter extension, the segment before it gives default_crop, the next gives folder,
         * and all the text before that becomes host. slug, credits, timestamp and standard keep
         * their values.
         */
        public void setAvatar(String avatar) {
            if (avatar == null) {
                return;
            }

            if (avatar.length() == 0) {
                return;
            }

            if (!avatar.startsWith("http")) {
                return;
            }

            // The value is ignored unless it is non-empty, starts with "http" and ends with '.' and
            // a three-letter extension. Otherwise every field keeps its current value.
            if (avatar.charAt(avatar.length() - 4) != '.') {
                return;
            }

            caption = "Avatar par d\u00e9fault";
            media_id = "default-0";
            title = "Avatar";
            extension = avatar.substring(avatar.length() - 3, avatar.length());

            int index = avatar.lastIndexOf("/");

            reference = avatar.substring(index + 1, avatar.length() - 4);

            avatar = avatar.substring(0, index);

            index = avatar.lastIndexOf("/");

            String s[] = avatar.substring(index + 1, avatar.length()).split(",");

            // That segment must hold at least two comma-separated parts, and the last two are
            // kept. Example: x,a,b gives default_crop a,b, which getImage then extends with the
            // width.
            default_crop = s[s.length - 2] + "," + s[s.length - 1];

            avatar = avatar.substring(0, index);

            index = avatar.lastIndexOf("/");

            folder = avatar.substring(index + 1, avatar.length());

            host = avatar.substring(0, index);
        }

    }

    /**
     * A crop rectangle for one image type. All numeric fields are kept as text and parsed by the
     * callers that need integers. The Parcel order is type, axis_x, axis_y, width, height.
     */
    private static class Standard implements Parcelable {

        public String type = "";

        public String width = "";
        public String height = "";
        String axis_x = "";
        String axis_y = "";

        public static final Parcelable.Creator<Standard> CREATOR = new Parcelable.Creator<Standard>() {
            @Override
            public Standard createFromParcel(Parcel in) {
                return new Standard(in);
            }

            @Override
            public Standard[] newArray(int size) {
                return new Standard[size];
            }
        };

        Standard(Parcel in) {
            type = in.readString();
            axis_x = in.readString();
            axis_y = in.readString();
            width = in.readString();
            height = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(type);
            dest.writeString(axis_x);
            dest.writeString(axis_y);
            dest.writeString(width);
            dest.writeString(height);
        }

        /**
         * Example: axis_x 10, axis_y 20, width 300 and height 200 give
         * c_crop,x_10,y_20,w_300,h_200.
         */
        String getCrop() {
            return "c_crop" + ",x_" + axis_x + ",y_" + axis_y + ",w_" + width + ",h_" + height;
        }
    }

    /**
     * Its fields are combined into URLs by getImage, getImageDynamiqueCrop and getImageFill. The
     * Parcel order is caption, credits, reference, host, default_crop, folder, extension, title,
     * slug, timestamp, media_id, then the standards.
     */
    public static class Image implements Parcelable {

        public String caption;
        public String credits;
        public String title;
        public String slug;
        public String media_id;
        public List<Standard> standard;

        String reference;
        String host;
        String default_crop;
        String folder;
        String extension;
        String timestamp;

        public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {
            @Override
            public Image createFromParcel(Parcel in) {
                return new Image(in);
            }

            @Override
            public Image[] newArray(int size) {
                return new Image[size];
            }
        };

        Image() {
            caption = "";
            credits = "";
            title = "";
            slug = "";
            media_id = "";
            standard = new ArrayList<>();

            reference = "";
            host = "";
            default_crop = "";
            folder = "";
            extension = "";
            timestamp = "";
        }

        Image(Parcel in) {
            caption = in.readString();
            credits = in.readString();
            reference = in.readString();
            host = in.readString();
            default_crop = in.readString();
            folder = in.readString();
            extension = in.readString();
            title = in.readString();
            slug = in.readString();
            timestamp = in.readString();
            media_id = in.readString();
            standard = new ArrayList<>();
            in.readTypedList(standard, Standard.CREATOR);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getImage(String type, int width) {
            return getImage(type, width, -1, false);
        }

        /**
         * Same segments as Avatar.getImage, plus a timestamp segment before the file name when
         * timestamp is non-empty. ignoreStandard forces the default_crop branch even when a
         * Standard matches. Example: default_crop c, width 640, height -1, timestamp t and slug s
         * give host/folder/c,w_640/t/s_reference.extension.
         */
        String getImage(String type, int width, int height, boolean ignoreStandard) {
            StringBuilder sb = new StringBuilder(host);

            sb.append('/').append(folder).append('/');

            String standardCrop = Article.getStandard(type, standard);

            if (standardCrop != null && !ignoreStandard) {
                sb.append(standardCrop);
            } else if (!default_crop.equals("")) {
                sb.append(default_crop).append(',');

                if (height != -1) {
                    sb.append("w_").append(width).append(',').append("h_").append(height);
                } else {
                    sb.append("w_").append(width);
                }
            }

            sb.append('/');

            if(timestamp != null ) {
                if( !timestamp.equals("") ) {
                    sb.append(timestamp).append('/');
                }
            }

            if (!slug.equals("")) {
                sb.append(slug).append('_');
            }

            sb.append(reference).append('.').append(extension);

            return sb.toString();
        }

        /**
         * The crop segment appears only when all four crop values differ from -1. default_crop
         * with width and height is always added after it, and no timestamp segment is used.
         * Example: 10, 20, 300, 200, 640, 360 with default_crop c give
         * host/folder/c_crop,x_10,y_20,w_300,h_200/c,w_640,h_360/ followed by the file name.
         */
        public String getImageDynamiqueCrop(int x, int y, int xSize, int ySize, int width, int height) {
            StringBuilder sb = new StringBuilder(host);

            sb.append('/').append(folder);

            if (x != -1 && y != -1 && xSize != -1 && ySize != -1) {
                sb.append('/');
                sb.append("c_crop").append(',').append('x').append('_').append(x).append(',');
                sb.append('y').append('_').append(y).append(',');
                sb.append('w').append('_').append(xSize).append(',');
                sb.append('h').append('_').append(ySize);
            }

            sb.append("/").append(default_crop).append(',').append('w').append('_').append(width).append(',');
            sb.append('h').append('_').append(height);

            sb.append("/");

            if (!slug.equals("")) {
                sb.append(slug).append('_');
            }

            sb.append(reference).append('.').append(extension);

            return sb.toString();
        }

        /**
         * Same optional crop segment as getImageDynamiqueCrop, but the final segment is w_, h_ and
         * c_fill, and default_crop is not used. Example: -1 crop values with 640 and 360 give
         * host/folder/w_640,h_360,c_fill/ followed by the file name.
         */
        String getImageFill(int x, int y, int xSize, int ySize, int width, int height) {
            StringBuilder sb = new StringBuilder(host);

            sb.append('/').append(folder);

            if (x != -1 && y != -1 && xSize != -1 && ySize != -1) {
                sb.append('/');
                sb.append("c_crop").append(',').append('x').append('_').append(x).append(',');
                sb.append('y').append('_').append(y).append(',');
                sb.append('w').append('_').append(xSize).append(',');
                sb.append('h').append('_').append(ySize);
            }

            sb.append('/').append('w').append('_').append(width).append(',');
            sb.append('h').append('_').append(height).append(',');
            sb.append('c').append('_').append("fill");

            sb.append('/');

            if (!slug.equals("")) {
                sb.append(slug).append('_');
            }

            sb.append(reference).append('.').append(extension);

            return sb.toString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(caption);
            dest.writeString(credits);
            dest.writeString(reference);
            dest.writeString(host);
            dest.writeString(default_crop);
            dest.writeString(folder);
            dest.writeString(extension);
            dest.writeString(title);
            dest.writeString(slug);
            dest.writeString(timestamp);
            dest.writeString(media_id);
            dest.writeTypedList(standard);
        }
    }

    /**
     * advice drives the three helpers below, which compare it ignoring case. It must not be null.
     */
    public static class StockExchanges implements Parcelable {

        public String code;
        public String type;

        String advice;

        public static final Parcelable.Creator<StockExchanges> CREATOR = new Parcelable.Creator<StockExchanges>() {
            @Override
            public StockExchanges createFromParcel(Parcel in) {
                return new StockExchanges(in);
            }

            @Override
            public StockExchanges[] newArray(int size) {
                return new StockExchanges[size];
            }
        };

        StockExchanges() {
            code = "";
            type = "";
            advice = "";
        }

        StockExchanges(Parcel in) {
            code = in.readString();
            type = in.readString();
            advice = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * negative and rather-negative return one fixed opaque color. Every other value, the empty
         * default included, returns the other color.
         */
        public int getAdviceColor() {
            if (advice.equalsIgnoreCase("negative") || advice.equalsIgnoreCase("rather-negative")) {
                return Color.argb(255, 199, 86, 82);
            }

            return Color.argb(255, 146, 184, 111);
        }

        /**
         * Same split as getAdviceColor, but returns a class name for HTML instead of a color.
         */
        public String getAdviceColorHtml() {
            if (advice.equalsIgnoreCase("negative") || advice.equalsIgnoreCase("rather-negative")) {
                return "color-advice-negative";
            }

            return "color-advice-positive";
        }

        /**
         * Four known values map to string resources. Anything else, the empty default included,
         * returns an empty string, so unlike the color helpers, an unknown value is not treated as
         * positive.
         */
        public String getAdviceWording(Context context) {
            if (advice.equalsIgnoreCase("negative")) {
                return context.getString(R.string.advice_negative);
            } else if (advice.equalsIgnoreCase("rather-negative")) {
                return context.getString(R.string.advice_rather_negative);
            } else if (advice.equalsIgnoreCase("positive")) {
                return context.getString(R.string.advice_positive);
            } else if (advice.equalsIgnoreCase("rather-positive")) {
                return context.getString(R.string.advice_rather_positive);
            }

            return "";
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(code);
            dest.writeString(type);
            dest.writeString(advice);
        }
    }

    /**
     * The image is parceled inline after name and url, so it must not be null when writing. The
     * no-argument constructor supplies an empty one.
     */
    public static class Blog implements Parcelable {

        public String name;
        public String url;

        public Image image;

        public static final Parcelable.Creator<Blog> CREATOR = new Parcelable.Creator<Blog>() {
            @Override
            public Blog createFromParcel(Parcel in) {
                return new Blog(in);
            }

            @Override
            public Blog[] newArray(int size) {
                return new Blog[size];
            }
        };

        Blog() {
            name = "";
            url = "";

            image = new Image();
        }

        Blog(Parcel in) {
            name = in.readString();
            url = in.readString();
            image = Image.CREATOR.createFromParcel(in);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(url);
            image.writeToParcel(dest, flags);
        }
    }

    public static class Collection implements Parcelable {

        public String id;
        public String title;
        public String lead;
        public String url;
        public Image images;
        public Type channel;

        public List<Standard> standard;
        public List<RelatedLinks> related_links;

        public static final Parcelable.Creator<Collection> CREATOR = new Parcelable.Creator<Collection>() {
            @Override
            public Collection createFromParcel(Parcel in) {
                return new Collection(in);
            }

            @Override
            public Collection[] newArray(int size) {
                return new Collection[size];
            }
        };

        public Collection() {
            id = "";
            title = "";
            lead = "";
            url = "";
            images = new Image();
            channel = new Type();

            standard = new ArrayList<>();
            related_links = new ArrayList<>();
        }

        Collection(Parcel in) {
            id = in.readString();
            title = in.readString();
            lead = in.readString();
            url = in.readString();
            images = Image.CREATOR.createFromParcel(in);
            channel = Type.CREATOR.createFromParcel(in);

            standard = new ArrayList<>();
            in.readTypedList(standard, Standard.CREATOR);

            related_links = new ArrayList<>();
            in.readTypedList(related_links, RelatedLinks.CREATOR);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Returns null rather than an empty list. Article.getRelativeLinks tests for exactly that,
         * or for an empty list.
         */
        List<RelatedLinks> getRelativeLinks() {
            return related_links == null || related_links.isEmpty() ? null : related_links;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(title);
            dest.writeString(lead);
            dest.writeString(url);

            // The reader always reads both, so a missing one is written as an empty one.
            (images != null ? images : new Image()).writeToParcel(dest, flags);

            (channel != null ? channel : new Type()).writeToParcel(dest, flags);

            dest.writeTypedList(standard);

            dest.writeTypedList(related_links);
        }
    }

    public static class RelatedLinks implements Parcelable {

        public String id;
        public String url;
        public Type type;
        public Type channel;
        public String title;

        public List<Image> images;

        public static final Parcelable.Creator<RelatedLinks> CREATOR = new Parcelable.Creator<RelatedLinks>() {
            @Override
            public RelatedLinks createFromParcel(Parcel in) {
                return new RelatedLinks(in);
            }

            @Override
            public RelatedLinks[] newArray(int size) {
                return new RelatedLinks[size];
            }
        };

        public RelatedLinks() {
            id = "";
            url = "";
            type = new Type();
            channel = new Type();
            title = "";

            images = new ArrayList<>();
        }

        RelatedLinks(Parcel in) {
            id = in.readString();
            url = in.readString();
            type = Type.CREATOR.createFromParcel(in);
            channel = Type.CREATOR.createFromParcel(in);
            title = in.readString();

            images = new ArrayList<>();

            in.readTypedList(images, Image.CREATOR);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * type and channel are written inline, so both must be non-null here. The no-argument
         * constructor sets empty ones.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(url);
            type.writeToParcel(dest, flags);
            channel.writeToParcel(dest, flags);
            dest.writeString(title);
            dest.writeTypedList(images);
        }
    }

    /**
     * The avatar is parceled inline after the six strings, so it must be non-null. The no-argument
     * constructor creates an empty Avatar.
     */
    public static class Comment implements Parcelable {

        public String id;
        public String username;
        public String name;
        public String comment;
        public String date;
        public String url;

        public Avatar avatar;

        public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
            @Override
            public Comment createFromParcel(Parcel in) {
                return new Comment(in);
            }

            @Override
            public Comment[] newArray(int size) {
                return new Comment[size];
            }
        };

        public Comment() {
            id = "";
            username = "";
            name = "";
            comment = "";
            date = "";
            url = "";

            avatar = new Avatar();
        }

        Comment(Parcel in) {
            id = in.readString();
            username = in.readString();
            name = in.readString();
            comment = in.readString();
            date = in.readString();
            url = in.readString();

            avatar = Avatar.CREATOR.createFromParcel(in);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(username);
            dest.writeString(name);
            dest.writeString(comment);
            dest.writeString(date);
            dest.writeString(url);

            avatar.writeToParcel(dest, flags);
        }

        /**
         * Formats date with the detail pattern. Null gives "", and text that stringToLong cannot
         * read shows the current time.
         */
        public String getDate() {
            return date == null ? "" : FORMAT_DATE_DETAIL.format(new Date(stringToLong(date)));
        }
    }

    /**
     * Shared by Image and Avatar. Returns the crop string of the first Standard whose type equals
     * the argument, ignoring case, or null when the list is null, empty or has no match.
     */
    private static String getStandard(String type, List<Standard> standards) {
        if (standards != null && !standards.isEmpty()) {
            for (Standard standard : standards) {
                if (standard.type.equalsIgnoreCase(type)) {
                    return standard.getCrop();
                }
            }
        }

        return null;
    }

    /**
     * Lists every field, including the transient ones and the full body markup. The nested types
     * shown here do not override toString, so they appear in the default class-and-hash form.
     */
    @Override
    public String toString() {
        return "Article{" +
                "mIsRead=" + mIsRead +
                ", mInsertion='" + mInsertion + '\'' +
                ", mId='" + mId + '\'' +
                ", mSection='" + mSection + '\'' +
                ", mType=" + mType +
                ", mSubtype=" + mSubtype +
                ", mTitle='" + mTitle + '\'' +
                ", mLead='" + mLead + '\'' +
                ", mUrl='" + mUrl + '\'' +
                ", mPublishedAt='" + mPublishedAt + '\'' +
                ", mEditedAt='" + mEditedAt + '\'' +
                ", mBody='" + mBody + '\'' +
                ", mChannel=" + mChannel +
                ", mSources=" + mSources +
                ", mAuthors=" + mAuthors +
                ", mTopics=" + mTopics +
                ", mAppetence='" + mAppetence + '\'' +
                ", mImages=" + mImages +
                ", mCollections=" + mCollections +
                ", mComments=" + mComments +
                ", mCommentsNb='" + mCommentsNb + '\'' +
                ", mCommentsOpen=" + mCommentsOpen +
                ", mStockExchanges=" + mStockExchanges +
                ", mBlog=" + mBlog +
                ", mSlides=" + mSlides +
                ", mVideos=" + mVideos +
                ", mTweets=" + mTweets +
                ", mOnGoing='" + mOnGoing + '\'' +
                ", mTeams=" + mTeams +
                ", mArticles=" + mArticles +
                ", mContext=" + mContext +
                '}';
    }
}
