package com.zenlano.lib;

/**
 * Screen and device flags, filled by App.initScreen (again on each rotation).
 */
public class Constant {
    public static boolean IS_TABLET;
    public static boolean IS_TABLET_XLARGE;
    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;
}
