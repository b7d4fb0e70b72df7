/*
 * Reads songs, albums, artists and playlists from the Android MediaStore on external storage,
 * turns cursor rows into Song, Album, Artist and Playlist objects, edits playlists, and changes
 * the static PlaybackQueue state. Favorites and history keep comma-separated song ids in
 * preferences, and those ids become an "_id IN (...)" selection passed to querySongs. querySongs
 * and getSongsByFolder reload the static Song.sortBy and Song.sortOrder from preferences before
 * sorting. restorePlaybackState reads the saved list id and mode, picks one of these loaders, and
 * writes the result into PlaybackQueue's songs, index and current id. The queue methods at the end
 * change PlaybackQueue.songs and playOrder in place and then cast the Activity to MainActivity, so
 * they need a MainActivity.
 */
package com.brasazo.play.videoplayer.music.media;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.activity.MainActivity;
import com.brasazo.play.videoplayer.music.model.Album;
import com.brasazo.play.videoplayer.music.model.Artist;
import com.brasazo.play.videoplayer.music.model.Playlist;
import com.brasazo.play.videoplayer.music.model.Song;
import com.brasazo.play.videoplayer.music.controls.PlaybackControls;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides methods for interacting with android media store
 */
public class MediaStoreQuery {
    /**
     * Filled as a side effect of getAlbums: each album's artist name maps to that album's id. When
     * an artist has several albums, the entry keeps the id of the last one read, in ascending
     * album-name order. The map is never cleared here, so entries from earlier calls remain.
     * Albums with an empty artist all share the "Unknown" key.
     */
    public static HashMap<String, Long> albumIdByArtist = new HashMap<>();

    /**
     * Get a song in Media Store with song id
     *
     * @param context current context
     * @param songId  the songId of requested song
     * @return {@link Song} object has the given song id, null if can't find
     */
    public static Song getSongById(Context context, long songId) {
        // An id of 0 is treated as "no song" and returns null without querying.
        if (context == null || songId == 0) return null;
        String[] projection = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATE_ADDED,
        };
        ContentResolver resolver = context.getContentResolver();

