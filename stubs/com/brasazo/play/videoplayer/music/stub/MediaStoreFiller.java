/*
 * Stand-in for the media scanner of Android's media provider, which the host here (Robolectric)
 * lacks: fills MediaStoreProvider from a folder of media files, one row per audio or video file.
 * Used by the start and by tests.
 */
package com.brasazo.play.videoplayer.music.stub;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class MediaStoreFiller {
    /**
     * Only these extensions are taken, so formats that Android's media scanner also indexes, such
     * as wma or amr, give no row here.
     */
    private static final List<String> AUDIO_EXTENSIONS =
            Arrays.asList("mp3", "wav", "aac", "ogg", "m4a", "flac");
    private static final List<String> VIDEO_EXTENSIONS =
            Arrays.asList("mp4", "mkv", "3gp", "webm", "avi", "mpg", "mpeg");

    private MediaStoreFiller() {
    }

    /**
     * Walks the folder and its subfolders, in name order, and inserts one audio or video row per
     * media file through the context's content resolver.
     *
     * @param context context whose content resolver reaches the registered media provider
     * @param folder  the folder to scan
     * @return the number of rows inserted
     */
    public static int scan(Context context, File folder) {
        // Every call inserts fresh rows, so scanning the same folder twice doubles them, whereas
        // Android's scanner updates the existing row for a path.
        return scan(context, folder, folder);
    }

    private static int scan(Context context, File root, File folder) {
        File[] files = folder.listFiles();
        if (files == null) return 0;
        Arrays.sort(files);
        int count = 0;
        for (File file : files) {
            // Subfolders are always entered, even one that holds a .nomedia file, which Android's
            // scanner skips.
            if (file.isDirectory()) {
                count += scan(context, root, file);
                continue;
            }
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            if (dot <= 0) continue;
            String extension = name.substring(dot + 1).toLowerCase();
            if (AUDIO_EXTENSIONS.contains(extension)) {
                context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        audioRow(root, file, name.substring(0, dot), extension));
                count++;
            } else if (VIDEO_EXTENSIONS.contains(extension)) {
                context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        videoRow(file, name.substring(0, dot), extension));
                count++;
            }
        }
        return count;
    }

    /**
     * Title, artist, album and duration from the file's tags. Without tags the title is the file
     * name, the album the folder and the artist the folder above it, below the scanned root:
     * root/Artist/Album/Title.mp3; what is missing is MediaStore.UNKNOWN_STRING.
     */
    private static ContentValues audioRow(File root, File file, String baseName, String extension) {
        String[] tags = readMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_DURATION);
        File albumFolder = file.getParentFile();
        File artistFolder = albumFolder.equals(root) ? root : albumFolder.getParentFile();
        String folderAlbum = albumFolder.equals(root) ? MediaStore.UNKNOWN_STRING : albumFolder.getName();
        String folderArtist = artistFolder.equals(root) ? MediaStore.UNKNOWN_STRING : artistFolder.getName();

        // No is_music, is_ringtone, is_notification or is_alarm value is set, so these stay null
        // in the provider. Android's scanner marks ordinary audio is_music=1, so a query selecting
        // is_music!=0 finds none of these rows here.
        ContentValues values = commonRow(file, extension);
        values.put(MediaStore.Audio.Media.TITLE, orDefault(tags[0], baseName));
        values.put(MediaStore.Audio.Media.ARTIST, orDefault(tags[1], folderArtist));
        values.put(MediaStore.Audio.Media.ALBUM, orDefault(tags[2], folderAlbum));
        values.put(MediaStore.Audio.Media.DURATION, parseLong(tags[3]));
        return values;
    }

    /**
     * Duration and resolution ("width x height") from the file; the title is the file name.
     */
    private static ContentValues videoRow(File file, String baseName, String extension) {
        String[] tags = readMetadata(file, MediaMetadataRetriever.METADATA_KEY_DURATION,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        ContentValues values = commonRow(file, extension);
        values.put(MediaStore.Video.Media.TITLE, baseName);
        values.put(MediaStore.Video.Media.DURATION, parseLong(tags[0]));
        if (tags[1] != null && tags[2] != null) {
            values.put(MediaStore.Video.Media.RESOLUTION, tags[1] + "x" + tags[2]);
        }
        return values;
    }

    /**
     * Path, name, size, MIME type (from the extension) and dates, which every media row has.
     */
    private static ContentValues commonRow(File file, String extension) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // Date added is the file's modification time here, not the moment of the scan, which is
        // what Android's scanner records.
        values.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        return values;
    }

    /**
     * The values of the keys, each null when the file has none or cannot be read.
     */
    private static String[] readMetadata(File file, int... keys) {
        String[] values = new String[keys.length];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            for (int i = 0; i < keys.length; i++) {
                values[i] = retriever.extractMetadata(keys[i]);
            }
        } catch (RuntimeException e) {
            // Unreadable file: the row is made from its name.
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // Nothing left to free.
            }
        }
        return values;
    }

    private static String orDefault(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    private static long parseLong(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
