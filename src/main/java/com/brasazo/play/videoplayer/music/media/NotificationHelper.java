/*
 * Builds the media-style playback notification for the current song, and also pushes that song's
 * title, artist, art and play/pause state into the given media session. It reads the shared
 * PlaybackQueue state, so songs and currentIndex must already point at a valid song. A tap on the
 * notification reopens MainActivity, and each button sends an action string to PlaybackService.
 * Request codes come from a counter read from preferences at the start of each call and written
 * back at the end, so they keep rising across calls.
 */
package com.brasazo.play.videoplayer.music.media;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.activity.MainActivity;
import com.brasazo.play.videoplayer.music.model.Song;
import com.brasazo.play.videoplayer.music.service.PlaybackService;
import com.nostra13.universalimageloader.core.ImageLoader;

public class NotificationHelper {
    /**
     * Next request code to hand out. Each PendingIntent built here takes one and advances it.
     */
    private static int requestCode = 10;

    public static Notification createNotification(
            final Context context,
            final MediaSessionCompat mediaSession) {

        // Resumes from the saved value, or 10 on first use. One call uses five codes (content,
        // previous, play or pause, next, stop), so starting at 10 the saved value becomes 15.
        requestCode = AppUtils.getPreferences(context).getInt("pref_req_code", 10);
        int state;
        if (PlaybackQueue.isPaused)
            state = PlaybackStateCompat.STATE_PAUSED;
        else {
            state = PlaybackStateCompat.STATE_PLAYING;
        }
        // Throws if currentIndex is -1 or past the end of songs.
        Song song = PlaybackQueue.songs.get(PlaybackQueue.currentIndex);
        String songTitle = song.getTitle();
        if (TextUtils.isEmpty(songTitle)) {
            songTitle = "Song Unknown";
        }
        String artUri = MediaStoreQuery.getAlbumArtUri(song.getAlbumId()).toString();
        // Loads synchronously; if no art comes back, the bundled default_art is decoded instead.
        Bitmap bitmap = ImageLoader.getInstance().loadImageSync(artUri);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_art);
        }
        String artist = song.getArtist();
        if (TextUtils.isEmpty(artist)) {
            artist = "Unknown";
        }
        // The fallback decode can still yield null, and then the metadata carries no album art.
        if (bitmap != null) {
            mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, songTitle)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                    .build());
        } else {
            mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, songTitle)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                    .build());
        }

        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1)
                .setActions(PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE)
                .build());

        //Intent to open expanded player
        Intent openNotificationIntent = new Intent(context, MainActivity.class);
        openNotificationIntent.setAction("action_expanded_panel");
        PendingIntent openNotificationPendingIntent = PendingIntent.getActivity(context, requestCode++, openNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Create a new Notification

        NotificationCompat.Builder builder =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                        new NotificationCompat.Builder(context, "music_channel"):
                        new NotificationCompat.Builder(context);

        builder
                .setContentTitle(songTitle)
                .setContentText(artist)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(openNotificationPendingIntent)
                .addAction(R.drawable.ic_previous_white, "", buildServiceIntent(context, "action_previous"));
                builder.setLargeIcon(bitmap);
                // The middle button follows the state: play while paused, pause while playing.
                if(PlaybackQueue.isPaused) {
                builder.addAction(R.drawable.ic_play_arrow, "", buildServiceIntent(context, "action_play"));
                } else {
                builder.addAction(R.drawable.ic_pause_white, "", buildServiceIntent(context, "action_pause"));
                }
                // Compact view indexes count actions in the order added (0 previous, 1 play or
                // pause, 2 next), so the collapsed view shows play/pause and next.
                builder.addAction(R.drawable.ic_next_white, "", buildServiceIntent(context, "action_next"))
                .setShowWhen(false)
                .setStyle(
                        new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(1, 2)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(
                                buildServiceIntent(context, "action_stop")
                        )
                );
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    builder.setSmallIcon(R.drawable.ic_song_notifcation);
                else
                    builder.setSmallIcon(R.mipmap.ic_launcher);

        // Must come after every buildServiceIntent call so that the saved counter includes all
        // codes used here.
        AppUtils.getPreferences(context).edit().putInt("pref_req_code", requestCode).apply();
        return builder.build();
    }

    /**
     * Wraps an action string in a PendingIntent that starts PlaybackService and consumes one
     * request code.
     */
    private static PendingIntent buildServiceIntent(Context context, String action) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(action);
        return PendingIntent.getService(context, requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

}
