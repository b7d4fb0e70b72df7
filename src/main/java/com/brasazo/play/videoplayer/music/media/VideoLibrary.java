/*
 * Reads the device's video entries from MediaStore's external video table, turns them into
 * VideoItem and Folder lists, and renames or deletes entries there. queryVideos does the shared
 * query: listVideos, listVideosInFolder and listHistoryVideos differ only in the selection they
 * pass it, and rows come newest _ID first. Rows with an empty path or a path ending in .mpg or
 * .mpeg are left out of both the video and the folder lists. listHistoryVideos reads a
 * comma-separated id list from shared preferences, queries those ids and puts the results back in
 * stored order. A MediaStore duration under one second is replaced by one read from the file
 * itself.
 */
package com.brasazo.play.videoplayer.music.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.brasazo.play.videoplayer.music.model.Folder;
import com.brasazo.play.videoplayer.music.model.VideoItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoLibrary {
    public static List<VideoItem> listVideos(final Context context) {
        return queryVideos(context, null, null);
    }

    /**
     * Runs one query with the caller's selection and arguments; a null context gives an empty
     * list. An exception while reading rows is printed and the rows read so far are returned, and
     * the cursor is closed in every case.
     */
    public static List<VideoItem> queryVideos(final Context context,
                                              final String selection,
                                              final String[] selectionArgs) {

        List<VideoItem> videos = new ArrayList<>();

        if (context == null) {
            return videos;
        }

        // Each column read below is looked up by name, so it must stay in this projection.
        final String[] PROJECTION = {
                MediaStore.Video.VideoColumns._ID,
                MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns.DISPLAY_NAME,
                MediaStore.Video.VideoColumns.DURATION,
                MediaStore.Video.VideoColumns.SIZE,
                MediaStore.Video.VideoColumns.RESOLUTION,
                MediaStore.Video.VideoColumns.DATE_ADDED

        };
        String sortOrder = MediaStore.Video.Media._ID + " DESC";
        ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                PROJECTION,
                selection,
                selectionArgs,
                sortOrder);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                        String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                        String data = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                        long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
                        long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));
                        String resolution = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.RESOLUTION));
                        long dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));

                        // Inside a do-while, continue jumps to the moveToNext() check, so a
                        // skipped row still advances the cursor.
                        if (!TextUtils.isEmpty(data) && !data.endsWith(".mpg") && !data.endsWith(".mpeg")) {
                            // Process the row normally
                        } else {
                            continue; // Skip empty paths and .mpg/.mpeg files
                        }

                        if (TextUtils.isEmpty(displayName)) {
                            displayName = "Unknown";
                        }
                        // Values under 1000 ms, including 0, are read again from the file; if that
                        // also fails the item keeps -1.
                        if (duration < 1000L) {
                            // Fall back to reading the duration with MediaMetadataRetriever
                            duration = getVideoDuration(data);
                        }
                        VideoItem videoItem = new VideoItem(id, displayName, data, duration, size, resolution, dateAdded);
                        videos.add(videoItem);

                    } while (cursor.moveToNext());

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return videos;
    }
    /**
     * Counts videos per parent directory by cutting each path at its last slash, so
     * /storage/emulated/0/Movies/a.mp4 and /storage/emulated/0/Movies/b.mp4 give one folder
     * /storage/emulated/0/Movies with count 2. A subfolder is counted on its own, not added to its
     * parent.
     */
    public static List<Folder> listVideoFolders(final Context context) {
        List<Folder> folders = new ArrayList<>();

        if (context == null) {
            return folders;
        }

        // Maps each parent directory path to the number of videos found directly in it.
        HashMap<String, Integer> folderMap = new HashMap<>();

        // select files
        final String[] PROJECTION = {
                MediaStore.Video.Media.DATA,
        };
        ContentResolver contentResolver = context.getContentResolver();
        String sortOrder = MediaStore.Video.Media._ID + " DESC";

        Cursor cursor = contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                PROJECTION,
                null,
                null,
                sortOrder);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        String data = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                        if (TextUtils.isEmpty(data)) {
                            continue;
                        }

                        if (data.endsWith(".mpg") || data.endsWith(".mpeg")) {
                            continue; // Skip .mpg/.mpeg files
                        }
                        String path = data.substring(0, data.lastIndexOf("/"));

                        if (folderMap.containsKey(path)) {
                            folderMap.put(path, folderMap.get(path) + 1);
                        } else {
                            folderMap.put(path, 1);
                        }
                    } while (cursor.moveToNext());

                    // entry is a path:count
                    for (Map.Entry<String, Integer> entry : folderMap.entrySet()) {
                        String path = entry.getKey();
                        Folder folder = new Folder();
                        folder.setPath(path);

                        // The external storage root gets a fixed label; any other folder is named
                        // after its last path segment, so /storage/emulated/0/Movies becomes
                        // Movies.
                        if (path.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                            folder.setName("Internal memory");
                        } else {
                            String trimmedPath = path;
                            // Trailing slashes are stripped only to find the last separator; the
                            // name itself is still cut from path.
                            while (trimmedPath.endsWith("/")) {
                                trimmedPath = trimmedPath.substring(0, trimmedPath.length() - 1);
                            }
                            folder.setName(path.substring(trimmedPath.lastIndexOf("/") + 1));
                        }
                        folder.setCount(Integer.parseInt(entry.getValue().toString()));

                        folders.add(folder);
                    }
                    // Uses Folder's own ordering; folders are built and sorted only when the
                    // cursor had at least one row.
                    Collections.sort(folders);
                }
            }catch (Exception e){
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return folders;
    }
    /**
     * LIKE matches anywhere in the full path, so %/storage/emulated/0/Movies/% returns files
     * directly in that folder and in any folder below it, such as .../Movies/Trips/b.mp4.
     */
    public static List<VideoItem> listVideosInFolder(final Context context,
                                                     final String folderPath) {
        String selection = MediaStore.Video.Media.DATA + " LIKE ?";
        String[] selectionArgs = new String[]{"%" + folderPath + "/%"};

        return queryVideos(context, selection, selectionArgs);
    }
    /**
     * Returns up to 20 videos whose ids are in the stored history, in stored order; ids MediaStore
     * no longer has are dropped.
     */
    public static List<VideoItem> listHistoryVideos(final Context context) {
        List<VideoItem> history = new ArrayList<>();
        if (context == null) {
            return history;
        }

        SharedPreferences pref = AppUtils.getPreferences(context);
        // The stored value is ids each followed by a comma, as in the example below; an empty
        // string means no history.
        String stringListHistoryVideos = pref.getString("pref_list_history_video", "");
        if ("".equals(stringListHistoryVideos)) {
            return history;
        }

        // 151,149,122,
        stringListHistoryVideos = stringListHistoryVideos.substring(0, stringListHistoryVideos.length() - 1);
        // The ids go straight into an IN clause, so the stored string must hold only numeric ids;
        // the result comes back in _ID DESC order, not history order.
        List<VideoItem> videos = queryVideos(context, MediaStore.Video.Media._ID + " IN (" + stringListHistoryVideos + ")", null);
        String[] items = stringListHistoryVideos.split(",");

        // Beyond 20 entries only the first 20 are kept, and that shortened list, again with a
        // trailing comma, is written back so the stored history stays capped. The query above
        // already ran on the full list; its extra rows are simply never matched.
        if (items.length > 20) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 20; i++) {
                sb.append(items[i]).append(",");
            }

            items = sb.toString().split(",");
            pref.edit().putString("pref_list_history_video", sb.toString()).apply();
        }

        // Walks the ids in stored order and moves each matching video from the query result into
        // history; because the match is removed, an id listed twice adds its video only once.
        for (String item : items) {
            for (int i = 0; i < videos.size(); i++) {
                if (videos.get(i).getId() == Long.parseLong(item)) {
                    history.add(videos.get(i));
                    videos.remove(i);
                    break;
                }
            }
        }

        return history;
    }
    /**
     * Returns the duration in milliseconds from the file's metadata, or -1 if the source can't be
     * opened or the duration is missing or not an integer. Errors are printed rather than thrown,
     * and the retriever is released in every case.
     */
    public static int getVideoDuration(String path) throws IOException {
        int timeInMillisec = -1;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            timeInMillisec = Integer.valueOf(duration);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            retriever.release();
        }
        return timeInMillisec;
    }
    /**
     * Rewrites title, display name and path of the row with this id and returns the number of rows
     * changed. TITLE is name up to its last dot, so video.final.mp4 gives video.final; a name with
     * no dot throws here.
     */
    public static int updateVideo(final Context context, String name, String path, final long id) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.VideoColumns.TITLE, name.substring(0, name.lastIndexOf(".")));
        values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, name);
        values.put(MediaStore.Video.VideoColumns.DATA, path);

        ContentResolver cr = context.getContentResolver();
        return cr.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Video.VideoColumns._ID + "=?", new String[]{String.valueOf(id)});
    }
    /**
     * Returns id itself when context is null or id is -1, otherwise the number of rows deleted for
     * that id.
     */
    public static long deleteVideo(final Context context, long id) {
        if (context == null || id == -1) {
            return id;
        }

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        return contentResolver.delete(uri, MediaStore.Video.Media._ID + " ='" + id + "'", null);
    }
}
