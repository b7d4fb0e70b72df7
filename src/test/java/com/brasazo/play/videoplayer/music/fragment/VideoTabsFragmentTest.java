/*
 * Drives the video side of MainActivity under Robolectric, on a temporary folder filled with the
 * default media before each launch. It covers the video list and its search filter, the folder
 * list and each folder's screen, and playing a video into VPlayerActivity and the history tab. It
 * also covers resuming the last video at its stored time and the row action dialog's details,
 * share, cut, rename and delete. Each test reaches a tab's fragment through tab, then uses list to
 * wait until the load gives the expected row count and to lay the list out so its rows exist as
 * view holders. Clicks are followed by idle, and by Host.runServices where a service is involved,
 * before results are read.
 */
package com.brasazo.play.videoplayer.music.fragment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brasazo.play.videoplayer.music.Host;
import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.Screen;
import com.brasazo.play.videoplayer.music.activity.MainActivity;
import com.brasazo.play.videoplayer.music.exoplayer.VPlayerActivity;
import com.brasazo.play.videoplayer.music.media.VideoLibrary;
import com.brasazo.play.videoplayer.music.model.VideoItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The video jobs, through MainActivity's video tabs as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class VideoTabsFragmentTest {
    /**
     * Its root is the media directory that setUp fills, and the tests check absolute paths of
     * files under it, such as Camera/Garden Walk.mp4.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File media;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        media = folder.getRoot();
        // Every test starts with the default media filled and MainActivity launched; the play-last
        // test later launches a second MainActivity on the same media by passing null.
        activity = launch(media);
    }

    @Test
    public void videosTabListsVideosAndFiltersBySearch() {
        // The list holds Holiday Clip before Garden Walk, so row 0 is Holiday Clip and row 1 is
        // Garden Walk throughout these tests.
        RecyclerView list = list(tab(activity, VideoTabsFragment.TAB_VIDEO), R.id.rv_videos, 2);
        assertEquals(asList("Holiday Clip", "Garden Walk"), texts(list, R.id.title));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("GARDEN", false);
        // idle lets the filtered result reach the adapter before the titles are read again from
        // the same list.
        idle();
        assertEquals(asList("Garden Walk"), texts(list, R.id.title));
    }

    @Test
    public void foldersTabListsFoldersWithCountsAndOpensEach() {
        RecyclerView folders = list(tab(activity, VideoTabsFragment.TAB_FOLDERS), R.id.rv_folders, 2);
        assertEquals(asList("Camera", "Movies"), texts(folders, R.id.folder_name));
        // Each folder holds one video, so both detail lines read 1 followed by the num_of_videos
        // string.
        String count = "1 " + activity.getString(R.string.num_of_videos);
        assertEquals(asList(count, count), texts(folders, R.id.folder_detail));

        // Folders come as Camera then Movies, and each pair is the folder title and the only video
        // in that folder.
        String[][] expected = {{"Camera", "Garden Walk"}, {"Movies", "Holiday Clip"}};
        for (int i = 0; i < 2; i++) {
            folders.findViewHolderForAdapterPosition(i).itemView.performClick();
            idle();
            // The folder screen replaces the tab host in content_layout, so the opened fragment is
            // read from there, and its own toolbar carries the folder name.
            Fragment opened = activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
            Toolbar toolbar = opened.requireView().findViewById(R.id.toolbar);
            assertEquals(expected[i][0], toolbar.getTitle().toString());
            assertEquals(asList(expected[i][1]), texts(list(opened, R.id.rv_videos, 1), R.id.title));
            // Popping the back stack returns to the tabs; the folder list is fetched again below
            // so the next click lands on the list the tab shows now.
            activity.getSupportFragmentManager().popBackStack();
            idle();
            folders = list(tab(activity, VideoTabsFragment.TAB_FOLDERS), R.id.rv_folders, 2);
        }
    }

    @Test
    public void playingVideoOpensPlayerWithTitleAndAddsItToHistory() {
        Fragment historyTab = tab(activity, VideoTabsFragment.TAB_HISTORY);
        // Waits until the history tab's first load has finished before anything is played, so the
        // later wait for one history row can only be met by the video played here.
        waitFor(() -> !((SwipeRefreshLayout) historyTab.requireView()
                .findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        RecyclerView videos = list(tab(activity, VideoTabsFragment.TAB_VIDEO), R.id.rv_videos, 2);
        // Row 1 is Garden Walk; play clicks it, runs the services and returns the intent the
        // activity started.
        Intent intent = play(activity, videos, 1);
        assertEquals(VPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(new File(media, "Camera/Garden Walk.mp4").getAbsolutePath(), intent.getStringExtra("video_path"));
        VPlayerActivity player = Robolectric.buildActivity(VPlayerActivity.class, intent).setup().get();
        // The player title shows the file name with its extension, whereas the list titles leave
        // it off.
        assertEquals("Garden Walk.mp4", ((TextView) player.findViewById(R.id.vplayer_title)).getText().toString());

        // The history tab fetched before playing now has to reach one row, holding the played
        // video.
        assertEquals(asList("Garden Walk"), texts(list(historyTab, R.id.rv_videos, 1), R.id.title));
    }

    @Test
    public void playLastButtonResumesLastVideoAtItsStoredTime() throws Exception {
        MediaPlayer[] player = new MediaPlayer[1];
        // The one-slot array lets the lambda store each MediaPlayer Robolectric creates; a later
        // player overwrites the earlier one, so after the resume player[0] is the resumed player.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        // Watch Holiday Clip for 5 s, then leave the player.
        RecyclerView videos = list(tab(activity, VideoTabsFragment.TAB_VIDEO), R.id.rv_videos, 2);
        ActivityController<VPlayerActivity> watching =
                Robolectric.buildActivity(VPlayerActivity.class, play(activity, videos, 0)).setup();
        idle();
        // Advances the main looper's clock by 5000 ms so playback runs about five seconds, which
        // is why the position must be at least 5000.
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        int leftAt = player[0].getCurrentPosition();
        assertTrue(leftAt >= 5000);
        // The player is left through the full pause, stop, destroy sequence; this is the exit the
        // play-last button must resume from.
        watching.pause().stop().destroy();

        // null skips filling the folder again, so the new MainActivity works on the same files and
        // the state the player left.
        MainActivity again = launch(null);
        again.findViewById(R.id.btn_play_last_video).performClick();
        // Runs the pending services and then the looper before the started activity is read, as
        // play does.
        Host.runServices();
        idle();
        Intent resume = shadowOf(again).getNextStartedActivity();
        assertEquals(new File(media, "Movies/Holiday Clip.mp4").getAbsolutePath(), resume.getStringExtra("video_path"));
        // The resume intent names the video without its extension.
        assertEquals("Holiday Clip", resume.getStringExtra("video_name"));
        Robolectric.buildActivity(VPlayerActivity.class, resume).setup();
        idle();
        assertTrue(player[0].isPlaying());
        // The resumed player must be playing at exactly the position read before leaving, with no
        // clock advance in between.
        assertEquals(leftAt, player[0].getCurrentPosition());
    }

    @Test
    public void actionDialogShowsDetailsSharesAndOpensCutter() {
        RecyclerView videos = list(tab(activity, VideoTabsFragment.TAB_VIDEO), R.id.rv_videos, 2);
        action(videos, 1, R.id.action_detail);
        // The details dialog puts its text in android.R.id.message; passing it as the assert
        // message prints the whole text on failure.
        String details = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // 0:07 is Garden Walk's 7000 ms duration written as minutes and seconds.
        assertTrue(details, details.contains("Garden Walk.mp4") && details.contains("0:07")
                && details.contains(new File(media, "Camera/Garden Walk.mp4").getAbsolutePath()));

        action(videos, 1, R.id.action_share);
        // The share action starts a wrapping intent whose EXTRA_INTENT is the send intent checked
        // here.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " video/*", send.getAction() + " " + send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content Uri whose authority is the package name plus .provider and whose
        // last segment is the file name.
        assertEquals(activity.getPackageName() + ".provider", stream.getAuthority());
        assertEquals("Garden Walk.mp4", stream.getLastPathSegment());

        action(videos, 1, R.id.action_cut);
        // The cut action opens a market details page through a VIEW intent.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.editor.mp3.cutter.ringtone.video.maker.trimmer", store.getDataString());
    }

    @Test
    public void actionDialogRenamesAndDeletesVideo() {
        RecyclerView videos = list(tab(activity, VideoTabsFragment.TAB_VIDEO), R.id.rv_videos, 2);
        action(videos, 1, R.id.action_rename);
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rename field sits two ViewGroup levels inside the dialog's custom container and
        // starts with the title without its extension.
        EditText edit = (EditText) ((ViewGroup) ((ViewGroup) input.findViewById(R.id.custom)).getChildAt(0)).getChildAt(0);
        assertEquals("Garden Walk", edit.getText().toString());
        edit.setText("Park Walk");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The rename keeps the folder and the .mp4 extension and moves the file on disk.
        File renamed = new File(media, "Camera/Park Walk.mp4");
        assertTrue(renamed.exists());
        assertFalse(new File(media, "Camera/Garden Walk.mp4").exists());
        // The rows keep their places: Holiday Clip stays first and Park Walk takes Garden Walk's
        // row.
        assertEquals(asList("Holiday Clip", "Park Walk"), texts(videos, R.id.title));

        // Deletes row 0, Holiday Clip, then confirms with the positive button of the dialog that
        // follows.
        action(videos, 0, R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(media, "Movies/Holiday Clip.mp4").exists());
        // list lays the list out again, since it now has a single row.
        assertEquals(asList("Park Walk"), texts(list(videos), R.id.title));
        // The library read afresh holds only the renamed file, under its new name and path.
        List<VideoItem> store = VideoLibrary.listVideos(activity);
        assertEquals(1, store.size());
        assertEquals("Park Walk.mp4 " + renamed.getAbsolutePath(), store.get(0).getName() + " " + store.get(0).getPath());
    }

    @Test
    public void actionDialogRestoredByARecreationCloses() {
        // A controller is needed here because recreate is called on it; the activity launched in
        // setUp is not used.
        ActivityController<MainActivity> main = Screen.launchMain();
        RecyclerView videos = list(tab(main.get(), VideoTabsFragment.TAB_VIDEO), R.id.rv_videos, 2);
        // Opens the row's action dialog without clicking any action in it.
        list(videos).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btn_more).performClick();
        idle();
        main.recreate();
        idle();
        // The restored dialog has no list to act for, so it offers no buttons.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Launches MainActivity, on the default media written and filled into dir unless it is null. */
    static MainActivity launch(File dir) throws IOException {
        if (dir != null) Host.fillDefaults(dir);
        return Screen.launchMain().get();
    }

    /**
     * Looks up a tab's fragment by the tag format FragmentPagerAdapter uses, android:switcher:
     * plus the pager id and index, in the child manager of the VideoTabsFragment in
     * content_layout; it returns null if that tab was never created.
     */
    static Fragment tab(MainActivity activity, int index) {
        return ((VideoTabsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_layout))
                .getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + index);
    }

    /** The fragment's list, laid out, once its load has given it count rows. */
    static RecyclerView list(Fragment fragment, int id, int count) {
        RecyclerView list = fragment.requireView().findViewById(id);
        // Polls instead of idling once, since the rows can arrive from a load that finishes off
        // the main looper.
        waitFor(() -> list.getAdapter().getItemCount() == count);
        return list(list);
    }

    /**
     * Measures and lays the list out at exactly 1080 by 1920 px so the RecyclerView binds view
     * holders; without this pass findViewHolderForAdapterPosition finds no row.
     */
    private static RecyclerView list(RecyclerView list) {
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** Clicks the row and returns the activity it started, once the service had the pause. */
    static Intent play(MainActivity activity, RecyclerView list, int row) {
        // Assumes the row is already bound, which the list helpers ensure.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        Host.runServices();
        idle();
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // started activity in turn.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the action dialog of the row and clicks the action in it. */
    private static void action(RecyclerView list, int row, int actionId) {
        // Lays the list out again first, so the row's btn_more exists after any earlier change to
        // the rows.
        list(list).findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.btn_more).performClick();
        idle();
        // The action id is looked up in the latest dialog, which is the one just opened.
        ShadowDialog.getLatestDialog().findViewById(actionId).performClick();
        idle();
    }

    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // Reads one TextView per adapter position; every row must be bound, which the 1920 px
        // height of the layout allows for these short lists.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(id)).getText().toString());
        }
        return texts;
    }

    static void idle() {
        // Runs the tasks already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) {
        // Up to 300 polls with 10 ms sleeps, about three seconds, each first draining the main
        // looper.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test at once instead of polling on.
                throw new AssertionError(e);
            }
        }
        // A last idle and check make a timeout fail on the assert rather than return quietly.
        idle();
        assertTrue(condition.getAsBoolean());
    }
}
