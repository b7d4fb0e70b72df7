package com.brasazo.play.videoplayer.music.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.media.PlaybackQueue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void forgetQueue() {
        MusicScreen.forget();
    }

    @Test
    public void tappingASongPlaysIt() throws Exception {
        MusicScreen screen = MusicScreen.start(folder.getRoot());
        screen.tapSong("Night Song");
        assertEquals("Night Song", screen.panelText(R.id.playback_song_title));
        assertEquals("Night Song", screen.panelText(R.id.song_title));
        ProgressBar bar = screen.panel().findViewById(R.id.song_progress_normal);
        MusicScreen.idle(1500);
        int early = bar.getProgress();
        MusicScreen.idle(1000);
        assertTrue(early + " " + bar.getProgress(), early > 0 && bar.getProgress() > early);
        assertEquals("0:01", screen.panelText(R.id.text_current_duration));
        assertEquals("0:04", screen.panelText(R.id.text_duration));
        Notification notification = MusicScreen.notification();
        assertEquals("Night Song", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Bob Band", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void panelNextPreviousAndPause() throws Exception {
        MusicScreen screen = MusicScreen.start(folder.getRoot());
        screen.tapSong("Evening Song");
        screen.click(R.id.btn_next_song);
        assertEquals("Morning Song", screen.panelText(R.id.song_title));
        screen.click(R.id.btn_pre_song);
        assertEquals("Evening Song", screen.panelText(R.id.song_title));
        MusicScreen.idle(1000);
        screen.click(R.id.btn_play_pause);
        ProgressBar bar = screen.panel().findViewById(R.id.song_progress_normal);
        int progress = bar.getProgress();
        // Paused, the 2 s song neither moves on nor ends.
        MusicScreen.idle(3000);
        assertTrue(PlaybackQueue.isPaused);
        assertEquals(progress, bar.getProgress());
        assertEquals("Evening Song", screen.panelText(R.id.playback_song_title));
    }

    @Test
    public void notificationActionsReachTheService() throws Exception {
        MusicScreen screen = MusicScreen.start(folder.getRoot());
        screen.tapSong("Evening Song");
        send(MusicScreen.notification().actions[2]);
        assertEquals("Morning Song", screen.panelText(R.id.song_title));
        assertEquals("Morning Song", MusicScreen.notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        send(MusicScreen.notification().actions[1]);
        assertTrue(PlaybackQueue.isPaused);
        send(MusicScreen.notification().actions[1]);
        assertFalse(PlaybackQueue.isPaused);
        send(MusicScreen.notification().actions[0]);
        assertEquals("Evening Song", screen.panelText(R.id.song_title));
    }

    private static void send(Notification.Action action) throws Exception {
        action.actionIntent.send();
        MusicScreen.idle(100);
    }

    @Test
    public void shuffleAndRepeatChooseTheNextSongAndSurviveARestart() throws Exception {
        MusicScreen screen = MusicScreen.start(folder.getRoot());
        screen.tapSong("Evening Song");

        // Repeat all: the queue wraps around at both ends.
        screen.click(R.id.btn_repeat);
        screen.restart();
        assertTrue(PlaybackQueue.isRepeatOne && !PlaybackQueue.isRepeatAll);
        screen.click(R.id.btn_pre_song);
        assertEquals("Night Song", screen.panelText(R.id.song_title));
        MusicScreen.idle(4500);
        assertEquals("Evening Song", screen.panelText(R.id.song_title));

        // Repeat one: the song starts over when it ends.
        screen.click(R.id.btn_repeat);
        screen.restart();
        assertTrue(PlaybackQueue.isRepeatOne && PlaybackQueue.isRepeatAll);
        MusicScreen.idle(5000);
        assertEquals("Evening Song", screen.panelText(R.id.song_title));
        assertFalse(PlaybackQueue.isPaused);

        // No repeat, shuffle: next takes the first position of the play order.
        screen.click(R.id.btn_repeat);
        screen.click(R.id.btn_shuffle);
        screen.restart();
        assertTrue(PlaybackQueue.isShuffle && !PlaybackQueue.isRepeatOne && !PlaybackQueue.isRepeatAll);
        int expected = PlaybackQueue.playOrder.get(0);
        screen.click(R.id.btn_next_song);
        assertEquals(expected, PlaybackQueue.currentIndex);
        assertEquals(PlaybackQueue.songs.get(expected).getTitle(), screen.panelText(R.id.song_title));
    }

    @Test
    public void historyTabListsPlayedSongsNewestFirst() throws Exception {
        MusicScreen screen = MusicScreen.start(folder.getRoot());
        screen.tapSong("Evening Song");
        screen.click(R.id.btn_next_song);
        screen.showTab(5);
        assertEquals(Arrays.asList("Morning Song", "Evening Song"), screen.titles(5));
    }

    @Test
    public void sleepTimerPausesPlayback() throws Exception {
        MusicScreen screen = MusicScreen.start(folder.getRoot());
        screen.tapSong("Evening Song");
        screen.click(R.id.btn_repeat); // the queue plays on until the timer stops it
        screen.click(R.id.btn_timer);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1); // 5 minutes
        MusicScreen.idle(5 * 60 * 1000 - 1000);
        assertFalse(PlaybackQueue.isPaused);
        MusicScreen.idle(2000);
        assertTrue(PlaybackQueue.isPaused);
    }
}
