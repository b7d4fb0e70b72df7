/*
 * Fills the store from the default media and checks, in one pass, the queries the app's screens
 * read from it: songs with their artist, album and duration, albums and artists with their counts
 * and ids, a playlist built through addSongToPlaylist, and the videos and their folders. Lists are
 * checked in the order the queries return them, and ids are cross-checked so each song points at
 * its own album and artist row. It ends by launching the video and the music screen and checking
 * that their banner containers have no children.
 */
package com.brasazo.play.videoplayer.music.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;

import com.brasazo.play.videoplayer.music.Host;
import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.Screen;
import com.brasazo.play.videoplayer.music.activity.MainActivity;
import com.brasazo.play.videoplayer.music.model.Album;
import com.brasazo.play.videoplayer.music.model.Artist;
import com.brasazo.play.videoplayer.music.model.Folder;
import com.brasazo.play.videoplayer.music.model.Playlist;
import com.brasazo.play.videoplayer.music.model.Song;
import com.brasazo.play.videoplayer.music.model.VideoItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void filledStoreAnswersTheAppsQueriesAndBannersStayEmpty() throws Exception {
        // fillDefaults returns the root it wrote under, and the expected paths are built from it.
        File root = Host.fillDefaults(folder.getRoot());
        Context context = RuntimeEnvironment.getApplication();

        List<Song> songs = MediaStoreQuery.querySongs(context, null);
        // Durations in whole seconds: the host measures the WAV files in whole decoder frames.
        List<String> rows = new ArrayList<>();
        for (Song s : songs) {
            rows.add(s.getTitle() + "|" + s.getArtist() + "|" + s.getAlbum() + "|" + s.getDuration() / 1000);
        }
        assertEquals(Arrays.asList("Evening Song|Ann Artist|First Album|2",
                "Morning Song|Ann Artist|First Album|3",
                "Night Song|Bob Band|Second Album|4"), rows);
        Song night = songs.get(2);
        assertEquals(new File(root, "Bob Band/Second Album/Night Song.wav").getAbsolutePath(), night.getPath());

        List<Album> albums = MediaStoreQuery.getAlbums(context);
        assertEquals(2, albums.size());
        assertEquals("First Album|Ann Artist|2", albums.get(0).getTitle() + "|" + albums.get(0).getArtist()
                + "|" + albums.get(0).getNumberOfSongs());
        assertEquals("Second Album|Bob Band|1", albums.get(1).getTitle() + "|" + albums.get(1).getArtist()
                + "|" + albums.get(1).getNumberOfSongs());
        // Both Ann Artist songs carry First Album's id, while Night carries Second Album's.
        assertEquals(albums.get(0).getId(), songs.get(0).getAlbumId());
        assertEquals(albums.get(0).getId(), songs.get(1).getAlbumId());
        assertEquals(albums.get(1).getId(), night.getAlbumId());

        List<Artist> artists = MediaStoreQuery.getArtists(context);
        assertEquals(2, artists.size());
        assertEquals("Ann Artist|2", artists.get(0).getName() + "|" + artists.get(0).getSongCount());
        assertEquals("Bob Band|1", artists.get(1).getName() + "|" + artists.get(1).getSongCount());
        // Night's artist id is Bob Band's, the second artist row.
        assertEquals(artists.get(1).getId(), night.getArtistId());

        // A playlist made by adding a song lists that song; adding it again is refused.
        assertTrue(MediaStoreQuery.getPlaylists(context).isEmpty());
        assertTrue(MediaStoreQuery.addSongToPlaylist(context, "Road Trip", night.getId()));
        // The repeated add returns false even with the name in another case.
        assertEquals(false, MediaStoreQuery.addSongToPlaylist(context, "road trip", night.getId()));
        List<Playlist> playlists = MediaStoreQuery.getPlaylists(context);
        assertEquals(1, playlists.size());
        // The playlist keeps its first spelling and counts one song.
        assertEquals("Road Trip|1", playlists.get(0).getName() + "|" + playlists.get(0).getSongCount());
        List<Song> members = MediaStoreQuery.getPlaylistSongs(context, playlists.get(0).getId());
        assertEquals(1, members.size());
        assertEquals(night.getId(), members.get(0).getId());
        assertEquals("Night Song", members.get(0).getTitle());
        // The member row carries the same id, title and path as the song itself.
        assertEquals(night.getPath(), members.get(0).getPath());

        // Videos come newest first; the scan met Camera before Movies.
        List<VideoItem> videos = VideoLibrary.listVideos(context);
        assertEquals(2, videos.size());
        // Video durations are in milliseconds: 12000 and 7000.
        assertEquals("Holiday Clip.mp4|12000", videos.get(0).getName() + "|" + videos.get(0).getDuration());
        assertEquals("Garden Walk.mp4|7000", videos.get(1).getName() + "|" + videos.get(1).getDuration());
        assertEquals(new File(root, "Movies/Holiday Clip.mp4").getAbsolutePath(), videos.get(0).getPath());
        List<Folder> folders = VideoLibrary.listVideoFolders(context);
        assertEquals(2, folders.size());
        // Folders come as Camera, then Movies, each with one video, and the folder path is
        // absolute.
        assertEquals("Camera|1|" + new File(root, "Camera").getAbsolutePath(), folders.get(0).getName()
                + "|" + folders.get(0).getVideoCount() + "|" + folders.get(0).getPath());
        assertEquals("Movies|1", folders.get(1).getName() + "|" + folders.get(1).getVideoCount());

        // No ad loads: the banner of the video screen and that of the music screen stay empty.
        MainActivity video = Screen.launchMain().get();
        assertEquals(0, ((ViewGroup) video.findViewById(R.id.admob_banner)).getChildCount());

        // pref_playing_type 1 makes the next launch show the music screen, whose banner container
        // is fl_banner_ad.
        AppUtils.getPreferences(context).edit().putInt("pref_playing_type", 1).commit();
        MainActivity music = Screen.launchMain().get();
        assertEquals(0, ((ViewGroup) music.findViewById(R.id.fl_banner_ad)).getChildCount());
    }
}
