package com.rh.childcam.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels and density, read once by init.
 */
public class ScreenUtils {
    public static int screenWidth;
    public static int screenHeight;
    public static float density;

    public static void init(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        density = dm.density;
    }

    /**
     * Converts a size in dp to pixels on this screen, e.g. 280 at density 2.0 gives 560.
     */
    public static int GetScreenScaleSize(int size) {
        return (int) (size * density + 0.5f);
    }
}
