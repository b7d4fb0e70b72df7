/*
 * Checks library actions that end in stored preference strings: clearing the history tab from the
 * toolbar, toggling a favourite on the now-playing panel, and editing the favourites string one id
 * at a time. Each test launches the music screen and taps a song so that one is playing. It then
 * reads either a tab's rows and empty view or the raw preference value.
 */
package com.brasazo.play.videoplayer.music.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.Screen;
import com.brasazo.play.videoplayer.music.media.AppUtils;
import com.brasazo.play.videoplayer.music.media.MediaStoreQuery;
import com.brasazo.play.videoplayer.music.media.PlaybackQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LibraryMenuTest extends Screen {

    @Test
    public void toolbarClearsTheHistoryTab() throws Exception {
        launch();
        tapSong("Night Song");
        Fragment history = tab(5);
        assertEquals(Arrays.asList("Night Song"), rows(history, R.id.song_title));

        Toolbar toolbar = mainFragment().requireView().findViewById(R.id.toolbar);
        // performIdentifierAction returns true only when the menu found an item with this id and
        // ran it, so the assert fails if the delete action is absent.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_delete, 0));
        idle();
        confirm();
        View empty = history.requireView().findViewById(R.id.text_no_item);
        waitFor("the history to empty", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list(history).getVisibility());
        // The history preference is left as an empty string rather than removed; the null default
        // passed here would show a removal.
        assertEquals("", AppUtils.getPreferences(activity).getString("pref_list_history", null));

        // Shuffle-all over the emptied list finds no song to queue.
        ((SongListFragment) history).playAllShuffled();
        // The queue still holds the three songs it had before the call.
        assertEquals(3, PlaybackQueue.songs.size());
    }

    @Test
    public void favouriteToggledOnNowPlayingShowsInFavouritesTab() throws Exception {
        launch();
        tapSong("Night Song");
        Fragment favourites = tab(4);
        View empty = favourites.requireView().findViewById(R.id.text_no_item);
        waitFor("no favourites", () -> empty.getVisibility() == View.VISIBLE);

        View like = activity.findViewById(R.id.dragView).findViewById(R.id.btn_like);
        like.performClick();
        // The Favourites tab shows the new favourite without any wait, while the removal below is
        // awaited.
        assertEquals(Arrays.asList("Night Song"), rows(favourites, R.id.song_title));

        like.performClick();
        waitFor("the favourite to go", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list(favourites).getVisibility());
    }

    @Test
    public void likingSongOneKeepsSongElevenLiked() throws Exception {
        launch();
        // Id 11 is stored first because id 1 is a prefix of it, which tests that ids match only as
        // whole comma-ended entries: song 1 starts unliked, liking appends "1," to give "11,1,",
        // and unliking removes just that entry, back to "11,".
        prefs().edit().putString("pref_list_favorites", "11,").commit();
        tapSong(MediaStoreQuery.getSongById(activity, 1).getTitle());
        ImageView like = activity.findViewById(R.id.dragView).findViewById(R.id.btn_like);
        assertEquals(R.drawable.ic_btn_like, shadowOf(like.getDrawable()).getCreatedFromResId());

        like.performClick();
        assertEquals("11,1,", prefs().getString("pref_list_favorites", null));
        like.performClick();
        assertEquals("11,", prefs().getString("pref_list_favorites", null));
    }
}
