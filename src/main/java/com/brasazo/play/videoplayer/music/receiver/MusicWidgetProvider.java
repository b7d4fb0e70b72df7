/*
 * Drives the home-screen music widget: it builds the widget's RemoteViews from PlaybackQueue state
 * and shared preferences, and forwards the widget's button broadcasts to PlaybackService. Each
 * button is a PendingIntent broadcast back to this provider; onReceive starts PlaybackService if
 * it isn't running and hands the action on as a startService intent. Request codes for those
 * PendingIntents come from a static counter that buildRemoteViews loads from preferences and saves
 * back. When the queue has no valid current entry, the widget falls back to the last played song
 * id stored in preferences.
 */
package com.brasazo.play.videoplayer.music.receiver;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.activity.SplashActivity;
import com.brasazo.play.videoplayer.music.model.Song;
import com.brasazo.play.videoplayer.music.media.AppUtils;
import com.brasazo.play.videoplayer.music.media.MediaStoreQuery;
import com.brasazo.play.videoplayer.music.media.PlaybackQueue;
import com.brasazo.play.videoplayer.music.service.PlaybackService;

public class MusicWidgetProvider extends AppWidgetProvider {

    /**
     * Next PendingIntent request code, shared by buildRemoteViews and buildActionIntent;
     * buildRemoteViews reloads it from preferences before using it.
     */
    static int requestCode = 0;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget id gets its own freshly built RemoteViews, so every id also advances the
        // stored request code by 7.
        for (int widgetId : appWidgetIds) {
            RemoteViews views = buildRemoteViews(context);
            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches widget system broadcasts such as updates to onUpdate before
        // the button actions are checked.
        super.onReceive(context, intent);

        // Any broadcast to this provider, widget updates included, starts the service when it
        // isn't running.
        boolean isServiceStarted = false;

        // Start the service if it isn't running
        if (!isServiceRunning(context)) {
            // From Android O a background start needs startForegroundService, and the service must
            // then call startForeground soon after.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, PlaybackService.class));
            } else {
                context.startService(new Intent(context, PlaybackService.class));
            }
            isServiceStarted = true;
        }

