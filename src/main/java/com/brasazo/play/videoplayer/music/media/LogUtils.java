/*
 * The one-argument log passes the default tag to the two-argument one, so the DEBUG check lives in
 * one place; logError skips that check.
 */
package com.brasazo.play.videoplayer.music.media;

import android.util.Log;

import com.brasazo.play.videoplayer.music.MyApplication;

/**
 * Debug messages reach the log only in debug builds (MyApplication.DEBUG); errors always do.
 */
public class LogUtils {
    /**
     * Tag used when the caller gives none.
     */
    private static final String TAG = "MusicPlayer";

    private LogUtils() {
        //To disable instantiation
    }

    public static void log(String message) {
        log(TAG, message);
    }

    public static void log(String tag, String message) {
        if (MyApplication.DEBUG) {
            Log.d(tag, message);
        }
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }
}
