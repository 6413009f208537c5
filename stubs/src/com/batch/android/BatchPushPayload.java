// Stand-in for the Batch SDK's BatchPushPayload (com.batch.android, not served): parses the push's
// intent extras. A Batch push is an intent whose string extra "com.batch" holds a JSON object:
//   {"id": "<push id, required>", "deeplink": "<optional deeplink>", "big_picture": "<optional image URL>"}
// The push's own data ("title", "msg", "url", "categorie", "url_visuel", "has_share", ...) are
// plain string extras beside it. Batch.Push.appendBatchData copies "com.batch" into "com.batch.open".
package com.batch.android;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class BatchPushPayload {

    static final String EXTRA_PAYLOAD = "com.batch";
    static final String EXTRA_OPEN_DATA = "com.batch.open";

    private final String mDeeplink;
    private final String mBigPictureUrl;

    private BatchPushPayload(String deeplink, String bigPictureUrl) {
        mDeeplink = deeplink;
        mBigPictureUrl = bigPictureUrl;
    }

    public static BatchPushPayload payloadFromReceiverIntent(Intent intent) throws ParsingException {
        String payload = intent == null ? null : intent.getStringExtra(EXTRA_PAYLOAD);
        if (payload == null) {
            throw new ParsingException("Not a Batch push: no " + EXTRA_PAYLOAD + " extra");
        }
        try {
            JSONObject json = new JSONObject(payload);
            if (json.optString("id").isEmpty()) {
                throw new ParsingException("Batch payload without id");
            }
            return new BatchPushPayload(json.optString("deeplink"), json.optString("big_picture"));
        } catch (JSONException e) {
            throw new ParsingException("Invalid Batch payload: " + e.getMessage());
        }
    }

    public boolean hasDeeplink() {
        return !mDeeplink.isEmpty();
    }

    public String getDeeplink() {
        return mDeeplink;
    }

    public boolean hasBigPicture() {
        return !mBigPictureUrl.isEmpty();
    }

    public String getBigPictureURL(Context context) {
        return mBigPictureUrl;
    }

    public static class ParsingException extends Exception {

        public ParsingException(String message) {
            super(message);
        }
    }
}
