/*
 * Builds the request URLs for a content-recommendation API and holds one parsed response: an id,
 * its recommendation entries, and a session string shared by every instance. fromJson fills the
 * object from a JSONObject, turning each list element into an Entry through Gson. The session it
 * stores from the first response is then placed in later get and notify-visible URLs. The object
 * and its nested Entry and Thumbnail types can be passed between Android components as
 * Parcelables.
 */
package com.zenlano.lib.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zenlano.lib.App;
import com.zenlano.lib.Constant;
import com.zenlano.lib.tools.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Taboola implements Parcelable {

    public static final String LOG_TAG = "Taboola";

    @SerializedName("session")
    public static String mSession = "init";
    @SerializedName("id")
    public String mId = "";
    @SerializedName("list")
    public List<Entry> mListEntry = new ArrayList<>();

    /**
     * Fills each bracketed placeholder with String.replace, which swaps every occurrence. Tablets
     * ask for 6 recommendations with a tablet placement, and other devices ask for 4. Only the
     * source URL goes through Utils.encodeStr, while the id and the configured key and publisher
     * are inserted as given.
     */
    public static String getUrlTaboolaGet(String id, String url) {
        return "http://api.cyratra.com/1.1/json/[PUBLISHER]/recommendations.get?app.type=mobile&app.apikey=[KEY]&rec.count=[COUNT]&rec.type=mix&rec.visible=false&user.session=[SESSION]&source.type=text&source.id=[ID]&source.url=[URL]&source.placement=[PLACEMENT]"
                .replace("[KEY]", App.getInstance().getValue("taboola_key"))
                .replace("[PUBLISHER]", App.getInstance().getValue("taboola_publisher"))
                .replace("[COUNT]", (Constant.IS_TABLET ? "6" : "4" ))
                .replace("[SESSION]", mSession)
                .replace("[ID]", id)
                .replace("[URL]", Utils.encodeStr(url))
                .replace("[PLACEMENT]", (Constant.IS_TABLET ? "tablet-Android" : "smartphone-Android"))
                ;
    }

    /**
     * Builds the notify-visible call for an earlier response, pairing its id with the current
     * shared session.
     */
    public static String getUrlTaboolaNotify(String responseId) {
        return "http://api.cyratra.com/1.1/json/[PUBLISHER]/recommendations.notify-visible?app.type=mobile&app.apikey=[KEY]&response.id=[RESPONSE_ID]&response.session=[RESPONSE_SESSION]"
                .replace("[KEY]", App.getInstance().getValue("taboola_key"))
                .replace("[PUBLISHER]", App.getInstance().getValue("taboola_publisher"))
                .replace("[RESPONSE_ID]", responseId)
                .replace("[RESPONSE_SESSION]", mSession)
                ;
    }

    public void fromJson(JSONObject json) {
        mId = json.optString("id");

        // Only the first response sets the session. optString yields an empty string when the key
        // is missing, and since that is no longer "init", no later response replaces it.
        if (mSession.equals("init")) {
            mSession = json.optString("session");
        }

        Gson gson = new Gson();

        // Clearing first means a repeated call replaces the entries rather than appending to them.
        mListEntry.clear();
        JSONArray jsonArray = json.optJSONArray("list");

        // optJSONArray returns null when the key is absent, and the list then stays empty.
        for(int n = 0; jsonArray != null && n < jsonArray.length(); n++) {
            // optString returns the element's JSON text, which Gson maps onto Entry by matching
            // its field names to the keys.
            Entry entry = gson.fromJson(jsonArray.optString(n), Entry.class);
            mListEntry.add(entry);
        }
    }

    public Taboola() {

    }

    /**
     * Reads fields in the exact order writeToParcel writes them; changing either side alone
     * misaligns every later value.
     */
    public Taboola(Parcel source) {

        mId = source.readString();
        mSession = source.readString();
        source.readTypedList(mListEntry, Entry.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mSession);
        dest.writeTypedList(mListEntry);
    }

    public static final Parcelable.Creator<Taboola> CREATOR
            = new Parcelable.Creator<Taboola>() {
        public Taboola createFromParcel(Parcel in) {
            return new Taboola(in);
        }

        public Taboola[] newArray(int size) {
            return new Taboola[size];
        }
    };

    /**
     * One recommendation as Gson decodes it from the response; fields missing from the JSON keep
     * their empty defaults because Gson starts from the no-argument constructor.
     */
    public static class Entry implements Parcelable {

        public List<Thumbnail> thumbnail = new ArrayList<>();
        public String description = "";
        public String type = "";
        public String name = "";
        public String created = "";
        public String branding = "";
        public String duration = "";
        public List<String> categories = new ArrayList<>();
        public String views = "";
        public String id = "";
        public String origin = "";
        public String url = "";

        public Entry() {

        }

        /**
         * Order must mirror writeToParcel: the thumbnail list comes first, and categories sit
         * between duration and views.
         */
        public Entry(Parcel source) {

            source.readTypedList(thumbnail, Thumbnail.CREATOR);
            description = source.readString();
            type = source.readString();
            name = source.readString();
            created = source.readString();
            branding = source.readString();
            duration = source.readString();
            source.readStringList(categories);
            views = source.readString();
            id = source.readString();
            origin = source.readString();
            url = source.readString();
        }

        /**
         * Uses only the first thumbnail and returns null when the list is null or empty, so
         * callers must check the result.
         */
        public String getThumbnailUrl() {
            if (thumbnail != null && !thumbnail.isEmpty())
                return thumbnail.get(0).url;
            else return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedList(thumbnail);
            dest.writeString(description);
            dest.writeString(type);
            dest.writeString(name);
            dest.writeString(created);
            dest.writeString(branding);
            dest.writeString(duration);
            dest.writeStringList(categories);
            dest.writeString(views);
            dest.writeString(id);
            dest.writeString(origin);
            dest.writeString(url);
        }

        public static final Parcelable.Creator<Entry> CREATOR
                = new Parcelable.Creator<Entry>() {
            public Entry createFromParcel(Parcel in) {
                return new Entry(in);
            }

            public Entry[] newArray(int size) {
                return new Entry[size];
            }
        };
    }

    /**
     * Wraps a single image URL so a thumbnail list can be parcelled as a typed list.
     */
    public static class Thumbnail implements Parcelable {

        public String url = "";

        public Thumbnail() {

        }

        public Thumbnail(Parcel source) {
            url = source.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(url);
        }

        public static final Parcelable.Creator<Thumbnail> CREATOR
                = new Parcelable.Creator<Thumbnail>() {
            public Thumbnail createFromParcel(Parcel in) {
                return new Thumbnail(in);
            }

            public Thumbnail[] newArray(int size) {
                return new Thumbnail[size];
            }
        };
    }

}