        // The id is a long, so concatenating it gives a plain numeric match such as "_id=42".
        String selection = MediaStore.Audio.Media._ID + "=" + songId;
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null,
                null);
        Song song = null;
        // Only the first row is read, since a match on _ID yields a single row.
        if (cursor != null && cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
            String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
            String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));
            String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
            long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID));
            long artistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST_ID));
            long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));
            long dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATE_ADDED));

            //exclude song without path
            if (!TextUtils.isEmpty(path)) {
                // Missing title and artist get placeholder text. The album is left as returned and
                // may be null. A row with no file path leaves song null.
                if (TextUtils.isEmpty(title)) title = "Song Unknown";
                if (TextUtils.isEmpty(artist)) artist = "Unknown";
                song = new Song(id, title, album, artist, path, albumId, artistId, duration, dateAdded);
            }
        }
        // The cursor is closed whether or not a row was found.
        if (cursor != null) cursor.close();
        return song;
    }

    /**
     * Restore state of playback queue
     *
     * @param context current context
     * @return true if restore success, false if failed
     */
    public static boolean restorePlaybackState(Context context) {
        if (context == null) return false;
        // The saved queue is described by "song_list_id", "song_type", "song_id", "song_pos" and,
        // for folders, "path_folder".
        SharedPreferences preferences = AppUtils.getPreferences(context);
        //song list id
        long currentListId = preferences.getLong("song_list_id", 0);
        //type of song list
        int playMode = preferences.getInt("song_type", 0);

        LogUtils.log(currentListId + " - " + playMode);

        // A list id or mode of 0 means nothing was saved. Even the all-songs branch needs a
        // non-zero list id, and any mode other than 1 to 5 and 8 falls to that branch.
        if (currentListId == 0 || playMode == 0) {
            return false;
        }

        // The list id and mode are stored before the songs load, so they stay changed even when
        // the load below fails and false is returned.
        PlaybackQueue.currentListId = currentListId;
        PlaybackQueue.playMode = playMode;

        long songId = preferences.getLong("song_id", 0);
        // songPos defaults to -1, so a missing position can never match a found index.
        int songPos = preferences.getInt("song_pos", -1);
        List<Song> songs;

        // For modes 3, 4 and 5 the saved list id is itself the playlist, artist or album id. For
        // mode 8 it only has to be non-zero, and the folder comes from "path_folder".
        switch (playMode) {
            case 1: //favorites
                songs = MediaStoreQuery.getFavoriteSongs(context);
                break;
            case 2: //history
                songs = MediaStoreQuery.getHistorySongs(context);
                break;
            case 3: //playlist
                songs = MediaStoreQuery.getPlaylistSongs(context, currentListId);
                break;
            case 4: //artist
                songs = querySongs(context, MediaStore.Audio.AudioColumns.ARTIST_ID + " = " + currentListId);
                break;
            case 5: //album
                songs = querySongs(context, MediaStore.Audio.AudioColumns.ALBUM_ID + " = " + currentListId);
                break;
            case 8: //folder
                String folder = preferences.getString("path_folder", null);
                songs = MediaStoreQuery.getSongsByFolder(context, folder);
                break;
            default: //all songs
                songs = querySongs(context, null);
                break;
        }
        // Favorites and history return null when their stored string is empty. Both null and an
        // empty list fail the restore before the queue is touched.
        if (songs == null || songs.isEmpty()) return false;
        //mark playback as loading
        PlaybackQueue.isLoading = true;
        // The queue list is cleared and refilled in place. isLoading is set just before this and
        // is not reset in this method.
        PlaybackQueue.songs.clear();
        PlaybackQueue.songs.addAll(songs);

        // A linear search finds where the saved song now sits in the reloaded list.
        int currentPosition = -1;
        for (int i = 0; i < songs.size(); ++i) {
            if (songId == songs.get(i).getId()) {
                currentPosition = i;
                break;
            }
        }
        // If the saved song is gone from the list, the queue starts at its first song and the
        // restore still counts as a success.
        if (currentPosition == -1) {
            PlaybackQueue.currentIndex = 0;
            PlaybackQueue.currentSongId = songs.get(0).getId();
            return true;
        }
        PlaybackQueue.currentSongId = songId;
        // The saved position is kept only when it equals the index where the song was found. For
        // example, a song found at 4 with songPos 4 gives index 4. If songPos is 2, the index and
        // the current song id both fall back to the first entry, overriding the id set just above.
        if (songPos >= 0 && songPos < songs.size() && songPos == currentPosition)
            PlaybackQueue.currentIndex = songPos;
        else {
            PlaybackQueue.currentIndex = 0;
            PlaybackQueue.currentSongId = songs.get(0).getId();
        }
        return true;
    }

    /**
     * Get history song list which has not been deleted from Media Store
     *
     * @param context current context
     * @return History Songs in a list {@link List<Song>}
     */
    public static List<Song> getHistorySongs(Context context) {
        // A null context gives an empty list, but an empty history string gives null.
        List<Song> historySongs = new ArrayList<>();
        if (context == null) return historySongs;
        SharedPreferences preferences = AppUtils.getPreferences(context);
        // Ids are stored comma-terminated, e.g. "12,7,30,", in the order that defines the history.
        String songIds = preferences.getString("pref_list_history", "");
        if ("".equals(songIds)) {
            return null;
        }
        int maxNumOfSongHistory = preferences.getInt("pref_num_of_song_history", 50);
        // Dropping the last character removes the trailing comma, so "12,7,30," becomes "12,7,30"
        // and fits inside IN (...).
        songIds = songIds.substring(0, songIds.length() - 1);
        String selection = MediaStore.Audio.Media._ID + " IN (" + songIds + ")";
        // querySongs returns songs in the user's sort order and leaves out ids no longer in the
        // store. History order is rebuilt from ids below.
        List<Song> queriedSongs = querySongs(context, selection);
        String[] ids = songIds.split(",");

        // With more ids than the limit (default 50), only the first maxNumOfSongHistory are kept
        // and written back in the same comma-terminated form. For example, 60 ids with a limit of
        // 50 keep the first 50. The query above already fetched all 60, but the loop below only
        // looks up the kept ids.
        if (ids.length > maxNumOfSongHistory) {
            songIds = "";
            for (int i = 0; i < maxNumOfSongHistory; ++i) {
                songIds += ids[i] + ",";
            }
            //trim history list to the maximum size
            ids = songIds.split(",");
            preferences.edit().putString("pref_list_history", songIds).apply();
        }
        //restore order of history list
        for (String id : ids) {
            // For each id in stored order, the matching queried song is moved to the result and
            // removed from queriedSongs. Ids whose songs were deleted add nothing, and a repeated
            // id adds its song only once because the second search no longer finds it.
            for (int i = 0; i < queriedSongs.size(); ++i) {
                if (queriedSongs.get(i).getId() == Long.parseLong(id)) {
                    historySongs.add(queriedSongs.get(i));
                    queriedSongs.remove(i);
                    break;
                }
            }
        }
        return historySongs;
    }

    /**
     * Get favorite song list which has not been deleted from Media Store
     *
     * @param context current context
     * @return Favorite Songs in a list
     */
    public static List<Song> getFavoriteSongs(Context context) {
        // A null context gives an empty list, but an empty favorites string gives null.
        if (context == null) return new ArrayList<>();
        SharedPreferences preferences = AppUtils.getPreferences(context);
        String songIds = preferences.getString("pref_list_favorites", "");
        if ("".equals(songIds)) {
            return null;
        }
        // The trailing comma is stripped as in getHistorySongs. The result follows querySongs'
        // sort, not the stored order.
        songIds = songIds.substring(0, songIds.length() - 1);
        String selection = MediaStore.Audio.Media._ID + " IN (" + songIds + ")";
        return MediaStoreQuery.querySongs(context, selection);
    }

    /**
     * Get all songs has selection
     *
     * @param context   current context
     * @param selection the selection of query, null if select all
     * @return list of {@link Song} has required selection
     */
    public static List<Song> querySongs(Context context, String selection) {
        // A null selection selects every audio row and also turns on the folder counting below.
        List<Song> songs = new ArrayList<>();
        if (context == null) return songs;

        String[] projection = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.DATA,
                MediaStore.Audio.AudioColumns.ALBUM_ID,
                MediaStore.Audio.AudioColumns.ARTIST_ID,
                MediaStore.Audio.AudioColumns.DURATION,
                MediaStore.Audio.AudioColumns.DATE_ADDED
        };

        ContentResolver resolver = context.getContentResolver();

        // Rows arrive newest first by DATE_ADDED. The final order is set by Collections.sort at
        // the end.
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null,
                MediaStore.Audio.AudioColumns.DATE_ADDED + " DESC");

        //if get all music on device
        Map<String, Integer> folderNames = new HashMap<>();
        // The state preferences serve as a map from folder path to the number of songs in it.
        SharedPreferences statePreferences = AppUtils.getStatePreferences(context);
        // On a full scan, every folder already stored is seeded with 0. Folders that no longer
        // hold songs stay at 0 and are dropped when the map is rewritten.
        if (selection == null) {
            Map<String, ?> allFolderNames = statePreferences.getAll();
            for (Map.Entry<String, ?> entry : allFolderNames.entrySet()) {
                folderNames.put(entry.getKey(), 0);
            }
        }

        if (cursor != null && cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
                String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));
                String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
                long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID));
                long artistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST_ID));
                long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));
                long dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATE_ADDED));

                if (!TextUtils.isEmpty(path)) {
                    if (TextUtils.isEmpty(title)) title = "Song Unknown";
                    if (TextUtils.isEmpty(artist)) artist = "Unknown";
                    songs.add(new Song(id, title, album, artist, path, albumId, artistId, duration, dateAdded));
                    if (selection == null) {
                        // The folder is the path up to the last slash:
                        // "/storage/emulated/0/Music/a.mp3" gives "/storage/emulated/0/Music".
                        String folderPath = path.substring(0, path.lastIndexOf("/"));
                        // Each song adds one to its folder's count, starting at 1 for a folder not
                        // seen before.
                        if (folderNames.containsKey(folderPath)) {
                            int count = folderNames.get(folderPath);
                            folderNames.put(folderPath, ++count);
                        } else {
                            folderNames.put(folderPath, 1);
                        }
                    }
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        // The editor is cleared and then only counts above 0 are written. After a full scan, the
        // state preferences hold exactly the folders with songs. For example, an old folder A
        // seeded at 0 and a folder B found twice leave only B=2.
        if (selection == null) {
            SharedPreferences.Editor editor = statePreferences.edit();
            editor.clear();
            for (Map.Entry<String, Integer> entry : folderNames.entrySet()) {
                if (entry.getValue() > 0)
                    editor.putInt(entry.getKey(), entry.getValue());
            }
            editor.apply();
        }

        //get preference sort by type
        SharedPreferences preferences = AppUtils.getPreferences(context);
        // The sort fields are static and set right before Collections.sort, which uses Song's
        // natural ordering. Every later sort of Song objects shares these values until they are
        // set again.
        Song.sortBy = preferences.getInt("pref_sort_by", 0);
        Song.sortOrder = preferences.getInt("pref_sort_order", 0);
        Collections.sort(songs);
        return songs;
    }

    /**
     * Get songs in a folder, scan deep
     *
     * @param context current context
     * @param folder  the folder want to get files
     * @return list of song in this folder
     */
    public static List<Song> getSongsByFolder(Context context, String folder) {
        List<Song> songs = new ArrayList<>();
        // A null or empty folder returns an empty list without querying.
        if (context == null || TextUtils.isEmpty(folder)) return songs;

        String[] projection = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.DATA,
                MediaStore.Audio.AudioColumns.ALBUM_ID,
                MediaStore.Audio.AudioColumns.ARTIST_ID,
                MediaStore.Audio.AudioColumns.DURATION,
                MediaStore.Audio.AudioColumns.DATE_ADDED
        };

        ContentResolver resolver = context.getContentResolver();
        // The folder is wrapped in % on both sides, so any path containing it matches. That
        // includes files in subfolders, and also paths where the text appears inside a longer
        // name: "Music" matches ".../MyMusicBackup/x.mp3". The value is bound as an argument, so
        // quotes in the name don't change the statement. % or _ in the name still act as LIKE
        // wildcards.
        String selection = MediaStore.Audio.AudioColumns.DATA + " LIKE ?";
        String[] selectionArgs = new String[]{"%" + folder + "%"};
        // Rows come oldest first by DATE_ADDED, but are re-sorted with the user's sort preferences
        // below.
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                selection, selectionArgs, MediaStore.Audio.AudioColumns.DATE_ADDED);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
                String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));
                String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
                long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID));
                long artistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST_ID));
                long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));
                long dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATE_ADDED));

                // Unlike querySongs, no folder counts are recorded here.
                if (!TextUtils.isEmpty(path)) {
                    if (TextUtils.isEmpty(title)) title = "Song Unknown";
                    if (TextUtils.isEmpty(artist)) artist = "Unknown";
                    songs.add(new Song(id, title, album, artist, path, albumId, artistId, duration, dateAdded));
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        //get preference sort by type
        SharedPreferences preferences = AppUtils.getPreferences(context);
        Song.sortBy = preferences.getInt("pref_sort_by", 0);
        Song.sortOrder = preferences.getInt("pref_sort_order", 0);
        Collections.sort(songs);
        return songs;
    }

    /**
     * Delete a playlist
     *
     * @param context    current context
     * @param playlistId the id of playlist
     * @return >0 if deletion successfully
     */
    public static int deletePlaylist(Context context, long playlistId) {
        if (context == null) return 0;
        ContentResolver resolver = context.getContentResolver();
        String where = MediaStore.Audio.Playlists._ID + "=?";
        String[] whereVal = {String.valueOf(playlistId)};
        // Returns the number of deleted rows: 1 when the id exists, 0 otherwise or with a null
        // context.
        return resolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, where, whereVal);
    }

    /**
     * Rename a playlist
     *
     * @param context     current context
     * @param playlistId  the id of playlist
     * @param newPlaylist the new name of playlist
     * @return >0 if rename successfully
     */
    public static int renamePlaylist(Context context, long playlistId, String newPlaylist) {
        if (context == null) return 0;
        ContentResolver resolver = context.getContentResolver();
        ContentValues value = new ContentValues();
        value.put(MediaStore.Audio.Playlists.NAME, newPlaylist);
        String where = MediaStore.Audio.Playlists._ID + "=?";
        String[] whereVal = {String.valueOf(playlistId)};
        // Returns the number of updated rows. The new name is written as given, with no check for
        // an existing playlist of that name.
        return resolver.update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, value, where, whereVal);
    }

    /**
     * Query all playlists on device
     *
     * @param context current context
     * @return list of {@link Playlist}
     */
    public static List<Playlist> getPlaylists(Context context) {
        List<Playlist> playlists = new ArrayList<>();
        if (context == null) return playlists;
        String[] projection = new String[]{
                MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME,
                MediaStore.Audio.Playlists.DATE_ADDED,
        };
        ContentResolver resolver = context.getContentResolver();
        // Playlists are listed newest first by DATE_ADDED.
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Audio.Playlists.DATE_ADDED + " DESC");
        long id;
        String name;
        int size;
        long dateAdded;
        if (cursor != null && cursor.moveToFirst()) {
            // Column indexes are looked up once, before the loop, since every row has the same
            // columns.
            int indexId = cursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
            int indexName = cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);
            int indexDateAdd = cursor.getColumnIndex(MediaStore.Audio.Playlists.DATE_ADDED);
            do {
                id = cursor.getLong(indexId);
                name = cursor.getString(indexName);
                if (TextUtils.isEmpty(name)) name = "Unknown";
                dateAdded = cursor.getLong(indexDateAdd);
                String[] countProjection = {"count(*)"};
                // One count(*) query per playlist reads its member count from the members URI. A
                // null or empty count cursor gives a size of 0.
                Cursor cursorCount = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", id), countProjection, null, null, null);
                if (cursorCount != null && cursorCount.moveToFirst()) {
                    size = cursorCount.getInt(0);
                    cursorCount.close();
                } else {
                    size = 0;
                }
                playlists.add(new Playlist(id, name, size, dateAdded));
            } while (cursor.moveToNext());
            cursor.close();
        }
        return playlists;
    }

    /**
     * Get all songs in a playlist
     *
     * @param context    current context
     * @param playListId the id of playlist
     * @return list of {@link Song}
     */
    public static List<Song> getPlaylistSongs(Context context, long playListId) {
        // Ids of 0 or below return an empty list without querying.
        if (context == null || playListId <= 0) return new ArrayList<>();

        List<Song> songs = new ArrayList<>();
        String[] projection = new String[]{
                MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.Audio.Playlists.Members.TITLE,
                MediaStore.Audio.Playlists.Members.ALBUM,
                MediaStore.Audio.Playlists.Members.ARTIST,
                MediaStore.Audio.Playlists.Members.DATA,
                MediaStore.Audio.Playlists.Members.ALBUM_ID,
                MediaStore.Audio.Playlists.Members.ARTIST_ID,
                MediaStore.Audio.Playlists.Members.DURATION,
                MediaStore.Audio.Playlists.Members.DATE_ADDED,
        };
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playListId);
        // Members come newest first by DATE_ADDED, not by play order, and are not re-sorted with
        // the user's sort preferences.
        Cursor cursor = resolver.query(uri, projection, null, null, MediaStore.Audio.Playlists.Members.DATE_ADDED + " DESC");
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // AUDIO_ID is the song's id in the audio table, so these Song ids match those from
                // querySongs and getSongById.
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));
                String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.TITLE));
                String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ALBUM));
                String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ARTIST));
                String data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DATA));
                long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ALBUM_ID));
                long artistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ARTIST_ID));
                long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DURATION));
                long dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DATE_ADDED));
                if (!TextUtils.isEmpty(data)) {
                    if (TextUtils.isEmpty(title)) title = "Song Unknown";
                    if (TextUtils.isEmpty(artist)) artist = "Unknown";
                    songs.add(new Song(id, title, album, artist, data, albumId, artistId, duration, dateAdded));
                }
            } while (cursor.moveToNext());
            cursor.close();
        }
        return songs;
    }

    /**
     * Query all albums on device
     *
     * @param context current context
     * @return list of {@link Album}
     */
    public static List<Album> getAlbums(Context context) {
        List<Album> albums = new ArrayList<>();
        if (context == null) return albums;
        String[] projection = new String[]{
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums.ALBUM_ART,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS,
        };
        ContentResolver resolver = context.getContentResolver();
        // Albums come in ascending name order. This order also decides which album id
        // albumIdByArtist keeps for each artist.
        Cursor cursor = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Audio.Albums.ALBUM + " ASC");
        if (cursor != null && cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Albums._ID));
                String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
                if (TextUtils.isEmpty(album)) album = "Unknown";
                String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
                if (TextUtils.isEmpty(artist)) artist = "Unknown";
                String albumsArt = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                int numberOfSongs = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS));
                albums.add(new Album(id, album, artist, albumsArt, numberOfSongs, 0));
                // Each artist's entry is overwritten by every later album with the same artist
                // name.
                albumIdByArtist.put(artist, id);
            } while (cursor.moveToNext());
            cursor.close();
        }
        return albums;
    }

    /**
     * Query all artists on device
     *
     * @param context current context
     * @return list of {@link Artist}
     */
    public static List<Artist> getArtists(Context context) {
        List<Artist> artists = new ArrayList<>();
        if (context == null) return artists;
        String[] projection = new String[]{
                MediaStore.Audio.Artists._ID,
                MediaStore.Audio.Artists.ARTIST,
                MediaStore.Audio.Artists.NUMBER_OF_TRACKS,
        };
        ContentResolver resolver = context.getContentResolver();
        // Artists come in ascending name order. Empty names are shown as "Unknown".
        Cursor cursor = resolver.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Audio.Artists.ARTIST + " ASC");

        if (cursor != null && cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Artists._ID));
                String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
                if (TextUtils.isEmpty(artist)) artist = "Unknown";
                int numberOfSongs = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS));
                artists.add(new Artist(id, artist, numberOfSongs, 0));
            } while (cursor.moveToNext());
            cursor.close();
        }
        return artists;
    }

    /**
     * Query album art from Media Stored
     *
     * @param context current context
     * @param albumId the album id of album
     * @return album art in a bitmap if success, null if error
     */
    public static Bitmap getAlbumArt(Context context, long albumId) {
        if (context == null) {
            return null;
        }
        // Default options decode the image at full size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This is the same URI that getAlbumArtUri builds.
        Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
        try (ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r")) {
            // A null descriptor also yields null; the descriptor is closed once decoded.
            return parcelFileDescriptor != null ? BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, options) : null;
        } catch (Error | Exception e) {
            // Any Exception, such as FileNotFoundException when an album has no art, or any Error,
            // such as OutOfMemoryError while decoding, gives null.
            return null;
        }
    }

    /**
     * Get album art Uri with album id
     *
     * @param albumId the album id of album
     * @return album art uri of the given album
     */
    public static Uri getAlbumArtUri(long albumId) {
        // The URI is built without checking that any art exists for the id, and needs no context.
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }

    /**
     * Adds a song to the playlist with the given name, matching names without regard to case and
     * creating the playlist when none matches. A toast reports each outcome, and true is returned
     * only after a member row is inserted. Adding a song that is already in the playlist shows a
     * toast and returns false.
     */
    public static boolean addSongToPlaylist(Context context, String playlist, long songId) {
        long playlistId = 0;
        // A song id of 0 is rejected with a long toast before any query.
        if (songId == 0) {
            ToastUtils.showToast(context, R.string.song_not_exist, Toast.LENGTH_LONG);
            return false;
        }
        ContentResolver resolver = context.getContentResolver();
        String[] projection = new String[]{
                MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME
        };
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, projection, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Names are compared ignoring case, so "Rock" finds "rock". The first match wins.
                if ((cursor.getString((cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME)))).equalsIgnoreCase(playlist)) {
                    playlistId = cursor.getLong((cursor.getColumnIndex(MediaStore.Audio.Playlists._ID)));
                    break;
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        Uri uri;
        // playlistId still 0 means no name matched. A new playlist is inserted with DATE_MODIFIED
        // in milliseconds, and its id is then found by searching names again through
        // getPlaylistIdByName.
        if (playlistId == 0) {
            ContentValues value = new ContentValues();
            value.put(MediaStore.Audio.Playlists.NAME, playlist);
            value.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis());
            resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, value);
            long id = getPlaylistIdByName(context, playlist);
            uri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
        } else {
            uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        }
        if (uri != null) {
            String where = MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?";
            String[] whereVal = {String.valueOf(songId)};
            // Any member row with the same AUDIO_ID means the song is already in the playlist.
            cursor = resolver.query(uri, null, where, whereVal, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                ToastUtils.showToast(context, R.string.song_available_in_playlist, Toast.LENGTH_SHORT);
                cursor.close();
                return false;
            } else {
                if (cursor != null) cursor.close();
                // The member count is read so the new row can be placed after the existing ones.
                cursor = resolver.query(uri, new String[]{"count(*)"}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int count = cursor.getInt(0);
                    cursor.close();
                    ContentValues values = new ContentValues();
                    // The play order is the current member count, so the song goes after the ones
                    // already there. For example, 3 members give 3.
                    values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, count);
                    values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
                    resolver.insert(uri, values);
                    ToastUtils.showToast(context, context.getString(R.string.add_to_playlist_success) + " " + playlist + " " + context.getString(R.string.success), Toast.LENGTH_SHORT);
                    return true;
                }
            }
        }
        // Reached when the member-count cursor is null or has no row.
        ToastUtils.showToast(context, R.string.add_to_playlist_failed, Toast.LENGTH_SHORT);
        return false;
    }

    /**
     * Returns the id of the first playlist whose name matches ignoring case, or 0 when none
     * matches or the context is null.
     */
    private static long getPlaylistIdByName(Context context, String name) {
        if (context == null) return 0;
        long playlistId = 0;
        ContentResolver resolver = context.getContentResolver();
        String[] projection = new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, projection, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                if ((cursor.getString((cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME)))).equalsIgnoreCase(name)) {
                    playlistId = cursor.getLong((cursor.getColumnIndex(MediaStore.Audio.Playlists._ID)));
                    break;
                }
            } while (cursor.moveToNext());
            cursor.close();
        }
        return playlistId;
    }

    /**
     * Clear all items in a playlist
     *
     * @param context    current context
     * @param playlistId the playlist id
     */
    public static void clearPlaylist(Context context, long playlistId) {
        // An id of 0 is ignored.
        if (context == null || playlistId == 0) return;

        ContentResolver resolver = context.getContentResolver();
        // Only member rows of this playlist are deleted. The playlist itself stays, and
        // getPlaylists then reports its size as 0.
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        //remove all members of the playlist
        resolver.delete(uri, null, null);
    }

    /**
     * Add songs to current playback queue
     *
     * @param activity current activity
     * @param songs    list of songs
     */
    public static void addToQueue(Activity activity, List<Song> songs) {
        boolean addToQueueSuccess = false;
        // Each song is checked by id against the queue as it grows, so a song listed twice in the
        // input is added only once.
        for (Song song : songs) {
            boolean isAvailable = false;
            for (Song s : PlaybackQueue.songs) {
                if (s.getId() == song.getId()) {
                    isAvailable = true;
                    break;
                }
            }
            if (!isAvailable) {
                addToQueueSuccess = true;
                PlaybackQueue.songs.add(song);
                // The new song's index is appended to playOrder, so added songs play after every
                // existing order entry. For example, a queue of 5 puts the song at index 5 and
                // appends 5.
                PlaybackQueue.playOrder.add(PlaybackQueue.songs.size() - 1);
            }
        }
        // The panel is refreshed only when at least one song was added. Otherwise a "songs already
        // in queue" toast is shown.
        if (addToQueueSuccess) {
            ((MainActivity) activity).updatePanel();
            ToastUtils.showToast(activity, R.string.msg_add_to_queue, Toast.LENGTH_SHORT);
        } else {
            ToastUtils.showToast(activity, R.string.msg_songs_in_queue, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Play song list right after the current song
     *
     * @param activity current activity
     * @param songs    list of songs
     */
    public static void playNext(Activity activity, List<Song> songs) {
        for (Song song : songs) {
            // The entry matching PlaybackQueue.currentSongId is skipped, so the song now playing
            // is never moved.
            if (song.getId() == PlaybackQueue.currentSongId) continue;
            // Any copy of the song already in the queue is removed. When the copy sits before the
            // current song, currentIndex drops by one so it still points at the same song: current
            // 4 with a copy at 1 becomes current 3.
            for (int i = 0; i < PlaybackQueue.songs.size(); ++i) {
                if (PlaybackQueue.songs.get(i).getId() == song.getId()) {
                    if (i < PlaybackQueue.currentIndex) PlaybackQueue.currentIndex--;
                    PlaybackQueue.removeFromPlayOrder(i);
                    PlaybackQueue.songs.remove(i);
                }
            }
            // The song is inserted directly after the current song.
            PlaybackQueue.songs.add(PlaybackQueue.currentIndex + 1, song);
            // Play-order entries pointing past the current index move up by one, because those
            // songs shifted right: with current 3, entries 4 and 6 become 5 and 7.
            for (int i = 0; i < PlaybackQueue.playOrder.size(); ++i) {
                int cur = PlaybackQueue.playOrder.get(i);
                if (cur > PlaybackQueue.currentIndex) PlaybackQueue.playOrder.set(i, cur + 1);
            }
            // The new song's index goes to the front of playOrder. Since every song is inserted at
            // currentIndex + 1 in turn, later songs end up first. For [A, B] with current 3, A
            // goes to 4 and moves to 5 when B takes 4, so the order begins 4 (B), 5 (A).
            PlaybackQueue.playOrder.add(0, PlaybackQueue.currentIndex + 1);
        }
        ((MainActivity) activity).updatePanel();
        // The toast and panel refresh happen even when the song list is empty.
        ToastUtils.showToast(activity, R.string.msg_play_next, Toast.LENGTH_SHORT);
    }

    public static void playShuffled(Activity activity, List<Song> songs, long listId, int playType) {
        // Mode and shuffle are set and "pref_shuffle" is saved before the queue is replaced with
        // the given songs.
        PlaybackQueue.playMode = playType;
        PlaybackQueue.isShuffle = true;
        SharedPreferences preferences = AppUtils.getPreferences(activity);
        preferences.edit().putBoolean("pref_shuffle", true).apply();
        PlaybackQueue.songs.clear();
        PlaybackQueue.songs.addAll(songs);
        // playOrder is kept only when the requested listId equals the saved list id in
        // PlaybackQueue.currentListId. In every other case it is rebuilt.
        if (PlaybackQueue.currentListId != listId) {
            PlaybackQueue.playOrder.clear();
        }
        // The shuffled start is handed to PlaybackControls.playShuffle with the list id, and the
        // panel is then expanded.
        PlaybackControls.playShuffle(activity, listId);
        ((MainActivity) activity).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * Does the same as playShuffled, but also records the folder and starts playback through
     * PlaybackControls.playShuffleFolder.
     */
    public static void playShuffledWithTag(Activity activity, List<Song> songs, long listId, int playType, String folder) {
        // The folder is stored as the current path before the folder shuffle starts.
        PlaybackQueue.currentPath = folder;
        PlaybackQueue.playMode = playType;
        PlaybackQueue.isShuffle = true;
        SharedPreferences sharedPreferences = AppUtils.getPreferences(activity);
        sharedPreferences.edit().putBoolean("pref_shuffle", true).apply();
        PlaybackQueue.songs.clear();
        PlaybackQueue.songs.addAll(songs);
        // As in playShuffled, playOrder is kept only when listId matches the saved
        // PlaybackQueue.currentListId.
        if (PlaybackQueue.currentListId != listId) {
            PlaybackQueue.playOrder.clear();
        }
        PlaybackControls.playShuffleFolder(activity, listId, folder);
        ((MainActivity) activity).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }
}
