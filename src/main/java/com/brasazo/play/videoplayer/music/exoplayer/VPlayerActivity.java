/*
 * Full-screen video player built on the platform MediaPlayer and a SurfaceView. onCreate wires the
 * views, creates the player, attaches it to the surface through the holder callback and starts
 * asynchronous preparation. When preparation finishes, the prepared listener sets the seek range,
 * seeks to the start time, plays if the screen is resumed and starts the half-second progress loop
 * on the main-thread handler. The lifecycle methods share the prepared flag: onPause pauses and
 * saves only after preparation, onResume schedules the sleep timer again, and onDestroy clears
 * every handler callback before releasing the player.
 */
package com.brasazo.play.videoplayer.music.exoplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.fragment.PitchSpeedDialog;
import com.brasazo.play.videoplayer.music.fragment.PlaybackSpeedDialog;
import com.brasazo.play.videoplayer.music.fragment.VideoTimerDialog;
import com.brasazo.play.videoplayer.music.media.AppUtils;
import com.brasazo.play.videoplayer.music.media.PitchPreferences;

import java.io.File;
import java.io.IOException;

/**
 * Plays the video at the video_path extra with the platform MediaPlayer, titled video_name and
 * starting from last_video_time (milliseconds, 0 when absent). Pitch and speed come from
 * PitchPreferences. Leaving the screen stores the video and its position for the play-last
 * button.
 */
