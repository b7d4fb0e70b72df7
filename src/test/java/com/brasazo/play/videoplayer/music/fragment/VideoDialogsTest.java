/*
 * Checks the video player's dialogs against the values held by PitchPreferences and the shared
 * preferences. Setup starts VPlayerActivity from an intent naming Camera/Garden Walk.mp4 in the
 * default media folder. Each check stores a value first and opens the dialog with Screen.open. It
 * then acts on a button or seek bar and reads back the stored value or the dialog's text.
 */
package com.brasazo.play.videoplayer.music.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brasazo.play.videoplayer.music.Host;
import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.Screen;
import com.brasazo.play.videoplayer.music.exoplayer.VPlayerActivity;
import com.brasazo.play.videoplayer.music.media.AppUtils;
import com.brasazo.play.videoplayer.music.media.PitchPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The rules of the video player's speed, pitch and timer dialogs. */
@RunWith(RobolectricTestRunner.class)
public class VideoDialogsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private VPlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        File media = Host.fillDefaults(folder.getRoot());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VPlayerActivity.class)
                .putExtra("video_name", "Garden Walk.mp4")
                .putExtra("video_path", new File(media, "Camera/Garden Walk.mp4").getAbsolutePath());
        activity = Robolectric.buildActivity(VPlayerActivity.class, intent).setup().get();
        idle();
    }

    @Test
    public void speedButtonsSnapToFivePercentStepsWithinBounds() {
        // Increase goes to the next multiple of 0.05 above the stored speed: 1.23 becomes 1.25,
        // while 1.05, already on a step, moves a full step to 1.10; reduce mirrors this, 1.23 to
        // 1.20 and 1.20 to 1.15.
        assertSpeedAfter(1.23f, R.id.btn_increase_speed, 1.25f);
        assertSpeedAfter(1.05f, R.id.btn_increase_speed, 1.10f);
        assertSpeedAfter(1.23f, R.id.btn_reduce_speed, 1.20f);
        assertSpeedAfter(1.20f, R.id.btn_reduce_speed, 1.15f);
        // At the limits, 4.00 and 0.25, the buttons leave the speed unchanged.
        assertSpeedAfter(4.00f, R.id.btn_increase_speed, 4.00f);
        assertSpeedAfter(0.25f, R.id.btn_reduce_speed, 0.25f);
    }

    @Test
    public void pitchAtTheBarsStartIsTheLowestPitch() {
        Dialog dialog = Screen.open(activity, R.id.vplayer_btn_pitch);
        SeekBar bar = dialog.findViewById(R.id.seek_bar_speed);
        bar.setProgress(0);
        // setProgress does not call onStopTrackingTouch, so the test calls it as a finished drag
        // would; progress 0 gives pitch 0.1, not 0.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals("Pitch 0.1", ((TextView) dialog.findViewById(R.id.text_speed)).getText().toString());
        assertEquals(0.1f, PitchPreferences.getPitch(activity), 0.0001f);
    }

    @Test
    public void timerDialogShowsTheRemainingTimeOfARunningTimer() {
        // A 30-minute timer begun 12 minutes ago leaves 18, which the dialog shows as text and as
        // the bar position; the bar is disabled while the timer runs.
        startTimer(30, 12);
        Dialog dialog = Screen.open(activity, R.id.vplayer_btn_timer);
        SeekBar bar = dialog.findViewById(R.id.seek_bar_timer);
        assertEquals(minutesText(18), ((TextView) dialog.findViewById(R.id.text_timer)).getText().toString());
        assertEquals(18, bar.getProgress());
        assertFalse(bar.isEnabled());
        dialog.dismiss();

        // A timer whose time has passed offers the default 5 minutes again.
        startTimer(30, 40);
        dialog = Screen.open(activity, R.id.vplayer_btn_timer);
        assertEquals(minutesText(5), ((TextView) dialog.findViewById(R.id.text_timer)).getText().toString());
        assertTrue(dialog.findViewById(R.id.seek_bar_timer).isEnabled());
    }

    private void startTimer(int minutes, int minutesAgo) {
        // The start time is now minus minutesAgo times 60,000 ms, computed as a long; apply()
        // updates the in-memory values at once, so the dialog opened next reads them.
        AppUtils.getPreferences(activity).edit()
                .putBoolean("pref_enable_video_timer", true)
                .putInt("pref_video_time_countdown", minutes)
                .putLong("pref_video_start_timer", System.currentTimeMillis() - minutesAgo * 60_000L)
                .apply();
    }

    private String minutesText(int minutes) {
        // Builds the expected text from the same string resources the dialog uses, so the check
        // follows their wording and locale.
        return activity.getString(R.string.text_time_minute) + " " + minutes + " "
                + activity.getString(R.string.minutes);
    }

    private void assertSpeedAfter(float stored, int button, float expected) {
        PitchPreferences.setSpeed(activity, stored);
        Dialog dialog = Screen.open(activity, R.id.vplayer_btn_speed);
        dialog.findViewById(button).performClick();
        // The failure message names the stored speed and the button, for example "1.23 then
        // btn_increase_speed", so the failing case is clear.
        assertEquals(stored + " then " + activity.getResources().getResourceEntryName(button),
                expected, PitchPreferences.getSpeed(activity), 0.0001f);
        dialog.dismiss();
        // Runs the work the dismissal queued before the next case stores its speed.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
