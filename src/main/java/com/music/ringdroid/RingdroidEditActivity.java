/*
 * onCreate wires the two seek bars and the play and save buttons, then loadFromFile starts a
 * loader thread whose result reaches finishLoading through the main handler. Only there are
 * mSoundFile and the bar ranges set and the buttons enabled. Both bars count frames of the sound
 * file, and frameToMillis turns them into milliseconds for the labels, for playback and for the
 * media store duration. Playback uses one MediaPlayer at a time, watched by mCheckPlayEnd and
 * released only in stopPlayer.
 */
package com.music.ringdroid;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.media.AppUtils;
import com.music.ringdroid.audio.SoundFile;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * The ringtone cutter. It is started for a result with the path of an audio file in the
 * "file_name" extra; it reads the file into a {@link SoundFile} off the main thread, lets the user
 * set the start and the end of a selection (in the file's frames) and play it, and saves the
 * selection under a name the user types as a new file of the same format in the ringtones folder.
 * The new file is entered into the media store as a ringtone, and its uri is returned with
 * RESULT_OK. A file whose type is not supported shows a message and closes the activity.
 */
public class RingdroidEditActivity extends AppCompatActivity {
    private String mFilename;
    /**
     * Null until finishLoading accepts a loaded file. frameToMillis and formatTime read it, so the
     * time labels can only be computed after that.
     */
    private SoundFile mSoundFile;
    private ProgressDialog mProgressDialog;
    /**
     * Written on the main thread and read on the loader thread as the progress listener's return
     * value, hence volatile. False tells the reader to stop, and it makes finishLoading drop a
     * late result.
     */
    private volatile boolean mLoadingKeepGoing;
    private Handler mHandler;
    /**
     * Non-null exactly while a selection is playing. onPlay uses this to choose between starting
     * and stopping.
     */
    private MediaPlayer mPlayer;
    private TextView mInfoText;
    private TextView mStartText;
    private TextView mEndText;
    private SeekBar mStartBar;
    private SeekBar mEndBar;
    private Button mPlayButton;
    private EditText mNameText;

    /**
     * Stops playback once it reaches the end of the selection.
     */
    private final Runnable mCheckPlayEnd = new Runnable() {
        @Override
        public void run() {
            if (mPlayer == null) {
                return;
            }
            // The check polls every 50 ms, so playback can run up to about that long past the end
            // mark. The end bar is read on each pass, so moving it during playback moves the stop
            // point.
            if (mPlayer.getCurrentPosition() >= frameToMillis(mEndBar.getProgress())) {
                stopPlayer();
            } else {
                mHandler.postDelayed(this, 50);
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context the activity runs on is the one AppUtils.applyLanguage returns for
        // newBase, set before onCreate.
        super.attachBaseContext(AppUtils.applyLanguage(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ringdroid_edit);
        // Progress updates, loader results and the end-of-selection check all run through this
        // handler on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());

        mInfoText = findViewById(R.id.ringdroid_info);
        mStartText = findViewById(R.id.ringdroid_start_text);
        mEndText = findViewById(R.id.ringdroid_end_text);
        mStartBar = findViewById(R.id.ringdroid_start);
        mEndBar = findViewById(R.id.ringdroid_end);
        mPlayButton = findViewById(R.id.ringdroid_play);
        mNameText = findViewById(R.id.ringdroid_name);
        Button saveButton = findViewById(R.id.ringdroid_save);

        // The end is kept after the start: moving one past the other moves the other along.
        mStartBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example with max 500. Dragging start to 300 while end is 250 moves end to 301.
                // Dragging start to 500 pulls start back to 499, because end cannot pass max. The
                // nested setProgress calls fire the listeners again, and they recheck the rule.
                if (progress >= mEndBar.getProgress()) {
                    if (progress < mEndBar.getMax()) {
                        mEndBar.setProgress(progress + 1);
                    } else {
                        mStartBar.setProgress(progress - 1);
                    }
                }
                updateTimes();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mEndBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The mirror rule. End dropping to start or below pushes start to end - 1, and end
                // at 0 is pushed up to 1, so the selection keeps at least one frame.
                if (progress <= mStartBar.getProgress()) {
                    if (progress > 0) {
                        mStartBar.setProgress(progress - 1);
                    } else {
                        mEndBar.setProgress(1);
                    }
                }
                updateTimes();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mPlayButton.setOnClickListener(v -> onPlay());
        saveButton.setOnClickListener(v -> onSave());
        // Both buttons stay disabled until finishLoading has a sound file, because play and save
        // need mSoundFile and the frame ranges.
        mPlayButton.setEnabled(false);
        saveButton.setEnabled(false);

        // Used as a file system path: it is passed to SoundFile.create and
        // MediaPlayer.setDataSource, and its extension is reused when saving.
        mFilename = getIntent().getStringExtra("file_name");
        loadFromFile();
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag makes the loader stop at its next progress call. It also makes
        // finishLoading ignore a result that arrives after destruction.
        mLoadingKeepGoing = false;
        stopPlayer();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Read the file on a background thread while a progress dialog shows; cancelling the dialog
     * stops the reading and closes the activity.
     */
    private void loadFromFile() {
        mLoadingKeepGoing = true;
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle(R.string.ringdroid_loading);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(dialog -> {
            mLoadingKeepGoing = false;
            finish();
        });
        mProgressDialog.show();

        // Runs on the loader thread. The dialog update is posted to the main thread, and the
        // return value tells the reader whether to go on. With the dialog's default max of 100, a
        // fraction of 0.37 shows 37.
        final SoundFile.ProgressListener listener = fractionComplete -> {
            mHandler.post(() -> mProgressDialog.setProgress(
                    (int) (mProgressDialog.getMax() * fractionComplete)));
            return mLoadingKeepGoing;
        };

        new Thread() {
            @Override
            public void run() {
                // finishLoading shows the read error message only when an exception was thrown. A
                // null result, or one with no frames, gets the unsupported message.
                SoundFile soundFile = null;
                boolean readError = false;
                try {
                    soundFile = SoundFile.create(mFilename, listener);
                } catch (Exception e) {
                    e.printStackTrace();
                    readError = true;
                }
                final SoundFile result = soundFile;
                final boolean failed = readError;
                // The result goes back to the main thread because finishLoading touches views.
                mHandler.post(() -> finishLoading(result, failed));
            }
        }.start();
    }

    private void finishLoading(SoundFile soundFile, boolean readError) {
        // A result that arrives after the user cancelled, after onDestroy, or while the activity
        // is finishing is dropped without touching the dialog or the views.
        if (!mLoadingKeepGoing || isFinishing()) {
            return;
        }
        mProgressDialog.dismiss();
        if (readError || soundFile == null || soundFile.getNumFrames() == 0) {
            // A type no SoundFile reads, or a file of that type it cannot read
            Toast.makeText(this, readError ? R.string.ringdroid_read_error : R.string.ringdroid_unsupported,
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        mSoundFile = soundFile;
        int numFrames = mSoundFile.getNumFrames();
        mInfoText.setText(getString(R.string.ringdroid_info, new File(mFilename).getName(),
                mSoundFile.getFormatName(), formatTime(numFrames)));
        // Both bars range over frame indices 0 to numFrames. The end position numFrames means the
        // end of the last frame, which is what onSave's end minus start relies on.
        mStartBar.setMax(numFrames);
        mEndBar.setMax(numFrames);
        mEndBar.setProgress(numFrames);
        mStartBar.setProgress(0);
        // Called directly because setting a bar to the position it already has reports no change,
        // so the listeners may not have updated the labels.
        updateTimes();
        mPlayButton.setEnabled(true);
        findViewById(R.id.ringdroid_save).setEnabled(true);
    }

    private void updateTimes() {
        mStartText.setText(getString(R.string.ringdroid_start_time, formatTime(mStartBar.getProgress())));
        mEndText.setText(getString(R.string.ringdroid_end_time, formatTime(mEndBar.getProgress())));
    }

    private long frameToMillis(int frame) {
        // Frames times samples per frame gives samples, and times 1000 over the sample rate gives
        // ms. Frame 430, with 1024 samples per frame at 44100 Hz, gives 430 * 1024 * 1000 / 44100
        // = 9984 ms. The long cast keeps the product from overflowing an int.
        return (long) frame * mSoundFile.getSamplesPerFrame() * 1000 / mSoundFile.getSampleRate();
    }

    private String formatTime(int frame) {
        long millis = frameToMillis(frame);
        // Prints minutes, seconds and hundredths, so 9984 ms prints as 0:09.98.
        return String.format(Locale.US, "%d:%02d.%02d", millis / 60000, (millis / 1000) % 60, (millis / 10) % 100);
    }

    /**
     * Play the selection from its start, or stop playing.
     */
    private void onPlay() {
        if (mPlayer != null) {
            stopPlayer();
            return;
        }
        // Each play builds a fresh MediaPlayer from the path, prepares it synchronously on the
        // main thread, then seeks to the start mark.
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(mFilename);
            mPlayer.prepare();
            // If the file ends before the poll sees the end mark, as when the end mark is the last
            // frame, completion releases the player instead.
            mPlayer.setOnCompletionListener(mp -> stopPlayer());
            mPlayer.seekTo((int) frameToMillis(mStartBar.getProgress()));
            mPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Releases a player that was created but failed to set up, and resets the button
            // label.
            stopPlayer();
            Toast.makeText(this, R.string.ringdroid_play_error, Toast.LENGTH_SHORT).show();
            return;
        }
        mPlayButton.setText(R.string.ringdroid_stop);
        mHandler.postDelayed(mCheckPlayEnd, 50);
    }

    private void stopPlayer() {
        // The poll is removed first, so no check is left queued for a released player. With no
        // player this only resets the label, so onDestroy and onSave call it without checking
        // first.
        mHandler.removeCallbacks(mCheckPlayEnd);
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mPlayButton.setText(R.string.ringdroid_play);
    }

    /**
     * Save the selection as a new file in the ringtones folder, named as the user typed and with
     * the source's extension, enter it into the media store as a ringtone and return its uri.
     */
    private void onSave() {
        String name = mNameText.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.ringdroid_no_name, Toast.LENGTH_SHORT).show();
            return;
        }
        stopPlayer();

        // The extension keeps its dot and is lowercased, so /music/Song.OGG gives .ogg. The same
        // string also picks the mime type.
        String extension = mFilename.substring(mFilename.lastIndexOf('.')).toLowerCase(Locale.US);
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
        // The result is ignored. If the folder is still missing, creating the file fails inside
        // writeSegment and ends in the write error path below.
        folder.mkdirs();
        File outFile = new File(folder, name + extension);
        // An existing file is never overwritten; the user has to pick another name.
        if (outFile.exists()) {
            Toast.makeText(this, R.string.ringdroid_file_exists, Toast.LENGTH_SHORT).show();
            return;
        }

        int startFrame = mStartBar.getProgress();
        // The end mark is exclusive. Start 100 and end 250 write frames 100 to 249, which is 150
        // frames.
        int numFrames = mEndBar.getProgress() - startFrame;
        Uri uri = null;
        try {
            mSoundFile.writeSegment(outFile, startFrame, numFrames);

            ContentValues values = new ContentValues();
            // DATE_ADDED is in seconds and DURATION in milliseconds.
            values.put(MediaStore.MediaColumns.DATA, outFile.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(extension));
            values.put(MediaStore.MediaColumns.SIZE, outFile.length());
            values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            values.put(MediaStore.Audio.Media.DURATION, frameToMillis(numFrames));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // A write that threw and an insert that returned no uri both end here. The written file is
        // deleted, so the ringtones folder is left with no file that is missing from the media
        // store.
        if (uri == null) {
            outFile.delete();
            Toast.makeText(this, R.string.ringdroid_write_error, Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(this, getString(R.string.ringdroid_saved, outFile.getName()), Toast.LENGTH_SHORT).show();
        // The caller gets the new media store uri as the result data.
        setResult(RESULT_OK, new Intent().setData(uri));
        finish();
    }

    private static String getMimeType(String extension) {
        // Matched against the lowercased extension with its dot. Anything else, such as .mp3, is
        // labelled audio/mpeg.
        switch (extension) {
            case ".wav":
                return "audio/x-wav";
            case ".aac":
                return "audio/aac";
            case ".ogg":
                return "audio/ogg";
            default:
                return "audio/mpeg";
        }
    }
}
