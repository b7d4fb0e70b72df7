/*
 * Drives PlaybackService through the app's screens: tapping songs, panel buttons, notification
 * actions, the history tab and the sleep timer. It checks PlaybackQueue's static state, the
 * panel's text and progress, and the notification. Time moves only when the test idles, so
 * progress, song ends and the timer happen at exact clock points. The songs are short (Evening
 * Song 2 s, Night Song 4 s), so song ends are reached within seconds.
 */
package com.brasazo.play.videoplayer.music.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.Screen;
import com.brasazo.play.videoplayer.music.media.PlaybackQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest extends Screen {
    @Test
    public void tappingASongPlaysIt() throws Exception {
        launch();
        tapSong("Night Song");
        assertEquals("Night Song", panelText(R.id.playback_song_title));
        assertEquals("Night Song", panelText(R.id.song_title));
        ProgressBar bar = panel().findViewById(R.id.song_progress_normal);
        // Progress is read twice, a second apart; it must be above zero and still rising, which
        // shows the player is moving and has not merely started.
        idle(1500);
        int early = bar.getProgress();
        idle(1000);
        assertTrue(early + " " + bar.getProgress(), early > 0 && bar.getProgress() > early);
        assertEquals("0:01", panelText(R.id.text_current_duration));
        assertEquals("0:04", panelText(R.id.text_duration));
        // The notification's title and text carry the song and its artist.
        Notification notification = notification();
        assertEquals("Night Song", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Bob Band", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void panelNextPreviousAndPause() throws Exception {
        launch();
        tapSong("Evening Song");
        click(R.id.btn_next_song);
        assertEquals("Morning Song", panelText(R.id.song_title));
        click(R.id.btn_pre_song);
        assertEquals("Evening Song", panelText(R.id.song_title));
        idle(1000);
        // Pause after a second of play; the bar value read right after is the one that must hold.
        click(R.id.btn_play_pause);
        ProgressBar bar = panel().findViewById(R.id.song_progress_normal);
        int progress = bar.getProgress();
        // Paused, the 2 s song neither moves on nor ends.
        idle(3000);
        assertTrue(PlaybackQueue.isPaused);
        assertEquals(progress, bar.getProgress());
        assertEquals("Evening Song", panelText(R.id.playback_song_title));
    }

    @Test
    public void notificationActionsReachTheService() throws Exception {
        launch();
        tapSong("Evening Song");
        // As the assertions show, the actions are ordered previous, play/pause, next: 2 moves on,
        // 1 toggles twice, and 0 goes back.
        send(notification().actions[2]);
        assertEquals("Morning Song", panelText(R.id.song_title));
        assertEquals("Morning Song", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        send(notification().actions[1]);
        assertTrue(PlaybackQueue.isPaused);
        send(notification().actions[1]);
        assertFalse(PlaybackQueue.isPaused);
        send(notification().actions[0]);
        assertEquals("Evening Song", panelText(R.id.song_title));
    }

    private static void send(Notification.Action action) throws Exception {
        // send fires the PendingIntent, and 100 ms of idle lets the service handle it before the
        // next assertion.
        action.actionIntent.send();
        idle(100);
    }

    @Test
    public void shuffleAndRepeatChooseTheNextSongAndSurviveARestart() throws Exception {
        launch();
        tapSong("Evening Song");

        // Repeat all: the queue wraps around at both ends.
        click(R.id.btn_repeat);
        // A restart after each mode change shows the setting was stored and read back, not only
        // held in memory.
        restart();
        assertTrue(PlaybackQueue.isRepeatAll && !PlaybackQueue.isRepeatOne);
        // From Evening Song, first of three, previous wraps to the last, Night Song; after 4.5 s
        // the 4 s Night Song has ended and play wraps to the first.
        click(R.id.btn_pre_song);
        assertEquals("Night Song", panelText(R.id.song_title));
        idle(4500);
        assertEquals("Evening Song", panelText(R.id.song_title));

        // Repeat one: the song starts over when it ends.
        click(R.id.btn_repeat);
        restart();
        assertTrue(PlaybackQueue.isRepeatAll && PlaybackQueue.isRepeatOne);
        // Five seconds covers two ends of the 2 s song, and each end restarts it instead of moving
        // on.
        idle(5000);
        assertEquals("Evening Song", panelText(R.id.song_title));
        assertFalse(PlaybackQueue.isPaused);

        // No repeat, shuffle: next takes the first position of the play order.
        click(R.id.btn_repeat);
        click(R.id.btn_shuffle);
        restart();
        assertTrue(PlaybackQueue.isShuffle && !PlaybackQueue.isRepeatAll && !PlaybackQueue.isRepeatOne);
        // In shuffle, next plays playOrder's first entry, which is read before the click.
        int expected = PlaybackQueue.playOrder.get(0);
        click(R.id.btn_next_song);
        assertEquals(expected, PlaybackQueue.currentIndex);
        assertEquals(PlaybackQueue.songs.get(expected).getTitle(), panelText(R.id.song_title));

        // A song tapped in shuffle mode leaves every other position of the new queue to come.
        int tapped = expected == 0 ? 1 : 0;
        tapSong(PlaybackQueue.songs.get(tapped).getTitle());
        Set<Integer> rest = new HashSet<>(Arrays.asList(0, 1, 2));
        rest.remove(tapped);
        // With three songs, the new play order is exactly the two positions other than the tapped
        // one.
        assertEquals(rest, new HashSet<>(PlaybackQueue.playOrder));
    }

    @Test
    public void historyTabListsPlayedSongsNewestFirst() throws Exception {
        launch();
        tapSong("Evening Song");
        click(R.id.btn_next_song);
                // Tab 5 is the history list; the song played last comes first.
                assertEquals(Arrays.asList("Morning Song", "Evening Song"), rows(tab(5), R.id.song_title));
    }

    @Test
    public void sleepTimerPausesPlayback() throws Exception {
        launch();
        tapSong("Evening Song");
        click(R.id.btn_repeat); // the queue plays on until the timer stops it
        click(R.id.btn_timer);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1); // 5 minutes
        // One second short of five minutes the song still plays; two seconds later, past the mark,
        // it is paused.
        idle(5 * 60 * 1000 - 1000);
        assertFalse(PlaybackQueue.isPaused);
        idle(2000);
        assertTrue(PlaybackQueue.isPaused);
    }
}
