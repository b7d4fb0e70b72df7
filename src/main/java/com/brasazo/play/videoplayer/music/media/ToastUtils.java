/*
 * Thin wrappers over Toast.makeText that return early on a null context, so callers whose context
 * may already be cleared need no check of their own. The string and resource overloads differ only
 * in where the text comes from.
 */
package com.brasazo.play.videoplayer.music.media;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    private ToastUtils() {
        //To disable instantiation
    }

    /**
     * Shows a string resource. Nothing shows when the context is already gone (null).
     *
     * @param duration Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1)
     */
    public static void showToast(Context context, int resId, int duration) {
        if (context == null) return;
        Toast.makeText(context, resId, duration).show();
    }

    /**
     * Shows a text, as {@link #showToast(Context, int, int)} does a resource.
     */
    public static void showToast(Context context, String message, int duration) {
        if (context == null) return;
        Toast.makeText(context, message, duration).show();
    }
}
