/*
 * Tests the all-songs tab of the music screen without Screen's launch steps. Setup builds the
 * default media folder, gives the three songs distinct modification times, fills the store and
 * starts the main activity, then polls until the tab's list shows all three rows. The tests drive
 * the toolbar sort menu and each row's more button. They compare the visible row titles, the files
 * on disk and the media store rows. The fields are set once in setup and shared by the helpers,
 * which address rows by their child index in the RecyclerView.
 */
package com.brasazo.play.videoplayer.music.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brasazo.play.videoplayer.music.Host;
import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.Screen;
import com.brasazo.play.videoplayer.music.activity.MainActivity;
import com.brasazo.play.videoplayer.music.media.AppUtils;
import com.brasazo.play.videoplayer.music.media.MediaStoreQuery;
import com.brasazo.play.videoplayer.music.model.Song;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The all-songs tab of the music screen, over the default media folder. */
@RunWith(RobolectricTestRunner.class)
public class SongListFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File root;
    private MainActivity activity;
    private MainFragment mainFragment;
    private RecyclerView list;

    @Before
    public void openMusicScreen() throws Exception {
        Host.reset();
        Host.grantPermissions();
        root = Host.makeDefaultMedia(folder.getRoot());
        // Added order differs from the name order: Morning, then Night, then Evening.
        new File(root, "Ann Artist/First Album/Morning Song.wav").setLastModified(1_000_000_000L);
        new File(root, "Bob Band/Second Album/Night Song.wav").setLastModified(2_000_000_000L);
        new File(root, "Ann Artist/First Album/Evening Song.wav").setLastModified(3_000_000_000L);
        // The times are set before Host.fill runs, and the time sorts below depend on them.
        Host.fill(root);
        // commit writes synchronously, so the value is stored before the activity starts.
        AppUtils.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("pref_playing_type", 1).commit();
        activity = Screen.launchMain().get();
        mainFragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        SongListFragment songs = null;
        // The tab and its rows appear asynchronously. Each of up to 200 rounds idles and rescans
        // the child fragments for the SongListFragment whose listType is 7, taking its
        // RecyclerView. The 10 ms sleeps allow about two seconds before the assert below fails.
        for (int i = 0; i < 200 && (songs == null || titles().size() < 3); i++) {
            idle();
            for (Fragment f : mainFragment.getChildFragmentManager().getFragments()) {
                if (f instanceof SongListFragment && ((SongListFragment) f).listType == 7) {
                    songs = (SongListFragment) f;
                    list = f.requireView().findViewById(R.id.rv_list_songs);
                }
            }
            Thread.sleep(10);
        }
        assertEquals(3, titles().size());
    }

    @Test
    public void eachSortChoiceOrdersTheSongs() {
        // With no sort chosen, the rows are in title order from A to Z.
        assertEquals(Arrays.asList("Evening Song", "Morning Song", "Night Song"), titles());
        sortBy(R.id.menu_sort_by_za);
        assertEquals(Arrays.asList("Night Song", "Morning Song", "Evening Song"), titles());
        sortBy(R.id.menu_sort_order_time_asc);
        // Ascending time gives Morning, Night, Evening, matching the modification times set in
        // setup.
        assertEquals(Arrays.asList("Morning Song", "Night Song", "Evening Song"), titles());
        sortBy(R.id.menu_sort_order_time_desc);
        assertEquals(Arrays.asList("Evening Song", "Night Song", "Morning Song"), titles());
        sortBy(R.id.menu_sort_by_az);
        assertEquals(Arrays.asList("Evening Song", "Morning Song", "Night Song"), titles());
        // The choice is kept for the next query of the media store.
        sortBy(R.id.menu_sort_order_time_desc);
        List<String> queried = new ArrayList<>();
        // querySongs with a null argument now returns the same newest-first order, so the choice
        // is stored and not just applied to the view.
        for (Song s : MediaStoreQuery.querySongs(activity, null)) queried.add(s.getTitle());
        assertEquals(Arrays.asList("Evening Song", "Night Song", "Morning Song"), queried);
    }

    @Test
    public void renameAndDeleteChangeTheFileAndTheMediaStoreRow() {
        Context context = RuntimeEnvironment.getApplication();
        File morning = new File(root, "Ann Artist/First Album/Morning Song.wav");
        // In the default title order, index 1 of the store query is Morning Song, the same song as
        // row 1 on screen.
        long morningId = MediaStoreQuery.querySongs(context, null).get(1).getId();

        AlertDialog rename = chooseAction(1, R.id.btn_rename);
        EditText field = Screen.editText(rename.getWindow().getDecorView());
        field.setText("Dawn Song");
        // The positive button renames the file within its folder, keeps the .wav extension, and
        // updates the title and path of the same store row.
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        File dawn = new File(root, "Ann Artist/First Album/Dawn Song.wav");
        assertFalse(morning.exists());
        assertTrue(dawn.exists());
        Song row = MediaStoreQuery.getSongById(context, morningId);
        assertEquals("Dawn Song", row.getTitle());
        assertEquals(dawn.getAbsolutePath(), row.getPath());
        // The renamed row stays in the middle instead of moving ahead of Evening, so the list is
        // updated in place, not sorted again.
        assertEquals(Arrays.asList("Evening Song", "Dawn Song", "Night Song"), titles());

        File night = new File(root, "Bob Band/Second Album/Night Song.wav");
        // Index 2 is Night Song whether or not the query re-sorts by title after the rename.
        long nightId = MediaStoreQuery.querySongs(context, null).get(2).getId();
        AlertDialog confirm = chooseAction(2, R.id.btn_delete);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(night.exists());
        // Deletion removes both the file and the store row, so a lookup by the old id returns
        // null.
        assertNull(MediaStoreQuery.getSongById(context, nightId));
        assertEquals(2, MediaStoreQuery.querySongs(context, null).size());
        assertEquals(Arrays.asList("Evening Song", "Dawn Song"), titles());
    }

    @Test
    public void detailsEmptyTitleAndDeleteConfirmShowTheirTexts() {
        File evening = new File(root, "Ann Artist/First Album/Evening Song.wav");

        AlertDialog details = chooseAction(0, R.id.btn_details);
        assertEquals("Evening Song", text(details, androidx.appcompat.R.id.alertTitle));
        // The details message puts artist, album and absolute path on separate lines, with the
        // song title as the dialog title.
        assertEquals("Artist: Ann Artist\nAlbum: First Album\nPath: " + evening.getAbsolutePath(),
                text(details, android.R.id.message));
        details.dismiss();

        // A blank title is refused with a message and the dialog stays open.
        AlertDialog rename = chooseAction(0, R.id.btn_rename);
        assertEquals("Rename", text(rename, androidx.appcompat.R.id.alertTitle));
        EditText field = Screen.editText(rename.getWindow().getDecorView());
        assertEquals("Evening Song", field.getText().toString());
        // Spaces alone are refused just like no text.
        field.setText("   ");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("The title cannot be empty", ShadowToast.getTextOfLatestToast());
        assertTrue(rename.isShowing());
        assertTrue(evening.exists());
        rename.dismiss();

        // Cancelling the delete question keeps the song.
        AlertDialog confirm = chooseAction(0, R.id.btn_delete);
        assertEquals("Delete", text(confirm, androidx.appcompat.R.id.alertTitle));
        assertEquals("Delete this song from the device?", text(confirm, android.R.id.message));
        // The negative button only closes the question; the file and the row count are unchanged.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(evening.exists());
        assertEquals(3, titles().size());
    }

    /** Presses the more button of the row, then the action's button; returns the dialog it opens. */
    private AlertDialog chooseAction(int row, int button) {
        // Rows are addressed by child index, which equals the adapter position only while every
        // row is on screen, as all three are here.
        list.getChildAt(row).findViewById(R.id.more_action).performClick();
        idle();
        Dialog actions = ShadowDialog.getLatestDialog();
        actions.findViewById(button).performClick();
        idle();
        Dialog opened = ShadowDialog.getLatestDialog();
        // The returned dialog must be a new one that is showing, not the actions dialog that held
        // the button.
        assertTrue(opened != actions && opened.isShowing());
        return (AlertDialog) opened;
    }

    private void sortBy(int itemId) {
        Toolbar toolbar = mainFragment.requireView().findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(itemId, 0));
        idle();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Returns no titles until setup has found the list, so the polling loop can call it before
        // then.
        if (list == null) return titles;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only laid-out children are read, in their on-screen order.
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.song_title)).getText().toString());
        }
        return titles;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs what is already queued, then moves the main looper clock 50 ms ahead so that short
        // delayed posts run too.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }
}
