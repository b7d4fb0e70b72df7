package com.brasazo.play.videoplayer.music.media;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class DisplayUtils {
    private DisplayUtils() {
        //To disable instantiation
    }

    // converts dp to pixels depending on device's density
    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel; with a density of 1.5, 15 dp gives 23 px (22.5 rounded up).
        return Math.round(dp * DisplayUtils.getDensity(context));
    }

    // converts pixels to dp depending on device's density
    public static int pxToDp(Context context, int px) {
        // Same rounding the other way; with a density of 2.0, 7 px gives 4 dp.
        return Math.round(px / DisplayUtils.getDensity(context));
    }

    /**
     * Converts sp to px for fonts
     * {@link TypedValue#COMPLEX_UNIT_SP} refers to scaled pixel measurement scaled by user's font size preferences
     */
    public static int spToPx(Context context, float sp) {
        // The cast truncates, so a result of 20.8 px becomes 20.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    private static float getDensity(Context context) {
        // The logical density the system layouts use, so a 320 dpi bucket gives 2.0.
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Converts a value in the given unit to pixels using the system display metrics.
     *
     * @param unit The {@link TypedValue} unit of the value
     * @param value The value to be converted to pixels
     * @return int Value in pixels
     */
    public static int toPixels(int unit, float value) {
        // Uses the system metrics, so no Context is needed; the result is truncated.
        return (int) TypedValue.applyDimension(unit, value, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Gets the width of current screen of device.
     */
    public static int getScreenWidth(Activity context) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }
}
