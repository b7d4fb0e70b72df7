/*
 * Seeds the history preference, plays the last row of a video list and reads back the string that
 * the play left. The Videos tab and a folder's video list both go through the same two cases in
 * assertHistory. Launching, finding lists, playing and idling all use static helpers from
 * VideoTabsFragmentTest.
 */
package com.brasazo.play.videoplayer.music.fragment;

import static com.brasazo.play.videoplayer.music.fragment.VideoTabsFragmentTest.list;
import static com.brasazo.play.videoplayer.music.fragment.VideoTabsFragmentTest.tab;
import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import androidx.recyclerview.widget.RecyclerView;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.activity.MainActivity;
import com.brasazo.play.videoplayer.music.media.AppUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The history strings VideoListFragment and FolderVideoListFragment keep when a video plays:
 * ids newest first, each with its comma, a played id moved to the front and at most 20 kept.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoListHistoryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = VideoTabsFragmentTest.launch(folder.getRoot());
    }

    @Test
    public void videosTabHistoryString() {
        // Garden Walk, the last row, has id 1.
        assertHistory(list(tab(activity, VideoTabsFragment.TAB_VIDEO), R.id.rv_videos, 2));
    }

    @Test
    public void folderListHistoryString() {
        RecyclerView folders = list(tab(activity, VideoTabsFragment.TAB_FOLDERS), R.id.rv_folders, 2);
        // Clicking the first folder puts that folder's video list into content_layout, where the
        // test then finds it.
        folders.findViewHolderForAdapterPosition(0).itemView.performClick();  // Camera
        VideoTabsFragmentTest.idle();
        assertHistory(list(activity.getSupportFragmentManager().findFragmentById(R.id.content_layout),
                R.id.rv_videos, 1));
    }

    private void assertHistory(RecyclerView videos) {
        StringBuilder twenty = new StringBuilder();
        for (int id = 100; id < 120; id++) twenty.append(id).append(',');
        // Playing id 1 from "11,1,5," moves it to the front as "1,11,5,", leaving 11 intact
        // although it starts with 1.
        assertEquals("1,11,5,", historyAfterPlaying(videos, "11,1,5,"));
        // twenty holds 100 through 119, each with its comma; the played id goes first and the last
        // four characters, "119,", are dropped, so the string again holds 20 ids.
        assertEquals("1," + twenty.substring(0, twenty.length() - 4), historyAfterPlaying(videos, twenty.toString()));
    }

    private String historyAfterPlaying(RecyclerView videos, String history) {
        SharedPreferences preferences = AppUtils.getPreferences(activity);
        preferences.edit().putString("pref_list_history_video", history).apply();
        // The last row is the one played, Garden Walk with id 1 in both lists.
        VideoTabsFragmentTest.play(activity, videos, videos.getAdapter().getItemCount() - 1);
        return preferences.getString("pref_list_history_video", "");
    }
}
