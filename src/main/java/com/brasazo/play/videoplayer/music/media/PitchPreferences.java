/*
 * Reads and writes two floats in the preferences returned by AppUtils.getPreferences. Each getter
 * falls back to 1.0 when nothing was saved. Each setter writes with apply, which updates the
 * in-memory values at once and writes to disk later.
 */
package com.brasazo.play.videoplayer.music.media;

import android.content.Context;

/**
 * The video player's pitch and speed factors, 1.0 meaning unchanged, kept in the app preferences.
 */
public class PitchPreferences {
    private static final String KEY_PITCH = "pref_video_pitch";
    private static final String KEY_SPEED = "pref_video_speed";

    private PitchPreferences() {
        //To disable instantiation
    }

    public static float getPitch(Context context) {
        return AppUtils.getPreferences(context).getFloat(KEY_PITCH, 1.0f);
    }

    public static void setPitch(Context context, float pitch) {
        AppUtils.getPreferences(context).edit().putFloat(KEY_PITCH, pitch).apply();
    }

    public static float getSpeed(Context context) {
        return AppUtils.getPreferences(context).getFloat(KEY_SPEED, 1.0f);
    }

    public static void setSpeed(Context context, float speed) {
        AppUtils.getPreferences(context).edit().putFloat(KEY_SPEED, speed).apply();
    }
}
