/*
 * Static helpers with no state of their own: the two preference files, a locale-wrapped context,
 * and intents for the store, another app, a mail chooser and a share sheet. They also do duration
 * and seek bar arithmetic, and change one song's media store row or make it the ringtone. Each
 * method stands alone. The store helpers share openStorePage, which falls back from the store
 * app's URI to the web page. The media store methods touch only the row; file work stays with the
 * caller.
 */
package com.brasazo.play.videoplayer.music.media;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.Toast;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.model.Song;

import java.io.File;
import java.util.Locale;

/**
 * Preferences, store and mail intents, time formatting and the media store changes made on a
 * single song.
 */
public class AppUtils {
    private AppUtils() {
        //To disable instantiation
    }

    /**
     * The app's settings and playback state, in the file the default preferences use.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
    }

    /**
     * A second file that MediaStoreQuery.querySongs fills with one entry per music folder: the
     * folder path mapped to its number of songs.
     */
    public static SharedPreferences getStatePreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_state",
                Context.MODE_PRIVATE);
    }

    /**
     * The context in the language SettingsFragment saved; without one the system language stays.
     * Each activity that shows text wraps its base context with it in attachBaseContext.
     */
    public static Context applyLanguage(Context base) {
        // Null until a language has been chosen, so the base context is returned as it is.
        String language = getPreferences(base).getString("pref_language", null);
        if (language == null) {
            return base;
        }
        // Works on a copy of the configuration; createConfigurationContext returns a new context
        // and leaves base and its resources untouched.
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(new Locale(language));
        return base.createConfigurationContext(config);
    }

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            // Flags 0 ask for no extra details; the call serves only as an existence test, failing
            // with NameNotFoundException.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the store page of the package, in the store app when there is one, else in the browser.
     */
    public static void openStore(Context context, String packageName) {
        // The market scheme is handled by a store app; when none is installed, openStorePage
        // switches to the https page.
        openStorePage(context, "market://details?id=" + packageName,
                "https://play.google.com/store/apps/details?id=" + packageName);
    }

    /**
     * Opens the store's search for the other apps under this app's vendor prefix, e.g.
     * "com.brasazo".
     */
    public static void openMoreApps(Activity activity) {
        String packageName = activity.getPackageName();
        // For "com.brasazo.play.videoplayer.music" the dots sit at 3 and 11, giving "com.brasazo".
        // With one dot or none, indexOf returns -1 and the whole name is used.
        int secondDot = packageName.indexOf('.', packageName.indexOf('.') + 1);
        String vendor = secondDot > 0 ? packageName.substring(0, secondDot) : packageName;
        openStorePage(activity, "market://search?q=" + Uri.encode(vendor),
                "https://play.google.com/store/search?q=" + Uri.encode(vendor));
    }

    private static void openStorePage(Context context, String storeUri, String webUri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri)));
        } catch (ActivityNotFoundException e) {
            // This fallback is not caught, so with no app for either URI the
            // ActivityNotFoundException reaches the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUri)));
        }
    }

    /**
     * Opens the given app when it is installed, otherwise its store page.
     */
    public static void openEditorApp(Context context, String packageName) {
        // Null when the package is missing or has no launcher activity; both cases go to the
        // store.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            context.startActivity(launchIntent);
        } else {
            openStore(context, packageName);
        }
    }

    /**
     * Lets the user pick a mail app with a new mail to the address, the subject filled in.
     */
    public static void sendFeedback(Context context, String subject, String address) {
        // ACTION_SENDTO with a mailto URI offers only apps that handle mail addresses.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        context.startActivity(Intent.createChooser(intent, subject));
    }

    /**
     * Formats milliseconds as m:ss, or h:mm:ss from one hour on. 65000 gives "1:05" and 3725000
     * gives "1:02:05". Negative values (an unknown duration) show as "0:00".
     */
    public static String formatDuration(long milliseconds) {
        // 3725000 ms is 3725 s: 3725 / 3600 = 1 hour, 125 / 60 = 2 minutes, 5 seconds left.
        // Locale.US keeps Latin digits whatever language applyLanguage picked.
        long totalSeconds = Math.max(milliseconds, 0) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * The elapsed time as a percentage of the total, for the 0..100 seek bars; 0 while the total is
     * unknown.
     */
    public static int getProgressPercentage(long currentDuration, long totalDuration) {
        // Guards the division below against a zero or unknown total.
        if (totalDuration <= 0) return 0;
        // Multiplies before dividing so small ratios survive: 30000 of 200000 gives 3000000 /
        // 200000 = 15.
        return (int) (currentDuration * 100 / totalDuration);
    }

    /**
     * The time in milliseconds that a seek bar percentage stands for: 50 of 200000 gives 100000.
     */
    public static int progressToTimer(int progress, int totalDuration) {
        // Widened to long first: 100 times a duration above 21474836 ms (almost six hours) would
        // overflow int.
        return (int) ((long) progress * totalDuration / 100);
    }

    /**
     * Removes the song's row from the media store; the caller deletes the file.
     *
     * @return true if a row was deleted
     */
    public static boolean deleteSongFromMediaStore(Context context, long songId) {
        // The id goes in as a selection argument rather than being joined into the where clause.
        int rows = context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(songId)});
        return rows > 0;
    }

    /**
     * Writes the song's title and path to its media store row, after the caller renamed the file.
     *
     * @return true if a row was updated
     */
    public static boolean updateSongInMediaStore(Context context, Song song) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, song.getTitle());
        // DATA is the file path column, so the row follows the renamed file.
        values.put(MediaStore.Audio.Media.DATA, song.getPath());
        int rows = context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                values, MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(song.getId())});
        return rows > 0;
    }

    /**
     * Lets the user pick an app to send the audio file to.
     */
    public static void shareFile(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        // Lets the receiving app read the URI passed as the stream.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, FileUriUtil.getUriForFile(context, new File(path)));
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_to)));
    }

    /**
     * Makes the song the phone's default ringtone. The callers check the write-settings grant
     * first; without it the system refuses and the failure message shows.
     */
    public static void setAsRingtone(Context context, Song song) {
        // The song's media store row URI, made from its id.
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId());
        try {
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
            ToastUtils.showToast(context, context.getString(R.string.msg_set_ringtone_success,
                    song.getTitle()), Toast.LENGTH_SHORT);
        } catch (SecurityException e) {
            ToastUtils.showToast(context, R.string.msg_set_ringtone_failed, Toast.LENGTH_SHORT);
        }
    }

    /**
     * From API 23 on, opens the system screen that grants this app the write-settings permission,
     * unless it is granted already.
     */
    public static void requestWriteSettings(Activity activity) {
        // canWrite exists only from API 23, so the version test must run first; on older versions
        // nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(activity)) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
        }
    }
}
