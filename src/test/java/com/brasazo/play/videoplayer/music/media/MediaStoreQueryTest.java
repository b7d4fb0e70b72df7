/*
 * Tests MediaStoreQuery against the store filled from the default media, with song lists kept in
 * the app preferences and the queue in PlaybackQueue's static fields. setUp reads the three songs,
 * which come back as Evening, Morning and Night. Each test then writes preferences or queue fields
 * itself, calls MediaStoreQuery and checks the queue, the stored strings, the toasts or the store
 * rows. Stored history and favourite lists are song ids, each followed by a comma, newest first.
 */
package com.brasazo.play.videoplayer.music.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.MediaStore;

import com.brasazo.play.videoplayer.music.Host;
import com.brasazo.play.videoplayer.music.Screen;
import com.brasazo.play.videoplayer.music.activity.MainActivity;
import com.brasazo.play.videoplayer.music.model.Song;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreQueryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private SharedPreferences prefs;
    /**
     * The three default songs, in the order querySongs returns them.
     */
    private Song evening, morning, night;

    @Before
    public void setUp() throws Exception {
        Host.fillDefaults(folder.getRoot());
        context = RuntimeEnvironment.getApplication();
        prefs = AppUtils.getPreferences(context);
        List<Song> all = MediaStoreQuery.querySongs(context, null);
        evening = all.get(0);
        morning = all.get(1);
        night = all.get(2);
        // Guards the order the tests rely on: index 2 must be Night Song.
        assertEquals("Night Song", night.getTitle());
        Screen.forget();
    }

    /**
     * Reduces songs to their ids so lists can be compared as values.
     */
    private static List<Long> ids(List<Song> songs) {
        List<Long> ids = new ArrayList<>();
        for (Song s : songs) ids.add(s.getId());
        return ids;
    }

    @Test
    public void historyKeepsStoredOrderTrimsAndEmptyListsAreNull() {
        // With nothing stored, both lists come back as null rather than empty.
        assertNull(MediaStoreQuery.getHistorySongs(context));
        assertNull(MediaStoreQuery.getFavoriteSongs(context));

        // Newest first as stored; 999 is a song no longer in the store; the limit of 3 drops the oldest.
        prefs.edit().putInt("pref_num_of_song_history", 3).putString("pref_list_history",
                night.getId() + ",999," + evening.getId() + "," + morning.getId() + ",").commit();
        // Only the first three stored entries, Night, 999 and Evening, are kept; 999 matches no
        // song, so two songs come back, in stored order.
        assertEquals(Arrays.asList(night.getId(), evening.getId()),
                ids(MediaStoreQuery.getHistorySongs(context)));
        // The stored string is rewritten to those three entries, still with 999 and the trailing
        // comma; Morning, the oldest, is gone.
        assertEquals(night.getId() + ",999," + evening.getId() + ",",
                prefs.getString("pref_list_history", null));
    }

    @Test
    public void restoreRebuildsEachModesQueueAndPosition() {
        ContentResolver resolver = context.getContentResolver();
        // With no saved state at all, restore reports false.
        assertFalse(MediaStoreQuery.restorePlaybackState(context));

        // A saved mode whose list is empty (no favourites) leaves the queue as it was.
        PlaybackQueue.songs.add(night);
        prefs.edit().putLong("song_list_id", 9).putInt("song_type", 1).commit();
        // false again, yet playMode has already taken the saved type 1 while the queue keeps
        // Night.
        assertFalse(MediaStoreQuery.restorePlaybackState(context));
        assertEquals(Arrays.asList(night.getId()), ids(PlaybackQueue.songs));
        assertEquals(1, PlaybackQueue.playMode);

        // Ann's second album gives her artist id a different value from her first album's id.
        ContentValues row = new ContentValues();
        row.put(MediaStore.Audio.Media.DATA, new File(folder.getRoot(), "Extra.wav").getPath());
        row.put(MediaStore.Audio.Media.TITLE, "Extra");
        row.put(MediaStore.Audio.Media.ARTIST, "Ann Artist");
        row.put(MediaStore.Audio.Media.ALBUM, "Third Album");
        Song extra = MediaStoreQuery.getSongById(context,
                ContentUris.parseId(resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row)));
        row = new ContentValues();
        row.put(MediaStore.Audio.Playlists.NAME, "Mix");
        // The playlist Mix holds only Morning, at play order 1.
        long playlist = ContentUris.parseId(resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, row));
        row = new ContentValues();
        row.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, morning.getId());
        row.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, 1);
        resolver.insert(MediaStore.Audio.Playlists.Members.getContentUri("external", playlist), row);
        prefs.edit().putString("pref_list_favorites", night.getId() + "," + morning.getId() + ",")
                .putString("pref_list_history", night.getId() + "," + evening.getId() + ",")
                .putString("path_folder", new File(folder.getRoot(), "Ann Artist").getPath()).commit();

        // Each row is a saved type, its saved list id and the queue it must rebuild: 1 from the
        // favourites, 2 from the history in stored order, 3 from the playlist, 4 from Ann Artist's
        // songs including Extra, 5 from Extra's album, 8 from the folder path and 7 from every
        // song. Types that need no list id still get 9 stored, and currentListId still echoes it.
        Object[][] cases = {
                {1, 9L, Arrays.asList(morning, night)},
                {2, 9L, Arrays.asList(night, evening)},
                {3, playlist, Arrays.asList(morning)},
                {4, evening.getArtistId(), Arrays.asList(evening, extra, morning)},
                {5, extra.getAlbumId(), Arrays.asList(extra)},
                {8, 9L, Arrays.asList(evening, morning)},
                {7, 9L, Arrays.asList(evening, extra, morning, night)},
        };
        for (Object[] c : cases) {
            @SuppressWarnings("unchecked") List<Song> want = (List<Song>) c[2];
            int last = want.size() - 1;
            // Saves the last song of each expected queue with its true position, so restore must
            // point currentIndex at that last slot.
            prefs.edit().putInt("song_type", (Integer) c[0]).putLong("song_list_id", (Long) c[1])
                    .putLong("song_id", want.get(last).getId()).putInt("song_pos", last).commit();
            assertTrue("mode " + c[0], MediaStoreQuery.restorePlaybackState(context));
            assertEquals("mode " + c[0], ids(want), ids(PlaybackQueue.songs));
            assertEquals("mode " + c[0], last, PlaybackQueue.currentIndex);
            assertEquals("mode " + c[0], want.get(last).getId(), PlaybackQueue.currentSongId);
            assertEquals("mode " + c[0], (long) (Long) c[1], PlaybackQueue.currentListId);
        }

        // The saved position no longer matches where the song is: start from the first song.
        prefs.edit().putLong("song_id", night.getId()).putInt("song_pos", 0).commit();
        assertTrue(MediaStoreQuery.restorePlaybackState(context));
        assertEquals(0, PlaybackQueue.currentIndex);
        assertEquals(evening.getId(), PlaybackQueue.currentSongId);

        // The saved song was deleted from the store: the rest load and the first song is current.
        prefs.edit().putInt("song_pos", 3).commit();
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id=?",
                new String[]{String.valueOf(night.getId())});
        assertTrue(MediaStoreQuery.restorePlaybackState(context));
        // Extra still sits between Evening and Morning; only Night is missing.
        assertEquals(Arrays.asList(evening.getId(), extra.getId(), morning.getId()), ids(PlaybackQueue.songs));
        assertEquals(0, PlaybackQueue.currentIndex);
        assertEquals(evening.getId(), PlaybackQueue.currentSongId);
    }

    @Test
    public void addSongToPlaylistCreatesAddsAndRefusesDuplicates() {
        // No playlist named Road exists yet, so it is created and Morning added.
        assertTrue(MediaStoreQuery.addSongToPlaylist(context, "Road", morning.getId()));
        assertEquals("Added to playlist Road successfully", ShadowToast.getTextOfLatestToast());
        // road names the same playlist, since names are compared without case, and Night is added
        // to it.
        assertTrue(MediaStoreQuery.addSongToPlaylist(context, "road", night.getId()));
        // Morning is already in ROAD, so the add is refused with a toast.
        assertFalse(MediaStoreQuery.addSongToPlaylist(context, "ROAD", morning.getId()));
        assertEquals("The song is already in this playlist", ShadowToast.getTextOfLatestToast());

        ContentResolver resolver = context.getContentResolver();
        long id;
        try (Cursor c = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // Only one playlist exists, still with its first spelling, Road.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Road", c.getString(c.getColumnIndex(MediaStore.Audio.Playlists.NAME)));
            id = c.getLong(c.getColumnIndex(MediaStore.Audio.Playlists._ID));
        }
        // Each member's play order is the member count before it.
        List<String> members = new ArrayList<>();
        try (Cursor c = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", id),
                new String[]{"audio_id", "play_order"}, null, null, "play_order")) {
            while (c.moveToNext()) members.add(c.getLong(0) + ":" + c.getLong(1));
        }
        assertEquals(Arrays.asList(morning.getId() + ":0", night.getId() + ":1"), members);
    }

    @Test
    public void playNextAndAddToQueueKeepPlayOrderOnTheSameSongs() {
        // addToQueue and playNext take an activity, so one is launched.
        MainActivity activity = Screen.launchMain().get();

        // Shuffled queue playing Morning; Evening is queued after it.
        PlaybackQueue.isShuffle = true;
        PlaybackQueue.songs.clear();
        PlaybackQueue.songs.addAll(Arrays.asList(morning));
        PlaybackQueue.playOrder.clear();
        PlaybackQueue.currentIndex = 0;
        PlaybackQueue.currentSongId = morning.getId();
        // Morning is already queued and skipped; Evening is appended at index 1, and with shuffle
        // on its index goes into playOrder.
        MediaStoreQuery.addToQueue(activity, Arrays.asList(morning, evening));
        assertEquals("Added to queue", ShadowToast.getTextOfLatestToast());
        // Every song given is already queued, so nothing changes and a different toast shows.
        MediaStoreQuery.addToQueue(activity, Arrays.asList(evening));
        assertEquals("The songs are already in the queue", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(morning.getId(), evening.getId()), ids(PlaybackQueue.songs));
        assertEquals(Arrays.asList(1), PlaybackQueue.playOrder);

        // A new song goes right after the current one and first in playOrder; the current song is skipped.
        MediaStoreQuery.playNext(activity, Arrays.asList(morning, night));
        assertEquals("The song will play next", ShadowToast.getTextOfLatestToast());
        // Night goes in at index 1 and pushes Evening to 2, so Evening's entry 1 becomes 2, behind
        // Night's 1.
        assertEquals(Arrays.asList(morning.getId(), night.getId(), evening.getId()), ids(PlaybackQueue.songs));
        assertEquals(Arrays.asList(1, 2), PlaybackQueue.playOrder);

        // Playing Night: moving Morning from before it keeps Night current and the order on Evening.
        PlaybackQueue.currentIndex = 1;
        PlaybackQueue.currentSongId = night.getId();
        PlaybackQueue.playOrder.clear();
        // playOrder [2, 0] means Evening, then Morning, are still to play.
        PlaybackQueue.playOrder.addAll(Arrays.asList(2, 0));
        MediaStoreQuery.playNext(activity, Arrays.asList(morning));
        // Morning leaves index 0 for the slot after Night, so Night moves to 0 and stays current.
        assertEquals(Arrays.asList(night.getId(), morning.getId(), evening.getId()), ids(PlaybackQueue.songs));
        assertEquals(0, PlaybackQueue.currentIndex);
        // Morning's old entry 0 is dropped and its new index 1 goes first; Evening stays at 2.
        assertEquals(Arrays.asList(1, 2), PlaybackQueue.playOrder);
    }
}
