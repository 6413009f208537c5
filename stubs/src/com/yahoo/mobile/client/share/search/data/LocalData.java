// Stand-in for the Yahoo search SDK's LocalData (SDK not available): one local place result,
// held as strings in a Bundle keyed by field name ("title", "address", "monHours", "long", ...).
package com.yahoo.mobile.client.share.search.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class LocalData implements Parcelable {

    private final Bundle mFields;

    public LocalData(Bundle fields) {
        mFields = new Bundle(fields);
    }

    public String getAddress() { return mFields.getString("address"); }
    public String getCity() { return mFields.getString("city"); }
    public String getState() { return mFields.getString("state"); }
    public String getZip() { return mFields.getString("zip"); }
    public String getMenuUrl() { return mFields.getString("menuUrl"); }
    public String getPhone() { return mFields.getString("phone"); }
    public String getWebsite() { return mFields.getString("website"); }
    public String getReadMore() { return mFields.getString("readMore"); }
    public String getPhotourl() { return mFields.getString("photourl"); }
    public String getTitle() { return mFields.getString("title"); }
    public String getRating() { return mFields.getString("rating"); }
    public String getReviewSource() { return mFields.getString("reviewSource"); }
    public String getNumberOfReviews() { return mFields.getString("numberOfReviews"); }
    public String getIsopen() { return mFields.getString("isopen"); }
    public String getType() { return mFields.getString("type"); }
    public String getDistance() { return mFields.getString("distance"); }
    public String getSymbolicPrice() { return mFields.getString("symbolicPrice"); }
    public String getHours() { return mFields.getString("hours"); }
    public String getMonHours() { return mFields.getString("monHours"); }
    public String getTueHours() { return mFields.getString("tueHours"); }
    public String getWedHours() { return mFields.getString("wedHours"); }
    public String getThuHours() { return mFields.getString("thuHours"); }
    public String getFriHours() { return mFields.getString("friHours"); }
    public String getSatHours() { return mFields.getString("satHours"); }
    public String getSunHours() { return mFields.getString("sunHours"); }
    public String getLat() { return mFields.getString("lat"); }
    public String getLong() { return mFields.getString("long"); }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(mFields);
    }

    public static final Creator<LocalData> CREATOR = new Creator<LocalData>() {
        @Override
        public LocalData createFromParcel(Parcel in) {
            return new LocalData(in.readBundle(LocalData.class.getClassLoader()));
        }

        @Override
        public LocalData[] newArray(int size) {
            return new LocalData[size];
        }
    };
}
