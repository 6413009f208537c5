/*
 * Stateless helpers that read the display metrics or system services of the given context. They
 * convert dp to pixels, report screen size and rotation, format numbers for the default locale and
 * hide the soft keyboard.
 */
package com.zenlano.lib.tools;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.text.NumberFormat;

/**
 * Screen measures, dp to pixels, number formatting and keyboard helpers.
 */
public class UITools {

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.625 gives 26.25, so 26 px.
        return Math.round(dp * getScreenDensity(context));
    }

    public static float getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenWidth(Context context) {
        // Follows the current configuration, so width and height swap when the device rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * @return the display rotation, Surface.ROTATION_0 to ROTATION_270 (0 to 3)
     */
    public static int getDisplayRotation(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }

    /**
     * @return the number with the locale's thousands separators, "" for null
     */
    public static String addSeparatorsToNumber(Long number) {
        // getIntegerInstance uses the default locale, so 1234567 gives "1,234,567" in English.
        return number == null ? "" : NumberFormat.getIntegerInstance().format(number);
    }

    public static void closeKeyboard(Context context, View view) {
        if (view != null) {
            // A null view does nothing; otherwise the keyboard is hidden from the window that this
            // view belongs to.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