        String action = intent.getAction();
        // Only these six actions, the ones buildRemoteViews attaches to buttons, are forwarded;
        // other broadcasts stop after the service check.
        if (action.equals("action_play") ||
                action.equals("action_pause") ||
                action.equals("action_next") ||
                action.equals("action_previous") ||
                action.equals("action_play_shuffle_widget") ||
                action.equals("action_play_repeat_widget")) {

            // Send the action after a short delay if the service was just started
            if (isServiceStarted) {
                // A just-started service gets 300 ms before the action reaches it through the same
                // startService path as the branch below.
                int delay = 300; // delay (ms)
                new Handler().postDelayed(() -> {
                    sendServiceAction(context, action);
                }, delay);
            } else {
                Intent serviceIntent = new Intent(context, PlaybackService.class);
                serviceIntent.setAction(action);
                context.startService(serviceIntent);
            }
        }
    }

    // Sends an action to the service
    private static void sendServiceAction(Context context, String action) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(action);
        context.startService(intent);
    }

    /**
     * Builds the full widget view. It loads requestCode, spends seven codes and saves the advanced
     * value: with 10 stored, the panel intent gets 10 + 18 = 28, the six buttons get 11 to 16, and
     * 17 is written back.
     */
    public static  RemoteViews buildRemoteViews(Context context) {
        SharedPreferences preferences = AppUtils.getPreferences(context);
        requestCode = preferences.getInt("pref_req_code", 10);

        Intent openExpandedPanel = new Intent(context, SplashActivity.class);
        openExpandedPanel.setAction("action_expanded_panel");
        PendingIntent pendingOpenExpandedPanel = PendingIntent.getActivity(context, (requestCode++) + 18, openExpandedPanel, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent pendingPlayAction = buildActionIntent(context, "action_play");
        PendingIntent pendingPauseAction = buildActionIntent(context, "action_pause");
        PendingIntent pendingPreAction = buildActionIntent(context, "action_previous");
        PendingIntent pendingNextAction = buildActionIntent(context, "action_next");
        PendingIntent pendingShuffleAction = buildActionIntent(context, "action_play_shuffle_widget");
        PendingIntent pendingRepeatAction = buildActionIntent(context, "action_play_repeat_widget");

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.music_widget_provider_layout);
        remoteViews.setOnClickPendingIntent(R.id.song_thumbnail, pendingOpenExpandedPanel);
        remoteViews.setOnClickPendingIntent(R.id.btn_pre_song, pendingPreAction);
        remoteViews.setOnClickPendingIntent(R.id.btn_next_song, pendingNextAction);
        remoteViews.setOnClickPendingIntent(R.id.btn_pause, pendingPauseAction);
        remoteViews.setOnClickPendingIntent(R.id.btn_play, pendingPlayAction);
        remoteViews.setOnClickPendingIntent(R.id.btn_shuffle, pendingShuffleAction);
        remoteViews.setOnClickPendingIntent(R.id.btn_repeat, pendingRepeatAction);

        // A queue with a valid current index shows live state, and the play and pause buttons swap
        // visibility by isPaused.
        if (!PlaybackQueue.songs.isEmpty() && PlaybackQueue.currentIndex >= 0 && PlaybackQueue.currentIndex < PlaybackQueue.songs.size()) {
            if (PlaybackQueue.isPaused) {
                remoteViews.setViewVisibility(R.id.btn_pause, View.GONE);
                remoteViews.setViewVisibility(R.id.btn_play, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.btn_pause, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.btn_play, View.GONE);
            }

            Song song = PlaybackQueue.songs.get(PlaybackQueue.currentIndex);

            String title = song.getTitle();
            if (TextUtils.isEmpty(title)) {
                title = "Song Unknown";
            }

            String artist = song.getArtist();
            if (TextUtils.isEmpty(artist)) {
                artist = "Unknown";
            }

            remoteViews.setTextViewText(R.id.song_title, title);
            remoteViews.setTextViewText(R.id.song_artist, artist);

            Bitmap albumArt = MediaStoreQuery.getAlbumArt(context, song.getAlbumId());
            if (albumArt != null) {
                remoteViews.setImageViewBitmap(R.id.song_thumbnail, albumArt);
            } else {
                remoteViews.setImageViewResource(R.id.song_thumbnail, R.drawable.default_art);
            }

        } else {
            // Otherwise the widget shows the song stored under song_id, default 0, and always
            // offers play.
            long lastPlayedID = preferences.getLong("song_id", 0);
            Song song = MediaStoreQuery.getSongById(context, lastPlayedID);

            if (song != null) {
                remoteViews.setTextViewText(R.id.song_title, song.getTitle());
                remoteViews.setTextViewText(R.id.song_artist, song.getArtist());

                Bitmap albumArt = MediaStoreQuery.getAlbumArt(context, song.getAlbumId());
                if (albumArt != null) {
                    remoteViews.setImageViewBitmap(R.id.song_thumbnail, albumArt);
                } else {
                    remoteViews.setImageViewResource(R.id.song_thumbnail, R.drawable.default_art);
                }
            } else {
                // With no song found, placeholder strings and the default art are shown.
                remoteViews.setTextViewText(R.id.song_title, context.getString(R.string.no_song_selected));
                remoteViews.setTextViewText(R.id.song_artist, context.getString(R.string.no_artist));
                remoteViews.setImageViewResource(R.id.song_thumbnail, R.drawable.default_art);
            }

            remoteViews.setViewVisibility(R.id.btn_pause, View.GONE);
            remoteViews.setViewVisibility(R.id.btn_play, View.VISIBLE);
        }

        if (preferences.getBoolean("pref_shuffle", false)) {
            remoteViews.setImageViewResource(R.id.btn_shuffle, R.drawable.ic_shuffle);
        } else {
            remoteViews.setImageViewResource(R.id.btn_shuffle, R.drawable.ic_non_shuffle_white);
        }

        boolean isRepeatOne = preferences.getBoolean("pref_repeat_one", false);
        boolean isRepeatAll = preferences.getBoolean("pref_repeat_all", false);

        // Both repeat flags set shows repeat-one, repeat-all alone shows repeat-all, and
        // repeat-one alone or neither shows the off icon.
        if (isRepeatOne && isRepeatAll) {
            remoteViews.setImageViewResource(R.id.btn_repeat, R.drawable.ic_repeat_one);
        } else if (isRepeatAll) {
            remoteViews.setImageViewResource(R.id.btn_repeat, R.drawable.ic_repeat_all);
        } else {
            remoteViews.setImageViewResource(R.id.btn_repeat, R.drawable.ic_non_repeat_white);
        }

        // When PlaybackService's static handler exists, every rebuild sends it message 10 with
        // isRepeatOne as its object.
        if (PlaybackService.handler != null) {
            PlaybackService.handler.sendMessage(PlaybackService.handler.obtainMessage(10, isRepeatOne));
        }

        // Saved after all seven PendingIntents are built, so the next build starts past every code
        // used here.
        preferences.edit().putInt("pref_req_code", requestCode).apply();

        return remoteViews;
    }

    /**
     * Each call takes the current requestCode and advances it, so buttons built in one pass get
     * consecutive codes. The broadcast targets this provider, whose onReceive forwards the action
     * to the service.
     */
    public static PendingIntent buildActionIntent(Context context, String action) {
        Intent actionIntent = new Intent(context, MusicWidgetProvider.class);
        actionIntent.setAction(action);
        return PendingIntent.getBroadcast(context, (requestCode++), actionIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Scans getRunningServices for an entry whose class name equals PlaybackService's.
     */
    private boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (PlaybackService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
