package com.brasazo.play.videoplayer.music.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brasazo.play.videoplayer.music.Host;
import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.activity.MainActivity;
import com.brasazo.play.videoplayer.music.media.AppUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Issue 10: the history strings VideoListFragment and VideoListFragment2 keep when a video plays:
 * ids newest first, each with its comma, an id moved to the front and at most 20 kept.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoListHistoryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MainActivity activity;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.grantPermissions();
        Host.fill(Host.makeDefaultMedia(folder.getRoot()));
        Host.runServices();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.runServices();
        shadowOf(Looper.getMainLooper()).idle();
        preferences = AppUtils.getPreferences(activity);
    }

    @Test
    public void videosTabHistoryString() {
        // Garden Walk, the second row of the videos tab, has id 1.
        RecyclerView videos = list(tab(VideoTabsFragment.TAB_VIDEO), 2);
        assertEquals("1,11,5,", historyAfterPlaying(videos, "11,1,5,"));
        assertEquals("1,11,5,", historyAfterPlaying(videos, "11,5,"));
        assertEquals("1," + ids(100, 118), historyAfterPlaying(videos, ids(100, 119)));
    }

    @Test
    public void folderListHistoryString() {
        RecyclerView folders = list(tab(VideoTabsFragment.TAB_FOLDERS), 2);
        folders.findViewHolderForAdapterPosition(0).itemView.performClick();  // Camera
        shadowOf(Looper.getMainLooper()).idle();
        Fragment camera = activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        RecyclerView videos = list(camera, 1);
        assertEquals("1,11,5,", historyAfterPlaying(videos, "11,1,5,"));
        assertEquals("1,11,5,", historyAfterPlaying(videos, "11,5,"));
        assertEquals("1," + ids(100, 118), historyAfterPlaying(videos, ids(100, 119)));
    }

    private String historyAfterPlaying(RecyclerView videos, String history) {
        preferences.edit().putString("pref_list_history_video", history).apply();
        videos.findViewHolderForAdapterPosition(videos.getAdapter().getItemCount() - 1)
                .itemView.performClick();
        Host.runServices();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).getNextStartedActivity();
        return preferences.getString("pref_list_history_video", "");
    }

    private static String ids(int from, int to) {
        StringBuilder ids = new StringBuilder();
        for (int id = from; id <= to; id++) ids.append(id).append(',');
        return ids.toString();
    }

    private Fragment tab(int index) {
        return ((VideoTabsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_layout))
                .getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + index);
    }

    private static RecyclerView list(Fragment fragment, int count) {
        RecyclerView list = fragment.requireView().findViewById(R.id.rv_videos);
        if (list == null) list = fragment.requireView().findViewById(R.id.rv_folders);
        RecyclerView found = list;
        VideoTabsFragmentTest.waitFor(() -> found.getAdapter().getItemCount() == count);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }
}
