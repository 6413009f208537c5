/*
 * Holds the fields of an Instagram oEmbed response for one post. They are filled either by Gson
 * through the SerializedName keys or by fromJson from an org.json object. The object can be passed
 * between Android components as a Parcelable, and writeToParcel and the Parcel constructor must
 * read and write the fields in exactly the same order, or the values shift into the wrong fields.
 */
package com.zenlano.lib.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class Instagram implements Parcelable {
    public static final String TAG = "Instagram";

    @SerializedName("provider_url")
    public String mProviderUrl;

    @SerializedName("media_id")
    public String mMediaId;

    @SerializedName("author_name")
    public String mAuthorName;

    @SerializedName("thumbnail_url")
    public String mThumbnailUrl;

    @SerializedName("provider_name")
    public String mProviderName;

    @SerializedName("title")
    public String mTitle;

    @SerializedName("html")
    public String mHtml;

    @SerializedName("version")
    public String mVersion;

    @SerializedName("author_url")
    public String mAuthorUrl;

    @SerializedName("author_id")
    public Long mAuthorId;

    @SerializedName("type")
    public String mType;

    @SerializedName("height")
    public int mHeight;

    @SerializedName("thumbnail_width")
    public int mThumbnailWidth;

    @SerializedName("thumbnail_height")
    public int mThumbnailHeight;

    @SerializedName("width")
    public int mWidth;

    public Instagram() {
        mProviderUrl = "";
        mMediaId = "";
        mAuthorName = "";
        mThumbnailUrl = "";
        mProviderName = "";
        mTitle = "";
        mHtml = "";
        mVersion = "";
        mAuthorUrl = "";
        // Only the author id gets a non-zero placeholder here. The int dimensions stay 0.
        mAuthorId = -1L;
        mType = "";
    }

    /**
     * The read order mirrors writeToParcel. Adding a field means adding it at the same position in
     * both places.
     */
    public Instagram(Parcel in) {
        mProviderUrl = in.readString();
        mMediaId = in.readString();
        mAuthorName = in.readString();
        mHeight = in.readInt();
        mThumbnailUrl = in.readString();
        mThumbnailWidth = in.readInt();
        mThumbnailHeight = in.readInt();
        mProviderName = in.readString();
        mTitle = in.readString();
        mHtml = in.readString();
        mWidth = in.readInt();
        mVersion = in.readString();
        mAuthorUrl = in.readString();
        mAuthorId = in.readLong();
        mType = in.readString();
    }

    /**
     * Appends the given address to the oEmbed endpoint unchanged, without URL-encoding it.
     */
    public static String getUrlEmbedInstagram(final String instagramUrl) {
        return "https://api.instagram.com/oembed?url=".concat(instagramUrl);
    }

    /**
     * Overwrites every field. A missing key yields the org.json opt defaults rather than the
     * constructor values, so an absent author_id gives 0, not -1.
     */
    public void fromJson(JSONObject post) {
        // Provider url
        mProviderUrl = post.optString("provider_url");

        // IG media id
        mMediaId = post.optString("media_id");

        // Author name
        mAuthorName = post.optString("author_name");

        // Media height
        mHeight = post.optInt("height");

        // Thumbnail url
        mThumbnailUrl = post.optString("thumbnail_url");

        // Thumbnail width
        mThumbnailWidth = post.optInt("thumbnail_width");

        // Thumbnail height
        mThumbnailHeight = post.optInt("thumbnail_height");

        // Provider name
        mProviderName = post.optString("provider_name");

        // Title
        mTitle = post.optString("title");

        // Embedded content, HTML formatted
        mHtml = post.optString("html");

        // Media width
        mWidth = post.optInt("width");

        // API version
        mVersion = post.optString("version");

        // Author url
        mAuthorUrl = post.optString("author_url");

        // Author id
        mAuthorId = post.optLong("author_id");

        // Media type
        mType = post.optString("type");
    }

    /**
     * No file descriptors are written, so no special content flags apply.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeLong unboxes mAuthorId, so it must be non-null when the object is parcelled.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mProviderUrl);
        dest.writeString(mMediaId);
        dest.writeString(mAuthorName);
        dest.writeInt(mHeight);
        dest.writeString(mThumbnailUrl);
        dest.writeInt(mThumbnailWidth);
        dest.writeInt(mThumbnailHeight);
        dest.writeString(mProviderName);
        dest.writeString(mTitle);
        dest.writeString(mHtml);
        dest.writeInt(mWidth);
        dest.writeString(mVersion);
        dest.writeString(mAuthorUrl);
        dest.writeLong(mAuthorId);
        dest.writeString(mType);
    }

    /**
     * Android uses this static creator to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<Instagram> CREATOR = new Creator<Instagram>() {
        @Override
        public Instagram createFromParcel(Parcel in) {
            return new Instagram(in);
        }

        @Override
        public Instagram[] newArray(int size) {
            return new Instagram[size];
        }
    };
}
