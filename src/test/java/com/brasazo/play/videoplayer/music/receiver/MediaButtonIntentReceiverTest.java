/*
 * Drives the media button receiver with broadcast key events while a song plays, then checks the
 * queue's pause flag and the panel's title. Headset hook presses are counted over a short window
 * before they act, which is why the test advances the clock in steps between assertions. Other
 * media keys take effect at once.
 */
package com.brasazo.play.videoplayer.music.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.Screen;
import com.brasazo.play.videoplayer.music.media.PlaybackQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaButtonIntentReceiverTest extends Screen {
    @Test
    public void headsetOnePressTogglesTwoPressesSkip() throws Exception {
        launch();
        tapSong("Evening Song");

        press();
        // At 400 ms after one press nothing has happened yet; by 600 ms the single press has
        // paused playback, so the counting window ends between the two.
        idle(400);
        assertFalse(PlaybackQueue.isPaused); // still counting presses
        idle(200);
        assertTrue(PlaybackQueue.isPaused);
        press();
        idle(600);
        assertFalse(PlaybackQueue.isPaused);

        // Two presses 100 ms apart fall in one window, so they skip to the next song and play it
        // rather than toggling pause.
        press();
        idle(100);
        press();
        idle(600);
        assertEquals("Morning Song", panelText(R.id.song_title));
        assertFalse(PlaybackQueue.isPaused);
    }

    @Test
    public void otherMediaKeysActAtOnce() throws Exception {
        launch();
        tapSong("Evening Song");
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        idle(100);
        assertEquals("Morning Song", panelText(R.id.song_title));
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        idle(100);
        assertTrue(PlaybackQueue.isPaused);
    }

    private static void press() {
        press(KeyEvent.KEYCODE_HEADSETHOOK);
    }

    private static void press(int keyCode) {
        // Only ACTION_DOWN is sent, and the main looper is idled right after, so the receiver has
        // run before the caller advances time.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