public class VPlayerActivity extends AppCompatActivity implements
        PitchSpeedDialog.OnPitchSpeedChangedListener,
        PlaybackSpeedDialog.OnSpeedChangedListener,
        VideoTimerDialog.OnTimerChangedListener {

    /**
     * Main-thread handler shared by the progress loop and the sleep timer; onDestroy clears both
     * with one removeCallbacksAndMessages call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private SurfaceView surfaceView;
    private ImageButton playPauseButton;
    private SeekBar seekBar;
    private String videoPath;
    // Set once the player is prepared; position, seeking and saving wait for it.
    private boolean prepared = false;
    // True while the user drags the seek bar, so the progress updates leave it alone.
    private boolean seeking = false;

    /**
     * Reposts itself every 500 ms from the moment the player is prepared until onDestroy removes
     * it. The seek bar's max is the duration, so progress is in milliseconds.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (!seeking) {
                seekBar.setProgress(mediaPlayer.getCurrentPosition());
            }
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Kept as one instance so removeCallbacks can find and cancel the exact runnable that was
     * posted.
     */
    private final Runnable timerRunnable = this::onVideoTimerFinished;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(AppUtils.applyLanguage(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vplayer);

        videoPath = getIntent().getStringExtra("video_path");
        long startTime = getIntent().getLongExtra("last_video_time", 0L);

        TextView titleText = findViewById(R.id.vplayer_title);
        titleText.setText(getIntent().getStringExtra("video_name"));

        surfaceView = findViewById(R.id.vplayer_surface);
        playPauseButton = findViewById(R.id.vplayer_play_pause);
        seekBar = findViewById(R.id.vplayer_seek_bar);

        playPauseButton.setOnClickListener(v -> togglePlayPause());
        findViewById(R.id.vplayer_btn_pitch).setOnClickListener(v ->
                PitchSpeedDialog.newInstance().show(getSupportFragmentManager(), null));
        findViewById(R.id.vplayer_btn_speed).setOnClickListener(v ->
                PlaybackSpeedDialog.newInstance().show(getSupportFragmentManager(), null));
        findViewById(R.id.vplayer_btn_timer).setOnClickListener(v ->
                new VideoTimerDialog().show(getSupportFragmentManager(), null));

        // Only the end of a drag seeks. Progress changes during the drag do nothing, so the player
        // seeks once per gesture.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
                if (prepared) {
                    mediaPlayer.seekTo(seekBar.getProgress());
                }
            }
        });

        // The surface keeps the video's aspect ratio inside the screen, also after a rotation.
        ((View) surfaceView.getParent()).addOnLayoutChangeListener(
                (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> fitVideoSize());

        // Created here and released only in onDestroy, so the other methods use it without a null
        // check.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setScreenOnWhilePlaying(true);
        // Until the player reports a size, getVideoWidth and getVideoHeight are 0 and fitVideoSize
        // returns early; this listener runs it again once the real size is known.
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> fitVideoSize());
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            seekBar.setMax(mp.getDuration());
            if (startTime > 0) {
                // The long extra is cast to int because seekTo takes milliseconds as an int.
                mp.seekTo((int) startTime);
            }
            // A player prepared after the user left stays paused until the play button.
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                play();
            }
            // Runs after play, so for a resumed screen wasPlaying is true and the stored speed and
            // pitch apply from the start.
            applyPlaybackParams();
            // The progress loop starts only here, once duration and position are valid.
            handler.post(progressRunnable);
        });
        // At the end the video rewinds, so a later play-last starts it again from the beginning.
        mediaPlayer.setOnCompletionListener(mp -> {
            // The button shows play again and the position is reset to 0 for the next start.
            playPauseButton.setImageResource(android.R.drawable.ic_media_play);
            mp.seekTo(0);
        });
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                // The display is set each time a surface exists, including when the surface is
                // created again after the activity returns.
                mediaPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                // Detaching before the surface goes away leaves the player with no reference to
                // it.
                mediaPlayer.setDisplay(null);
            }
        });

        try {
            // prepareAsync returns at once; everything that needs the duration or the position
            // waits for the prepared listener.
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Toast.makeText(this, R.string.vplayer_cannot_play, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scheduled again on every resume, because onPause removed the pending timer.
        scheduleVideoTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timer runs only while the screen is in front. Its end time stays stored, so onResume
        // can schedule the time that is left.
        handler.removeCallbacks(timerRunnable);
        if (prepared) {
            pause();
            // Saved on every pause, so leaving the app or opening another screen updates the
            // play-last position.
            saveLastVideo();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Callbacks are cleared before release, so the progress loop never reads a released
        // player.
        handler.removeCallbacksAndMessages(null);
        mediaPlayer.release();
    }

    private void play() {
        mediaPlayer.start();
        playPauseButton.setImageResource(android.R.drawable.ic_media_pause);
    }

    private void pause() {
        // MediaPlayer.pause is invalid in the prepared state, so it is called only while the
        // player is running; the button is updated either way.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        playPauseButton.setImageResource(android.R.drawable.ic_media_play);
    }

    private void togglePlayPause() {
        // Clicks before preparation are ignored, since start is invalid before then.
        if (!prepared) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    /**
     * Stores this video for VideoTabsFragment's play-last button: its path, its file name without
     * the extension, and the current position in milliseconds.
     */
    private void saveLastVideo() {
        String title = new File(videoPath).getName();
        int dot = title.lastIndexOf('.');
        // dot > 0 keeps a name such as ".hidden" whole, while "clip.mp4" is stored as "clip".
        if (dot > 0) {
            title = title.substring(0, dot);
        }
        AppUtils.getPreferences(this).edit()
                .putString("last_video_path", videoPath)
                .putString("last_video_title", title)
                .putLong("last_video_time", mediaPlayer.getCurrentPosition())
                .putBoolean("play_last_video", true)
                .apply();
    }

    /**
     * Applies the stored pitch and speed. A non-zero speed starts a paused player, so a player
     * that was not playing is paused again.
     */
    private void applyPlaybackParams() {
        // PlaybackParams exists only from API 23, so on older devices the stored pitch and speed
        // are not applied.
        if (!prepared || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        boolean wasPlaying = mediaPlayer.isPlaying();
        mediaPlayer.setPlaybackParams(new PlaybackParams()
                .setSpeed(PitchPreferences.getSpeed(this))
                .setPitch(PitchPreferences.getPitch(this)));
        if (!wasPlaying) {
            pause();
        }
    }

    /**
     * Sizes the surface to the largest rectangle of the video's aspect ratio that fits its
     * parent. The size is set only when it changes, because setting it lays the parent out again.
     */
    private void fitVideoSize() {
        View container = (View) surfaceView.getParent();
        int videoWidth = mediaPlayer.getVideoWidth();
        int videoHeight = mediaPlayer.getVideoHeight();
        int width = container.getWidth();
        int height = container.getHeight();
        if (videoWidth == 0 || videoHeight == 0 || width == 0 || height == 0) {
            return;
        }
        // Compares the two aspect ratios by cross-multiplying in long to avoid int overflow. For
        // example, a 1920x1080 video in a 1080x1920 parent gives 1920*1920 > 1080*1080, so the
        // width stays 1080 and the height becomes 1080*1080/1920 = 607.
        if ((long) videoWidth * height > (long) width * videoHeight) {
            height = (int) ((long) width * videoHeight / videoWidth);
        } else {
            width = (int) ((long) height * videoWidth / videoHeight);
        }
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        // The parent's layout listener calls this method, so setting the size on every call would
        // start a new layout pass each time.
        if (params.width != width || params.height != height) {
            params.width = width;
            params.height = height;
            surfaceView.setLayoutParams(params);
        }
    }

    /**
     * Schedules the end of an enabled video timer: pref_video_start_timer (milliseconds) plus
     * pref_video_time_countdown minutes. A timer that ran out while no video was playing is only
     * reset.
     */
    private void scheduleVideoTimer() {
        handler.removeCallbacks(timerRunnable);
        SharedPreferences preferences = AppUtils.getPreferences(this);
        if (!preferences.getBoolean("pref_enable_video_timer", false)) {
            return;
        }
        // The countdown minutes are turned into milliseconds, and the long literal keeps the
        // product in long. For example, a start of 1,000,000 with 15 minutes gives an end of
        // 1,000,000 + 900,000 = 1,900,000.
        long endTime = preferences.getLong("pref_video_start_timer", 0L)
                + preferences.getInt("pref_video_time_countdown", 0) * 60 * 1000L;
        long remaining = endTime - System.currentTimeMillis();
        if (remaining > 0) {
            handler.postDelayed(timerRunnable, remaining);
        } else {
            // A timer already past its end is only switched off here; the video is not paused.
            resetVideoTimer();
        }
    }

    private void onVideoTimerFinished() {
        // Only a prepared player is paused, but the timer is reset in both cases, so it fires
        // once.
        if (prepared) {
            pause();
        }
        resetVideoTimer();
    }

    /** Turns the timer off the same way VideoTimerDialog does when it is switched off. */
    private void resetVideoTimer() {
        AppUtils.getPreferences(this).edit()
                .putBoolean("pref_enable_video_timer", false)
                .putLong("pref_video_start_timer", 0L)
                .putInt("pref_video_time_countdown", 0)
                .apply();
    }

    @Override
    public void onPitchSpeedChanged(float pitch) {
        // The passed value is not used; applyPlaybackParams reads pitch and speed again from
        // PitchPreferences.
        applyPlaybackParams();
    }

    @Override
    public void onSpeedChanged(float factor) {
        // As with pitch, the factor is ignored and both values are read again from
        // PitchPreferences.
        applyPlaybackParams();
    }

    @Override
    public void onTimerChanged() {
        // Rescheduling drops any pending end and posts a new one from the stored timer values, or
        // only removes it when the timer is off.
        scheduleVideoTimer();
    }
}
