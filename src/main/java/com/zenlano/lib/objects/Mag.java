/*
 * Holds two kiosque strings, either of which may be null or empty.
 */
package com.zenlano.lib.objects;

public class Mag {
    public static final String TAG = Mag.class.getSimpleName();

    public String kiosque1;
    public String kiosque2;

    public Mag() {
        kiosque1 = "";
        kiosque2 = "";
    }

    /**
     * True when both kiosque fields are null or empty.
     */
    public boolean hasNoMag() {
        if (kiosque1 == null && kiosque2 == null) {
            return true;
        } else if (kiosque1 == null) {
            return kiosque2.equals("");
        } else if (kiosque2 == null) {
            return kiosque1.equals("");
        } else return kiosque1.equals("") && kiosque2.equals("");
    }

    /**
     * Checks kiosque2 alone, so it is also true when both fields are empty.
     */
    public boolean hasOneMag() {
        return kiosque2 == null || kiosque2.equals("");
    }
}
