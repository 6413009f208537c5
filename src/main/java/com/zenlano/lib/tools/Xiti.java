/*
 * Singleton that receives every audience tag call for screens, lists, sections, chapter paths,
 * actions and widget views. Each call becomes one info line under the "Xiti" log tag, with levels
 * joined by "::". The context passed to getInstance is not kept, and no method sends or stores
 * anything beyond that log line.
 */
package com.zenlano.lib.tools;

import android.content.Context;
import android.util.Log;

import com.zenlano.lib.objects.Article;

/**
 * Audience tags (screens and actions). The tag service is not available here: each hit is
 * written to the log (tag "Xiti") instead of being sent.
 */
public class Xiti {
    public static final String TAG = "Xiti";

    private static Xiti mInstance;

    /**
     * The context argument is not used, and every caller shares the same instance.
     */
    public static Xiti getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new Xiti();
        }
        return mInstance;
    }

    public void sendScreenOther(String name) {
        Log.i(TAG, "screen " + name);
    }

    public void sendScreenArticle(Article article, String typeSlug, boolean fromPush) {
        // article must not be null, because its mId is read to build the line.
        Log.i(TAG, "screen article " + typeSlug + "::" + article.mId + " fromPush: " + fromPush);
    }

    public void sendScreenList(int level2, String slug, String chapter, String pageName) {
        Log.i(TAG, "screen " + pageName + " level2: " + level2 + " " + slug + "::" + chapter);
    }

    public void sendScreenSection(String eventTag, String slug) {
        Log.i(TAG, "screen section " + slug + "::" + eventTag);
    }

    public void sendActionChapters(String chapter1, String chapter2, String chapter3, String name) {
        Log.i(TAG, "action " + chapter1 + "::" + chapter2 + "::" + chapter3 + "::" + name);
    }

    /**
     * The parameters are not in path order; the line prints slug, then chapter1 to chapter6, then
     * name. With slug "news" and chapters a to f this gives "screen news a::b::c::d::e::f::name".
     */
    public void sendScreenChapters(String chapter3, String chapter4, String chapter5, String chapter6, String name, String slug, String chapter1, String chapter2) {
        Log.i(TAG, "screen " + slug + " " + chapter1 + "::" + chapter2 + "::" + chapter3 + "::" + chapter4 + "::" + chapter5 + "::" + chapter6 + "::" + name);
    }

    public void sendAppWidget(String name, int level2) {
        Log.i(TAG, "screen widget " + name + " level2: " + level2);
    }
}
