/*
 * Opens VPlayerActivity on the default clip with a shadow player that keeps playback params, then
 * works its pitch, speed and timer dialogs. The create listener captures the MediaPlayer the
 * activity builds, so the tests read pitch, speed and playing state straight from it. The timer
 * test moves the main looper in whole seconds to cross the countdown.
 */
package com.brasazo.play.videoplayer.music.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.widget.SeekBar;

import com.brasazo.play.videoplayer.music.Host;
import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.Screen;
import com.brasazo.play.videoplayer.music.media.AppUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** The pitch, speed and timer dialogs change the video player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VPlayerActivityTest.ShadowParamsMediaPlayer.class)
public class VPlayerActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * A one-slot array so the create listener lambda can store the player; it holds the last
     * MediaPlayer created.
     */
    private final MediaPlayer[] player = new MediaPlayer[1];
    private VPlayerActivity activity;

    /** Robolectric's player keeps no playback params: this one keeps the last ones set. */
    @Implements(MediaPlayer.class)
    public static class ShadowParamsMediaPlayer extends ShadowMediaPlayer {
        private PlaybackParams params;

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }
    }

    @Before
    public void setUp() throws Exception {
        File media = Host.fillDefaults(folder.getRoot());
        String path = new File(media, "Movies/Holiday Clip.mp4").getAbsolutePath();
        // A clip long enough to outlast the shortest timer.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(600_000, 0));
        // Registered before the activity is built, so the activity's player is the one captured.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VPlayerActivity.class)
                .putExtra("video_name", "Holiday Clip.mp4")
                .putExtra("video_path", path);
        activity = Robolectric.buildActivity(VPlayerActivity.class, intent).setup().get();
        idle();
        // The activity starts playback on its own after setup.
        assertTrue(player[0].isPlaying());
    }

    @Test
    public void pitchAndSpeedDialogsChangePlayback() {
        Dialog pitch = Screen.open(activity, R.id.vplayer_btn_pitch);
        SeekBar bar = pitch.findViewById(R.id.seek_bar_speed);
        // In this dialog, progress 15 gives a pitch of 1.5.
        bar.setProgress(15);
        // setProgress alone does not report the end of a drag; the dialog applies the pitch only
        // when tracking stops, so the release is sent by hand.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(1.5f, player[0].getPlaybackParams().getPitch(), 0.001f);
        pitch.dismiss();

        // One tap of increase takes the speed to 1.05. The pitch stays 1.5 because the activity
        // sets params that keep it, and the shadow stores the whole object.
        Screen.open(activity, R.id.vplayer_btn_speed).findViewById(R.id.btn_increase_speed).performClick();
        assertEquals(1.05f, player[0].getPlaybackParams().getSpeed(), 0.001f);
        assertEquals(1.5f, player[0].getPlaybackParams().getPitch(), 0.001f);
        assertTrue(player[0].isPlaying());
    }

    @Test
    public void videoTimerStopsPlaybackWhenItsTimePasses() {
        Dialog timer = Screen.open(activity, R.id.vplayer_btn_timer);
        // Four taps of remove-one leave a countdown that ends between 59 and 61 seconds after
        // enabling, as the checks below pin down.
        for (int i = 0; i < 4; i++) {
            timer.findViewById(R.id.btn_remove_one).performClick();
        }
        timer.findViewById(R.id.btn_enable_timer).performClick();
        idle();
        // 59 seconds in, the clip (600 s long) is still playing.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertTrue(player[0].isPlaying());

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(player[0].isPlaying());
        SharedPreferences preferences = AppUtils.getPreferences(activity);
        // Once the timer fires it turns itself off in the preferences and stores a zero countdown.
        assertFalse(preferences.getBoolean("pref_enable_video_timer", true));
        assertEquals(0, preferences.getInt("pref_video_time_countdown", -1));
    }

    /**
     * Runs only what is already due, without moving the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
