/*
 * Builds two media notifications for the first queued song, once while playing and once paused,
 * and checks each PendingIntent's target, action and request code. Request codes come from a
 * counter stored under pref_req_code, so each notification continues from the last code used. The
 * class extends Screen, which provides the temporary folder used here.
 */
package com.brasazo.play.videoplayer.music.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.support.v4.media.session.MediaSessionCompat;

import com.brasazo.play.videoplayer.music.Host;
import com.brasazo.play.videoplayer.music.Screen;
import com.brasazo.play.videoplayer.music.activity.MainActivity;
import com.brasazo.play.videoplayer.music.service.PlaybackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest extends Screen {
    @Test
    public void actionsFollowThePlayStateAndRequestCodesNeverRepeat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Writes the default media and fills the store from it, so Evening Song heads the queue.
        Host.fill(Host.makeDefaultMedia(folder.getRoot()));
        PlaybackQueue.songs.clear();
        PlaybackQueue.songs.addAll(MediaStoreQuery.querySongs(app, null));
        PlaybackQueue.currentIndex = 0;
        // Not paused, so the middle action is pause.
        PlaybackQueue.isPaused = false;
        MediaSessionCompat session = new MediaSessionCompat(app, "test");

        Notification playing = NotificationHelper.createNotification(app, session);
        assertEquals("Evening Song", playing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The content intent takes code 10 and the three actions take 11 to 13 in order.
        assertIntent(playing.contentIntent, MainActivity.class, MainActivity.ACTION_EXPANDED_PANEL, 10);
        assertIntent(playing.actions[0].actionIntent, PlaybackService.class, "action_previous", 11);
        assertIntent(playing.actions[1].actionIntent, PlaybackService.class, "action_pause", 12);
        assertIntent(playing.actions[2].actionIntent, PlaybackService.class, "action_next", 13);

        // The next notification goes on from the saved code, after the stop intent's 14.
        PlaybackQueue.isPaused = true;
        Notification paused = NotificationHelper.createNotification(app, session);
        // Still three actions when paused; only the middle one changes, to play.
        assertEquals(3, paused.actions.length);
        assertIntent(paused.contentIntent, MainActivity.class, MainActivity.ACTION_EXPANDED_PANEL, 15);
        assertIntent(paused.actions[1].actionIntent, PlaybackService.class, "action_play", 17);
        // Content 15, previous 16, play 17, next 18 and stop 19, so the counter is saved as 20.
        assertEquals(20, AppUtils.getPreferences(app).getInt("pref_req_code", 0));
        session.release();
    }

    /**
     * Reads the Intent and request code Robolectric recorded for the PendingIntent.
     */
    private static void assertIntent(PendingIntent pending, Class<?> target, String action, int code) {
        ShadowPendingIntent shadow = shadowOf(pending);
        assertEquals(target.getName(), shadow.getSavedIntent().getComponent().getClassName());
        assertEquals(action, shadow.getSavedIntent().getAction());
        assertEquals(code, shadow.getRequestCode());
    }
}
