package com.brasazo.play.videoplayer.music.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.media.PlaybackQueue;
import com.brasazo.play.videoplayer.music.service.MusicScreen;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaButtonIntentReceiverTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void forgetQueue() {
        MusicScreen.forget();
    }

    @Test
    public void headsetOnePressTogglesTwoPressesSkip() throws Exception {
        MusicScreen screen = MusicScreen.start(folder.getRoot());
        screen.tapSong("Evening Song");

        press();
        MusicScreen.idle(400);
        assertFalse(PlaybackQueue.isPaused); // still counting presses
        MusicScreen.idle(200);
        assertTrue(PlaybackQueue.isPaused);
        press();
        MusicScreen.idle(600);
        assertFalse(PlaybackQueue.isPaused);

        press();
        MusicScreen.idle(100);
        press();
        MusicScreen.idle(600);
        assertEquals("Morning Song", screen.panelText(R.id.song_title));
        assertFalse(PlaybackQueue.isPaused);
    }

    private static void press() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
