package com.brasazo.play.videoplayer.music.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.media.PlaybackQueue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void tappingASongPlaysIt() throws Exception {
        MusicScreen screen = MusicScreen.start(folder.getRoot());
        screen.tapSong("Night Song");
        assertEquals("Night Song", screen.panelText(R.id.playback_song_title));
        assertEquals("Night Song", screen.panelText(R.id.song_title));
        MusicScreen.idle(1500);
        assertEquals("0:01", screen.panelText(R.id.text_current_duration));
        assertEquals("0:04", screen.panelText(R.id.text_duration));
        MusicScreen.idle(1000);
        assertEquals("0:02", screen.panelText(R.id.text_current_duration));
        Notification notification = MusicScreen.notification();
        assertEquals("Night Song", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Bob Band", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
