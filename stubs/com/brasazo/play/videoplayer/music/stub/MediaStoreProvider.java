/*
 * Stand-in for Android's media provider (authority "media", the system app behind
 * android.provider.MediaStore), which the host here (Robolectric) lacks. It answers, over SQLite,
 * the URIs, columns and operations the app uses: audio media, albums, artists, playlists and their
 * members, album art and video media. Registered by the start and by tests with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, "media"), never in the manifest;
 * MediaStoreFiller fills it from a folder of media files.
 */
package com.brasazo.play.videoplayer.music.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
    private static final int AUDIO = 1;
    private static final int AUDIO_ID = 2;
    private static final int ALBUMS = 3;
    private static final int ARTISTS = 4;
    private static final int PLAYLISTS = 5;
    private static final int MEMBERS = 6;
    private static final int ALBUM_ART = 7;
    private static final int ALBUM_ART_ID = 8;
    private static final int VIDEO = 9;
    private static final int VIDEO_ID = 10;

    /**
     * Only these paths are known. Others that Android's provider serves, such as audio/albums/#,
     * audio/artists/#, audio/genres and audio/playlists/#, are rejected here with
     * IllegalArgumentException.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // "*" is the volume ("external" or "internal"); both share one store.
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/media", AUDIO);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/albums", ALBUMS);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/artists", ARTISTS);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/playlists/#/members", MEMBERS);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/albumart", ALBUM_ART);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/albumart/#", ALBUM_ART_ID);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/video/media", VIDEO);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/video/media/#", VIDEO_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // No name: the store lives in memory for as long as the provider.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Only these columns exist. A projection, selection or sort order that names
                // another MediaStore audio column, such as track, year or composer, fails with an
                // SQLite error, while Android's provider has those columns.
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _display_name TEXT, _size INTEGER, mime_type TEXT, title TEXT, album TEXT,"
                        + " artist TEXT, album_id INTEGER, artist_id INTEGER, duration INTEGER,"
                        + " date_added INTEGER, date_modified INTEGER, is_music INTEGER,"
                        + " is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER)");
                db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                        + " _data TEXT, date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " audio_id INTEGER NOT NULL, playlist_id INTEGER NOT NULL, play_order INTEGER)");
                db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _display_name TEXT, title TEXT, duration INTEGER, _size INTEGER,"
                        + " resolution TEXT, mime_type TEXT, date_added INTEGER, date_modified INTEGER)");
                // Albums and artists are derived from the audio rows.
                db.execSQL("CREATE VIEW albums AS SELECT audio.album_id AS _id, audio.album_id AS album_id,"
                        + " album, artist, album_art._data AS album_art, count(*) AS numsongs"
                        + " FROM audio LEFT JOIN album_art ON album_art.album_id = audio.album_id"
                        + " GROUP BY audio.album_id");
                db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist,"
                        + " count(*) AS number_of_tracks, count(DISTINCT album_id) AS number_of_albums"
                        + " FROM audio GROUP BY artist_id");
                // Playlist members carry the columns of their audio rows.
                db.execSQL("CREATE VIEW playlist_members AS SELECT audio_playlists_map._id AS _id,"
                        + " audio_id, playlist_id, play_order, audio._data AS _data, _display_name,"
                        + " _size, mime_type, title, album, artist, album_id, artist_id, duration,"
                        + " date_added, date_modified, is_music, is_ringtone, is_notification, is_alarm"
                        + " FROM audio_playlists_map JOIN audio ON audio._id = audio_playlists_map.audio_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Target target = new Target(uri, selection, selectionArgs, true, AUDIO, AUDIO_ID, ALBUMS,
                ARTISTS, PLAYLISTS, MEMBERS, ALBUM_ART, ALBUM_ART_ID, VIDEO, VIDEO_ID);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(target.table);
        Cursor cursor = builder.query(helper.getReadableDatabase(), projection, target.selection,
                target.args, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        long now = System.currentTimeMillis() / 1000;
        Uri result;
        switch (MATCHER.match(uri)) {
            case AUDIO:
                if (!row.containsKey(MediaStore.Audio.Media.DATE_ADDED)) {
                    row.put(MediaStore.Audio.Media.DATE_ADDED, now);
                }
                // Rows with the same album (artist) name share one album (artist) id.
                if (!row.containsKey(MediaStore.Audio.Media.ALBUM_ID)) {
                    // The album id is keyed by album name alone, so same-named albums by different
                    // artists or in different folders share one id and one albums row, while
                    // Android's provider tells them apart.
                    row.put(MediaStore.Audio.Media.ALBUM_ID,
                            idForName(db, "album_id", "album", row.getAsString(MediaStore.Audio.Media.ALBUM)));
                }
                if (!row.containsKey(MediaStore.Audio.Media.ARTIST_ID)) {
                    row.put(MediaStore.Audio.Media.ARTIST_ID,
                            idForName(db, "artist_id", "artist", row.getAsString(MediaStore.Audio.Media.ARTIST)));
                }
                result = ContentUris.withAppendedId(uri, db.insertOrThrow("audio", null, row));
                break;
            case PLAYLISTS:
                if (!row.containsKey(MediaStore.Audio.Playlists.DATE_ADDED)) {
                    row.put(MediaStore.Audio.Playlists.DATE_ADDED, now);
                }
                result = ContentUris.withAppendedId(uri, db.insertOrThrow("playlists", null, row));
                break;
            case MEMBERS:
                row.put(MediaStore.Audio.Playlists.Members.PLAYLIST_ID, playlistId(uri));
                result = ContentUris.withAppendedId(uri, db.insertOrThrow("audio_playlists_map", null, row));
                break;
            case ALBUM_ART:
                // One picture per album: a new one replaces the old.
                db.insertWithOnConflict("album_art", null, row, SQLiteDatabase.CONFLICT_REPLACE);
                result = ContentUris.withAppendedId(uri, row.getAsLong("album_id"));
                break;
            case VIDEO:
                if (!row.containsKey(MediaStore.Video.Media.DATE_ADDED)) {
                    row.put(MediaStore.Video.Media.DATE_ADDED, now);
                }
                result = ContentUris.withAppendedId(uri, db.insertOrThrow("video", null, row));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target target = new Target(uri, selection, selectionArgs, false, AUDIO, AUDIO_ID, PLAYLISTS,
                VIDEO, VIDEO_ID);
        int count = helper.getWritableDatabase().update(target.table, values, target.selection,
                target.args);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target target = new Target(uri, selection, selectionArgs, false, AUDIO, AUDIO_ID, PLAYLISTS,
                MEMBERS, ALBUM_ART, ALBUM_ART_ID, VIDEO, VIDEO_ID);
        // Deleting an audio row leaves its playlist entries and album art in place; the members
        // view's inner join only hides such entries on read. Android's provider removes playlist
        // entries together with the audio.
        int count = helper.getWritableDatabase().delete(target.table, target.selection,
                target.args);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Opens the file of an audio or video row, or the picture stored for
     * .../audio/albumart/&lt;albumId&gt;.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Album art resolves only when a row was inserted through the albumart URI, and other URIs
        // yield no path and so FileNotFoundException. Android's provider can also take art
        // embedded in the audio files, which nothing here does.
        String path = readColumn(uri, "_data");
        if (TextUtils.isEmpty(path)) {
            throw new FileNotFoundException("No file for " + uri);
        }
        // The mode argument is ignored and the file always opens read-only, whereas Android's
        // provider opens for writing when a write mode is asked and allowed.
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * The MIME type of an audio or video row (RingtoneManager checks it before taking a ringtone).
     */
    @Override
    public String getType(Uri uri) {
        int match = MATCHER.match(uri);
        // Collection URIs give null here, unlike Android's provider, which returns a directory
        // type such as vnd.android.cursor.dir/audio for them.
        return match == AUDIO_ID || match == VIDEO_ID ? readColumn(uri, "mime_type") : null;
    }

    /**
     * A column of the row an audio, video or album art item URI names; null when there is none.
     */
    private String readColumn(Uri uri, String column) {
        String table;
        String key;
        switch (MATCHER.match(uri)) {
            case AUDIO_ID:
                table = "audio";
                key = "_id=?";
                break;
            case VIDEO_ID:
                table = "video";
                key = "_id=?";
                break;
            case ALBUM_ART_ID:
                table = "album_art";
                key = "album_id=?";
                break;
            default:
                return null;
        }
        try (Cursor cursor = helper.getReadableDatabase().query(table, new String[]{column}, key,
                new String[]{uri.getLastPathSegment()}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * The id of the album or artist with this name, or a new id when no audio row has the name.
     */
    private static long idForName(SQLiteDatabase db, String idColumn, String nameColumn, String name) {
        String known = "SELECT " + idColumn + " FROM audio WHERE " + nameColumn
                + (name == null ? " IS NULL" : "=?") + " LIMIT 1";
        try (Cursor cursor = db.rawQuery(known, name == null ? null : new String[]{name})) {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        try (Cursor cursor = db.rawQuery("SELECT ifnull(max(" + idColumn + "), 0) + 1 FROM audio", null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    /**
     * The table a URI names, with the clause and argument its id adds to the caller's selection.
     * Reads of playlist members go through the view that carries the audio columns; writes go to
     * the table under it.
     */
    private static final class Target {
        final String table;
        String selection;
        String[] args;

        Target(Uri uri, String selection, String[] selectionArgs, boolean read, int... allowed) {
            int match = MATCHER.match(uri);
            boolean known = false;
            for (int code : allowed) {
                known |= code == match;
            }
            if (!known) {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            this.selection = selection;
            this.args = selectionArgs;
            switch (match) {
                case AUDIO_ID:
                case VIDEO_ID:
                    where("_id=?", uri.getLastPathSegment());
                    break;
                case MEMBERS:
                    where("playlist_id=?", playlistId(uri));
                    break;
                case ALBUM_ART_ID:
                    where("album_id=?", uri.getLastPathSegment());
                    break;
            }
            switch (match) {
                case AUDIO:
                case AUDIO_ID:
                    table = "audio";
                    break;
                case ALBUMS:
                    table = "albums";
                    break;
                case ARTISTS:
                    table = "artists";
                    break;
                case PLAYLISTS:
                    table = "playlists";
                    break;
                case MEMBERS:
                    table = read ? "playlist_members" : "audio_playlists_map";
                    break;
                case ALBUM_ART:
                case ALBUM_ART_ID:
                    table = "album_art";
                    break;
                default:
                    table = "video";
                    break;
            }
        }

        private void where(String clause, String arg) {
            selection = withClause(clause, selection);
            args = withArg(arg, args);
        }
    }

    /**
     * The playlist id of .../audio/playlists/&lt;id&gt;/members.
     */
    private static String playlistId(Uri uri) {
        return uri.getPathSegments().get(3);
    }

    /**
     * The clause the URI implies, and with it the caller's selection when there is one.
     */
    private static String withClause(String clause, String selection) {
        return TextUtils.isEmpty(selection) ? clause : clause + " AND (" + selection + ")";
    }

    /**
     * The URI's argument in front of the caller's selection arguments.
     */
    private static String[] withArg(String arg, String[] selectionArgs) {
        if (selectionArgs == null) {
            return new String[]{arg};
        }
        String[] args = new String[selectionArgs.length + 1];
        args[0] = arg;
        System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        return args;
    }
}
