/*
 * Runs the ringtone cutter end to end. Songs are listed in the main activity, the cut button in a
 * song's action dialog opens RingdroidEditActivity, and a middle selection is saved as a ringtone.
 * Each saved file is parsed back with SoundFile and checked against its source for format, frame
 * count and sample rate; its media store row is checked for path, ringtone flag and duration.
 * Background work is awaited by sleeping in short steps while idling the main looper. A second
 * test checks that an unsupported file shows a message and closes the editor.
 */
package com.music.ringdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brasazo.play.videoplayer.music.Host;
import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.Screen;
import com.brasazo.play.videoplayer.music.activity.MainActivity;
import com.brasazo.play.videoplayer.music.fragment.MainFragment;
import com.brasazo.play.videoplayer.music.fragment.SongListFragment;
import com.brasazo.play.videoplayer.music.media.AppUtils;
import com.brasazo.play.videoplayer.music.media.MediaStoreQuery;
import com.brasazo.play.videoplayer.music.model.Song;
import com.music.ringdroid.audio.SoundFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RingdroidEditActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Cut from the song action dialog of each format: the middle half is saved as a ringtone. */
    @Test
    @Config(qualifiers = "w360dp-h1000dp")
    public void cutFromSongActionsSavesTheSelectionOfEachFormat() throws Exception {
        Host.reset();
        Host.grantPermissions();
        File root = folder.newFolder("music");
        // Only Night Song.wav is moved out of the defaults folder; fill is called on root alone,
        // and the list is expected to hold the four files there.
        File defaults = Host.makeDefaultMedia(folder.newFolder("defaults"));
        Files.move(new File(defaults, "Bob Band/Second Album/Night Song.wav").toPath(),
                new File(root, "Night Song.wav").toPath());
        // Three encoded samples from the test resources, one for each compressed format.
        for (String name : new String[]{"cut_mpeg1.mp3", "cut_adts.aac", "cut_vorbis.ogg"}) {
            try (InputStream in = getClass().getResourceAsStream("/ringdroid/" + name)) {
                Files.copy(in, new File(root, name).toPath());
            }
        }
        Host.fill(root);
        Context context = RuntimeEnvironment.getApplication();
        AppUtils.getPreferences(context).edit().putInt("pref_playing_type", 1).commit();
        MainActivity main = Screen.launchMain().get();
        MainFragment mainFragment = (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        RecyclerView list = null;
        // The song list fragment with listType 7 fills asynchronously, so this polls up to 200
        // times, 10 ms apart, until the fragment exists and has all four items.
        for (int i = 0; i < 200 && (list == null || list.getAdapter().getItemCount() < 4); i++) {
            idle();
            for (Fragment f : mainFragment.getChildFragmentManager().getFragments()) {
                if (f instanceof SongListFragment && ((SongListFragment) f).listType == 7) {
                    list = f.requireView().findViewById(R.id.rv_list_songs);
                }
            }
            Thread.sleep(10);
        }
        assertEquals(4, list.getAdapter().getItemCount());
        // One more idle lays out the rows, so all four are attached children that the loop below
        // can click.
        idle();
        assertEquals(4, list.getChildCount());

        String[][] formats = {{"Night Song", ".wav"}, {"cut_mpeg1", ".mp3"}, {"cut_adts", ".aac"}, {"cut_vorbis", ".ogg"}};
        for (String[] format : formats) {
            // Rows are matched by their shown title, so the order the list sorts them in does not
            // matter.
            for (int row = 0; row < list.getChildCount(); row++) {
                TextView title = list.getChildAt(row).findViewById(R.id.song_title);
                if (title.getText().toString().equals(format[0])) {
                    list.getChildAt(row).findViewById(R.id.more_action).performClick();
                }
            }
            idle();
            // The latest dialog is the one the more button just opened.
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_cut).performClick();
            idle();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(RingdroidEditActivity.class.getName(), intent.getComponent().getClassName());
            String source = new File(root, format[0] + format[1]).getAbsolutePath();
            // The editor receives the source's absolute path in the file_name extra.
            assertEquals(source, intent.getStringExtra("file_name"));

            RingdroidEditActivity editor = Robolectric.buildActivity(RingdroidEditActivity.class, intent).setup().get();
            Button save = editor.findViewById(R.id.ringdroid_save);
            // Save becomes enabled once the file has loaded; this waits up to 300 steps of 10 ms.
            for (int i = 0; i < 300 && !save.isEnabled(); i++) {
                Thread.sleep(10);
                idle();
            }
            SeekBar start = editor.findViewById(R.id.ringdroid_start);
            SeekBar end = editor.findViewById(R.id.ringdroid_end);
            // The end bar's max is the file's frame count, as checked below; a quarter to three
            // quarters takes the middle half, e.g. 43 frames give 10 to 32, so 22 frames.
            int frames = end.getMax();
            start.setProgress(frames / 4);
            end.setProgress(frames * 3 / 4);
            int selected = end.getProgress() - start.getProgress();
            EditText name = editor.findViewById(R.id.ringdroid_name);
            // The refusal of an empty name is checked once, on the first format.
            if (format[1].equals(".wav")) {
                // No name: refused, nothing saved
                save.performClick();
                assertEquals("Enter a name for the ringtone", ShadowToast.getTextOfLatestToast());
                assertFalse(editor.isFinishing());
            }
            name.setText("Ring " + format[0]);
            save.performClick();
            idle();

            // A successful save sets RESULT_OK, with the new row's uri in the result intent, and
            // finishes the editor.
            assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
            assertTrue(editor.isFinishing());
            // The file is saved under the public Ringtones folder, named by the typed name plus
            // the source's extension.
            File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                    "Ring " + format[0] + format[1]);
            SoundFile original = SoundFile.create(source, null);
            SoundFile cut = SoundFile.create(saved.getPath(), null);
            assertEquals(frames, original.getNumFrames());
            assertEquals(original.getFormatName(), cut.getFormatName());
            // The cut keeps exactly the selected frames and the source's format and rate.
            assertEquals(format[0], selected, cut.getNumFrames());
            assertEquals(original.getSampleRate(), cut.getSampleRate());
            // Expected duration in ms is frames times samples per frame times 1000 over the rate,
            // e.g. 22 × 1152 × 1000 / 32000 = 792 for the MP3; the long cast keeps the product
            // from overflowing int.
            long millis = (long) selected * original.getSamplesPerFrame() * 1000 / original.getSampleRate();

            // The result intent's data uri is the row inserted for the ringtone.
            try (Cursor row = context.getContentResolver().query(shadowOf(editor).getResultIntent().getData(),
                    new String[]{"_data", "is_ringtone", "duration"}, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(saved.getAbsolutePath(), row.getString(0));
                assertEquals(1, row.getInt(1));
                assertEquals(millis, row.getLong(2));
            }
            // The ringtone must appear exactly once among the songs, and with the same duration,
            // so no duplicate row was added.
            int listed = 0;
            for (Song song : MediaStoreQuery.querySongs(context, null)) {
                if (song.getPath().equals(saved.getAbsolutePath()) && song.getDuration() == millis) listed++;
            }
            assertEquals(1, listed);
        }
    }

    @Test
    public void unsupportedFileShowsAMessageAndCloses() throws Exception {
        File notes = folder.newFile("notes.txt");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RingdroidEditActivity.class)
                .putExtra("file_name", notes.getAbsolutePath());
        RingdroidEditActivity editor = Robolectric.buildActivity(RingdroidEditActivity.class, intent).setup().get();
        // The file is loaded off the main thread, so this polls until the editor finishes, for up
        // to about 3 s.
        for (int i = 0; i < 300 && !editor.isFinishing(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(editor.isFinishing());
        assertEquals("This file type is not supported", ShadowToast.getTextOfLatestToast());
    }

    private static void idle() {
        // Runs what is queued now, then advances the clock 50 ms so that delayed posts also run.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }
}
