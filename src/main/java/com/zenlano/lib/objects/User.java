/*
 * Holds a signed-in user's profile and access token, filled by fromJson from a JSONObject using
 * the same keys named in its Gson annotations.
 */
package com.zenlano.lib.objects;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class User {

    public static final String TAG = "User";

    @SerializedName("access_token")
    public String mAccessToken = "";
    @SerializedName("name")
    public String mName = "";
    @SerializedName("username")
    public String mUserName = "";
    @SerializedName("avatar")
    public String mAvatar = "";
    @SerializedName("journalist")
    public boolean mJournalist = false;
    @SerializedName("motto")
    public String mMotto = "";
    @SerializedName("user_id")
    public String mUserId = "";

    /**
     * Each key missing from the JSON leaves an empty string, or false for journalist, instead of
     * throwing.
     */
    public void fromJson(JSONObject json) {
        mAccessToken = json.optString("access_token");
        mName = json.optString("name");
        mUserName = json.optString("username");
        mAvatar = json.optString("avatar");
        mJournalist = json.optBoolean("journalist");
        mMotto = json.optString("motto");
        mUserId = json.optString("user_id");
    }
}
