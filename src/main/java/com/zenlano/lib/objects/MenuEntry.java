/*
 * Menu item filled from JSON by Gson through the SerializedName keys, which can be passed between
 * Android components as a Parcelable. The behaviour string selects the home and direct-action
 * cases, and a non-null sectioned URL marks a sectioned entry.
 */
package com.zenlano.lib.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class MenuEntry implements Parcelable {

    public static final String TAG = MenuEntry.class.getSimpleName();

    @SerializedName("slug") public String mSlug;
    @SerializedName("label") public String mLabel;
    @SerializedName("url") public String mUrl;
    @SerializedName("url_sectioned") public String mUrlSectionned;
    @SerializedName("xtn2") public int mXtn2;
    @SerializedName("behavior") public String mBehavior;
    @SerializedName("focus") public int mFocus = 0;
    @SerializedName("direct_action") public String mDirectAction;

    public MenuEntry() {
        super();
    }

    /**
     * Matches the behaviour "home" ignoring case; a null behaviour gives false.
     */
    public boolean isUne() {
        return mBehavior != null && mBehavior.equalsIgnoreCase("home");
    }

    /**
     * Any non-null value counts, including an empty string.
     */
    public boolean isSectionned() {
        return mUrlSectionned != null;
    }

    public boolean isDirectAction() {
        return mBehavior != null && mBehavior.equalsIgnoreCase("action-direct");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads six fields in the exact order writeToParcel writes them: three strings, the sectioned
     * URL, mXtn2 as an int, then mBehavior.
     */
    public MenuEntry(Parcel in) {
        mSlug = in.readString();
        mLabel = in.readString();
        mUrl = in.readString();
        mUrlSectionned = in.readString();
        mXtn2 = in.readInt();
        mBehavior = in.readString();
    }

    public static final Parcelable.Creator<MenuEntry> CREATOR = new Creator<MenuEntry>() {
        public MenuEntry createFromParcel(Parcel source) {
            return new MenuEntry(source);
        }
        public MenuEntry[] newArray(int size) {
            return new MenuEntry[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSlug);
        dest.writeString(mLabel);
        dest.writeString(mUrl);
        dest.writeString(mUrlSectionned);
        dest.writeInt(mXtn2);
        dest.writeString(mBehavior);
    }
}
