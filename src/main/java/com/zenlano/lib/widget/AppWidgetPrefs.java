/*
 * Stores, for each widget id, the index of the displayed article and the length of the list shown
 * last, in one private SharedPreferences file named after the class. Keys are the id plus a
 * suffix; for example, widget 12 uses "12_position" and "12_size". Both read as 0 when absent.
 */
package com.zenlano.lib.widget;

import android.content.Context;

public class AppWidgetPrefs {

    private static final String PREFS_NAME = AppWidgetPrefs.class.getName();

    private static final String PREF_POSITION_NAME = "_position";
    private static final String PREF_SIZE = "_size";

    /**
     * commit writes synchronously and returns whether it succeeded, so the value is stored before
     * the next redraw reads it.
     */
    public static boolean savePosition(Context context, int appWidgetId, int position) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(appWidgetId + PREF_POSITION_NAME, position).commit();
    }

    public static int loadPosition(Context context, int appWidgetId) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(appWidgetId + PREF_POSITION_NAME, 0);
    }

    public static boolean saveArticleSize(Context context, int appWidgetId, int size) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(appWidgetId + PREF_SIZE, size).commit();
    }

    public static int loadArticleSize(Context context, int appWidgetId) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(appWidgetId + PREF_SIZE, 0);
    }
}
