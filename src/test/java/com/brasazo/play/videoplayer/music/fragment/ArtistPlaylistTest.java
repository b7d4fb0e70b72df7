/*
 * Drives the music screen through its artist and playlist views and checks the results on screen,
 * in the playback queue and in the media store. The library is the three default songs; Ann Artist
 * has Evening Song and Morning Song. Each test acts only through taps on rows, dialog buttons and
 * text entry inherited from Screen. It then compares the queue, the visible rows or the playlists
 * read back by playlists(). After a shuffle or a whole-playlist action only the membership of the
 * queue is fixed, so those checks compare sets.
 */
package com.brasazo.play.videoplayer.music.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.Screen;
import com.brasazo.play.videoplayer.music.media.MediaStoreQuery;
import com.brasazo.play.videoplayer.music.media.PlaybackQueue;
import com.brasazo.play.videoplayer.music.model.Playlist;
import com.brasazo.play.videoplayer.music.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ArtistPlaylistTest extends Screen {

    @Test
    public void artistPageAndItsActions() throws Exception {
        launch();
        // Starting Night Song first gives the queue a current song, so "play next" below has a
        // song to insert after.
        tapSong("Night Song");

        Fragment artists = tab(2);
        assertEquals(Arrays.asList("Ann Artist", "Bob Band"), rows(artists, R.id.artist_title));
        clickRow(artists, R.id.artist_title, "Ann Artist", R.id.btn_more);
        clickInDialog(R.id.btn_play_next);
        // Play next puts the artist's two songs right after the playing one, Morning then Evening,
        // and leaves Night Song as the current song.
        waitFor("the artist's songs to play next",
                () -> queueTitles().equals(Arrays.asList("Night Song", "Morning Song", "Evening Song")));
        assertEquals("Night Song", currentTitle());

        clickRow(artists, R.id.artist_title, "Ann Artist", R.id.item_artist);
        Fragment page = content();
        assertTrue(page instanceof ArtistDetailFragment);
        assertEquals("Ann Artist", ((Toolbar) page.requireView().findViewById(R.id.toolbar)).getTitle());
        // The artist page lists its songs in title order, Evening before Morning, which differs
        // from the queue order above.
        assertEquals(Arrays.asList("Evening Song", "Morning Song"), rows(songsOf(page), R.id.song_title));
        page.requireView().findViewById(R.id.btn_shuffle).performClick();
        // Shuffle replaces the whole queue with the artist's two songs, so its size drops from
        // three to two; the order it picks is random, which is why the titles are compared as a
        // set below.
        waitFor("the artist to play", () -> PlaybackQueue.songs.size() == 2);
        waitForPlaying(currentTitle());
        assertEquals(set("Evening Song", "Morning Song"), new HashSet<>(queueTitles()));
        assertTrue(PlaybackQueue.isShuffle);
    }

    @Test
    public void songGoesToANewAndToAnExistingPlaylist() throws Exception {
        launch();
        tapSong("Night Song");
        // Index 0 of the default query is Evening Song here, and its id seeds the Favourites list
        // in the stored form of ids each followed by a comma.
        long evening = MediaStoreQuery.querySongs(activity, null).get(0).getId();
        prefs().edit().putString("pref_list_favorites", evening + ",").commit();

        // A new playlist from a song's actions on the Favourites tab shows on the Playlists tab beside it.
        clickRow(tab(4), R.id.song_title, "Evening Song", R.id.more_action);
        clickInDialog(R.id.btn_add_to_playlist);
        clickInDialog(R.id.create_new);
        enter("Road Trip");
        // Creating the playlist from this dialog both makes it and adds the song whose actions
        // were opened.
        assertEquals(Map.of("Road Trip", set("Evening Song")), playlists());

        // The playing song goes to it from the now-playing page while its page is open.
        clickRow(tab(3), R.id.playlist_title, "Road Trip", R.id.item_playlist);
        Fragment page = content();
        assertTrue(page instanceof PlaylistDetailFragment);
        assertEquals(Arrays.asList("Evening Song"), rows(songsOf(page), R.id.song_title));
        View nowPlaying = activity.findViewById(R.id.dragView);
        // This button acts on the playing song, Night Song, not on the song of the open page.
        nowPlaying.findViewById(R.id.btn_add_to_playlist).performClick();
        idle();
        clickRow((RecyclerView) dialog().findViewById(R.id.rv_playlist), R.id.playlist_title, "Road Trip", R.id.item_playlist);
        assertEquals(Map.of("Road Trip", set("Evening Song", "Night Song")), playlists());
        // The open page changes after the store does, so the test waits for its row count instead
        // of reading it at once.
        waitFor("the page to show both", () -> list(songsOf(page)).getAdapter().getItemCount() == 2);

        // Overwriting it from a row of its own page leaves that song listed.
        clickRow(songsOf(page), R.id.song_title, "Evening Song", R.id.more_action);
        clickInDialog(R.id.btn_add_to_playlist);
        clickInDialog(R.id.create_new);
        enter("Road Trip");
        // Reusing an existing name asks for confirmation; confirming replaces the playlist's songs
        // with this one instead of adding to them, so Night Song drops out.
        confirm();
        assertEquals(Map.of("Road Trip", set("Evening Song")), playlists());
        waitFor("the page to show one", () -> list(songsOf(page)).getAdapter().getItemCount() == 1);

        // Typing the existing name and confirming overwrites that playlist with the song.
        nowPlaying.findViewById(R.id.btn_add_to_playlist).performClick();
        idle();
        clickInDialog(R.id.create_new);
        // The lowercase name still matches the existing playlist: the check below shows a single
        // playlist that keeps its original capitalisation and now holds only Night Song.
        enter("road trip");
        confirm();
        assertEquals(Map.of("Road Trip", set("Night Song")), playlists());
        assertEquals(Arrays.asList("Night Song"), rows(songsOf(page), R.id.song_title));
    }

    @Test
    public void playlistPageAndItsActions() throws Exception {
        launch();
        List<Song> songs = MediaStoreQuery.querySongs(activity, null);
        // Indices 0 and 2 of the default query are Evening Song and Night Song, matching the set
        // both; adding twice under one name fills one playlist instead of making two.
        MediaStoreQuery.addSongToPlaylist(activity, "Road Trip", songs.get(0).getId());
        MediaStoreQuery.addSongToPlaylist(activity, "Road Trip", songs.get(2).getId());
        Set<String> both = set("Evening Song", "Night Song");

        Fragment playlists = tab(3);
        // The single count row confirms that both additions went to one playlist.
        assertEquals(Arrays.asList("2 songs"), rows(playlists, R.id.num_of_song));
        clickRow(playlists, R.id.playlist_title, "Road Trip", R.id.btn_more);
        clickInDialog(R.id.btn_add_to_queue);
        // With nothing played before, the queue ends up holding exactly these two songs; their
        // order is not asserted.
        waitFor("the playlist to be queued", () -> new HashSet<>(queueTitles()).equals(both));

        clickRow(playlists, R.id.playlist_title, "Road Trip", R.id.btn_more);
        clickInDialog(R.id.btn_shuffle);
        // The shuffle action is observed through playMode reaching 3, after which the queue still
        // holds the same two songs.
        waitFor("the playlist to shuffle", () -> PlaybackQueue.playMode == 3);
        waitForPlaying(currentTitle());
        assertEquals(both, new HashSet<>(queueTitles()));

        clickRow(playlists, R.id.playlist_title, "Road Trip", R.id.btn_more);
        clickInDialog(R.id.btn_rename);
        enter("Long Trip");
        assertEquals(Arrays.asList("Long Trip"), rows(playlists, R.id.playlist_title));
        // Renaming keeps the songs: the store shows the new name with the same set of titles.
        assertEquals(Map.of("Long Trip", both), playlists());

        clickRow(playlists, R.id.playlist_title, "Long Trip", R.id.item_playlist);
        assertEquals(both, new HashSet<>(rows(songsOf(content()), R.id.song_title)));
        // Going back from the playlist page returns to the tabs; the tab is fetched again
        // afterwards so the next clicks reach the fragment now on screen.
        activity.getSupportFragmentManager().popBackStack();
        idle();
        playlists = tab(3);
        clickRow(playlists, R.id.playlist_title, "Long Trip", R.id.btn_more);
        clickInDialog(R.id.btn_delete);
        confirm();
        // A confirmed delete removes the playlist from the store, and the tab then shows its empty
        // text instead of rows.
        assertEquals(Map.of(), playlists());
        TextView empty = playlists.requireView().findViewById(R.id.text_no_item);
        assertEquals("No playlists", empty.getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    /** Each playlist in the media store with its songs' titles. */
    private Map<String, Set<String>> playlists() {
        // A HashMap keyed by name keeps only the last of two playlists that share a name, and each
        // title set ignores order and repeats, so the asserts compare contents only.
        Map<String, Set<String>> playlists = new HashMap<>();
        for (Playlist playlist : MediaStoreQuery.getPlaylists(activity)) {
            Set<String> titles = new HashSet<>();
            MediaStoreQuery.getPlaylistSongs(activity, playlist.getId()).forEach(song -> titles.add(song.getTitle()));
            playlists.put(playlist.getName(), titles);
        }
        return playlists;
    }

    private static Set<String> set(String... titles) {
        return new HashSet<>(Arrays.asList(titles));
    }
}
