/*
 * Carries the id and publication time of an article, with JSON names for Gson and a Parcelable
 * form for passing it between Android components.
 */
package com.zenlano.lib.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ReadArticle implements Parcelable {

    public static final String TAG = "ReadArticle";

    @SerializedName("id")
    public String mId = "";

    @SerializedName("published_at")
    public String mPublishedAt = "";

    public ReadArticle() {

    }

    /**
     * Reads the two strings in the order writeToParcel writes them, id then publication time, so
     * both methods must change together.
     */
    public ReadArticle(Parcel source) {

        mId = source.readString();
        mPublishedAt = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mPublishedAt);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild instances from a parcel.
     */
    public static final Parcelable.Creator<ReadArticle> CREATOR
            = new Parcelable.Creator<ReadArticle>() {
        public ReadArticle createFromParcel(Parcel in) {
            return new ReadArticle(in);
        }

        public ReadArticle[] newArray(int size) {
            return new ReadArticle[size];
        }
    };
}
