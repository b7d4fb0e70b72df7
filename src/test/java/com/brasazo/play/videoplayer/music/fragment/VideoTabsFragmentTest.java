package com.brasazo.play.videoplayer.music.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brasazo.play.videoplayer.music.Host;
import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.activity.MainActivity;
import com.brasazo.play.videoplayer.music.exoplayer.VPlayerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Issue 7's video jobs, through MainActivity's video tabs as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class VideoTabsFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File media;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.grantPermissions();
        media = Host.makeDefaultMedia(folder.getRoot());
        Host.fill(media);
    }

    @Test
    public void videosTabListsVideosAndFiltersBySearch() {
        MainActivity activity = launch();
        RecyclerView list = list(tab(activity, VideoTabsFragment.TAB_VIDEO), R.id.rv_videos, 2);
        assertEquals(Arrays.asList("Holiday Clip", "Garden Walk"), texts(list, R.id.title));

        Toolbar toolbar = tabs(activity).requireView().findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("GARDEN", false);
        idle();
        assertEquals(Arrays.asList("Garden Walk"), texts(list, R.id.title));
    }

    @Test
    public void foldersTabListsFoldersWithCountsAndOpensEach() {
        MainActivity activity = launch();
        RecyclerView folders = list(tab(activity, VideoTabsFragment.TAB_FOLDERS), R.id.rv_folders, 2);
        assertEquals(Arrays.asList("Camera", "Movies"), texts(folders, R.id.folder_name));
        String count = "1 " + activity.getString(R.string.num_of_videos);
        assertEquals(Arrays.asList(count, count), texts(folders, R.id.folder_detail));

        String[][] expected = {{"Camera", "Garden Walk"}, {"Movies", "Holiday Clip"}};
        for (int i = 0; i < 2; i++) {
            folders.findViewHolderForAdapterPosition(i).itemView.performClick();
            idle();
            Fragment opened = activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
            assertTrue(opened instanceof VideoListFragment2);
            Toolbar toolbar = opened.requireView().findViewById(R.id.toolbar);
            assertEquals(expected[i][0], toolbar.getTitle().toString());
            assertEquals(Arrays.asList(expected[i][1]), texts(list(opened, R.id.rv_videos, 1), R.id.title));
            activity.getSupportFragmentManager().popBackStack();
            idle();
            folders = list(tab(activity, VideoTabsFragment.TAB_FOLDERS), R.id.rv_folders, 2);
        }
    }

    @Test
    public void playingVideoOpensPlayerWithTitleAndAddsItToHistory() {
        MainActivity activity = launch();
        Fragment historyTab = tab(activity, VideoTabsFragment.TAB_HISTORY);
        waitFor(() -> !((SwipeRefreshLayout) historyTab.requireView()
                .findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        RecyclerView history = list(historyTab, R.id.rv_videos, 0);
        RecyclerView videos = list(tab(activity, VideoTabsFragment.TAB_VIDEO), R.id.rv_videos, 2);
        videos.findViewHolderForAdapterPosition(1).itemView.performClick();
        Host.runServices();
        idle();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(new File(media, "Camera/Garden Walk.mp4").getAbsolutePath(),
                intent.getStringExtra("video_path"));
        VPlayerActivity player = Robolectric.buildActivity(VPlayerActivity.class, intent).setup().get();
        assertEquals("Garden Walk.mp4",
                ((TextView) player.findViewById(R.id.vplayer_title)).getText().toString());

        waitFor(() -> history.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("Garden Walk"), texts(history, R.id.title));
    }

    @Test
    public void playLastButtonResumesLastVideoAtItsStoredTime() {
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        Intent first = new Intent(RuntimeEnvironment.getApplication(), VPlayerActivity.class)
                .putExtra("video_name", "Holiday Clip.mp4")
                .putExtra("video_path", new File(media, "Movies/Holiday Clip.mp4").getAbsolutePath());
        // Watch the clip for 5 s, then leave the player.
        ActivityController<VPlayerActivity> watching =
                Robolectric.buildActivity(VPlayerActivity.class, first).setup();
        idle();
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        int leftAt = player[0].getCurrentPosition();
        assertTrue(leftAt >= 5000);
        watching.pause().stop().destroy();

        MainActivity activity = launch();
        tabs(activity).requireView().findViewById(R.id.btn_play_last_video).performClick();
        Host.runServices();
        idle();
        Intent resume = shadowOf(activity).getNextStartedActivity();
        assertEquals(first.getStringExtra("video_path"), resume.getStringExtra("video_path"));
        assertEquals("Holiday Clip", resume.getStringExtra("video_name"));
        Robolectric.buildActivity(VPlayerActivity.class, resume).setup();
        idle();
        assertTrue(player[0].isPlaying());
        assertEquals(leftAt, player[0].getCurrentPosition());
    }

    @Test
    public void actionDialogShowsDetailsSharesAndOpensCutter() {
        MainActivity activity = launch();
        RecyclerView videos = list(tab(activity, VideoTabsFragment.TAB_VIDEO), R.id.rv_videos, 2);
        String path = new File(media, "Camera/Garden Walk.mp4").getAbsolutePath();

        action(activity, videos, 1, R.id.action_detail);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("Garden Walk.mp4"));
        assertTrue(message.getText().toString().contains("0:07"));
        assertTrue(message.getText().toString().contains(path));

        action(activity, videos, 1, R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(activity.getPackageName() + ".provider", stream.getAuthority());
        assertEquals("Garden Walk.mp4", stream.getLastPathSegment());

        action(activity, videos, 1, R.id.action_cut);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.editor.mp3.cutter.ringtone.video.maker.trimmer",
                store.getDataString());
    }

    @Test
    public void actionDialogRenamesAndDeletesVideo() {
        MainActivity activity = launch();
        RecyclerView videos = list(tab(activity, VideoTabsFragment.TAB_VIDEO), R.id.rv_videos, 2);

        action(activity, videos, 1, R.id.action_rename);
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = editText(input.getWindow().getDecorView());
        assertEquals("Garden Walk", edit.getText().toString());
        edit.setText("Park Walk");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        File renamed = new File(media, "Camera/Park Walk.mp4");
        assertTrue(renamed.exists());
        assertFalse(new File(media, "Camera/Garden Walk.mp4").exists());
        assertEquals(Arrays.asList("Holiday Clip", "Park Walk"), texts(videos, R.id.title));
        assertEquals(Arrays.asList("Park Walk.mp4", renamed.getAbsolutePath()), storeRow(1));

        action(activity, videos, 0, R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(media, "Movies/Holiday Clip.mp4").exists());
        assertEquals(0, storeRow(2).size());
        waitFor(() -> videos.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("Park Walk"), texts(videos, R.id.title));
    }

    private static MainActivity launch() {
        Host.runServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.runServices();
        idle();
        return activity;
    }

    private static VideoTabsFragment tabs(MainActivity activity) {
        return (VideoTabsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    private static Fragment tab(MainActivity activity, int index) {
        return tabs(activity).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + index);
    }

    /** The fragment's list once its load has given it count rows. */
    private static RecyclerView list(Fragment fragment, int id, int count) {
        RecyclerView list = fragment.requireView().findViewById(id);
        waitFor(() -> list.getAdapter().getItemCount() == count);
        return list;
    }

    /** Opens the action dialog of the row and clicks the action in it. */
    private static void action(MainActivity activity, RecyclerView list, int row, int actionId) {
        texts(list, R.id.title);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.btn_more).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(actionId).performClick();
        idle();
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<String> texts(RecyclerView list, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView text = list.findViewHolderForAdapterPosition(i).itemView.findViewById(id);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    /** The display name and path of the media store's video row, empty when there is none. */
    private static List<String> storeRow(long id) {
        List<String> row = new ArrayList<>();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA},
                MediaStore.Video.Media._ID + "=?", new String[]{String.valueOf(id)}, null)) {
            if (cursor.moveToFirst()) {
                row.add(cursor.getString(0));
                row.add(cursor.getString(1));
            }
        }
        return row;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
        assertTrue(condition.getAsBoolean());
    }
}
