/*
 * Checks the home screen widget in both directions. Its action intents, handed straight to
 * MusicWidgetProvider.onReceive, steer the running player. buildRemoteViews renders the title,
 * artist and play or pause button from PlaybackQueue's static state, or, when there is no queue,
 * from the song id kept in preferences. The views are inflated into a throwaway FrameLayout so
 * their text and visibility can be read like an ordinary layout.
 */
package com.brasazo.play.videoplayer.music.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.Screen;
import com.brasazo.play.videoplayer.music.media.MediaStoreQuery;
import com.brasazo.play.videoplayer.music.media.PlaybackQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MusicWidgetProviderTest extends Screen {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void widgetButtonsDriveThePlayer() throws Exception {
        launch();
        tapSong("Evening Song");

        // Morning Song follows Evening Song in the queue, so next and then previous return to the
        // starting song.
        tap("action_next");
        assertEquals("Morning Song", panelText(R.id.song_title));
        tap("action_previous");
        assertEquals("Evening Song", panelText(R.id.song_title));
        tap("action_pause");
        assertTrue(PlaybackQueue.isPaused);
        tap("action_play");
        assertTrue(!PlaybackQueue.isPaused);
        tap("action_play_shuffle_widget");
        // The shuffle action must change both the in-memory flag and the pref_shuffle preference.
        assertTrue(PlaybackQueue.isShuffle && prefs().getBoolean("pref_shuffle", false));
        // Repeat all, saved in PlaySongFragment's pairing, which the widget's icon reads back.
        tap("action_play_repeat_widget");
        assertTrue(PlaybackQueue.isRepeatAll && !PlaybackQueue.isRepeatOne);
        assertTrue(prefs().getBoolean("pref_repeat_all", false));
        // The default here is true, so this fails unless pref_repeat_one was written as false.
        assertTrue(!prefs().getBoolean("pref_repeat_one", true));
    }

    private void tap(String action) {
        // A new provider handles each tap, and 400 ms of clock passes so the effect has landed
        // before the next assertion.
        new MusicWidgetProvider().onReceive(app, new Intent(action));
        idle(400);
    }

    @Test
    public void remoteViewsShowThePlayingPausedOrLastSong() throws Exception {
        launch();
        // With song_id removed and no queue, the widget has no song to show.
        prefs().edit().remove("song_id").commit();
        View empty = apply();
        assertEquals(app.getString(R.string.no_song_selected), text(empty));
        assertPlayShown(empty, true);

        // Filling the static queue directly, without the service, is enough for buildRemoteViews;
        // position 2 is Night Song by Bob Band.
        PlaybackQueue.songs.addAll(MediaStoreQuery.querySongs(app, null));
        PlaybackQueue.currentIndex = 2;
        PlaybackQueue.isPaused = false;
        View playing = apply();
        assertEquals("Night Song", text(playing));
        assertEquals("Bob Band", ((TextView) playing.findViewById(R.id.song_artist)).getText().toString());
        assertPlayShown(playing, false);

        PlaybackQueue.isPaused = true;
        // Paused on the same song, only the button changes.
        assertPlayShown(apply(), true);

        // With no queue the widget offers the song last played.
        prefs().edit().putLong("song_id", PlaybackQueue.songs.get(1).getId()).commit();
        // The queue is emptied after song 1's id is saved, so the title can only come from
        // song_id.
        PlaybackQueue.songs.clear();
        View last = apply();
        assertEquals("Morning Song", text(last));
        assertPlayShown(last, true);
    }

    private View apply() {
        return MusicWidgetProvider.buildRemoteViews(app).apply(app, new FrameLayout(app));
    }

    private static String text(View widget) {
        return ((TextView) widget.findViewById(R.id.song_title)).getText().toString();
    }

    private static void assertPlayShown(View widget, boolean play) {
        // Exactly one of play and pause is VISIBLE and the other is GONE.
        assertEquals(play ? View.VISIBLE : View.GONE, widget.findViewById(R.id.btn_play).getVisibility());
        assertEquals(play ? View.GONE : View.VISIBLE, widget.findViewById(R.id.btn_pause).getVisibility());
    }
}
