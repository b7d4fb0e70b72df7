/*
 * Checks how VideoLibrary lists videos and their folders, keeps a watch history in a preference,
 * and renames or deletes rows in the media store. Each test starts from the same files copied
 * under external storage. setUp records each video's id by title, so tests can refer to rows
 * without knowing the ids the store assigned. Titles, folder strings and the history preference
 * are compared as whole lists, so order is part of every rule checked.
 */
package com.brasazo.play.videoplayer.music.media;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.brasazo.play.videoplayer.music.Host;
import com.brasazo.play.videoplayer.music.model.Folder;
import com.brasazo.play.videoplayer.music.model.VideoItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules of VideoLibrary over the stand-in media store. */
@RunWith(RobolectricTestRunner.class)
public class VideoLibraryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private File root;
    /**
     * Maps title to media store id and is filled by setUp from listVideos; the four listed titles
     * differ, so no entry is overwritten.
     */
    private final Map<String, Long> ids = new HashMap<>();

    /**
     * The default media under the storage root, plus a second Camera video, a video in the root
     * itself, an .mpg in Movies and a folder holding only an .mpeg.
     */
    @Before
    public void setUp() throws Exception {
        // The reset comes before any media is made, so each test starts from the same state.
        Host.reset();
        root = Environment.getExternalStorageDirectory();
        Host.makeDefaultMedia(root);
        // Every extra video is a byte copy of the Garden Walk clip, so only the names and folders
        // differ between them.
        File clip = new File(root, "Camera/Garden Walk.mp4");
        Files.copy(clip.toPath(), new File(root, "Camera/Beach Day.mp4").toPath());
        Files.copy(clip.toPath(), new File(root, "Root Clip.mp4").toPath());
        Files.copy(clip.toPath(), new File(root, "Movies/Old Film.mpg").toPath());
        // Tapes gets only an .mpeg, so it is a folder holding no listed video, and it must not
        // appear among the folders.
        new File(root, "Tapes").mkdirs();
        Files.copy(clip.toPath(), new File(root, "Tapes/Tape.mpeg").toPath());
        Host.fill(root);
        for (VideoItem video : VideoLibrary.listVideos(context)) ids.put(video.getTitle(), video.getId());
    }

    @Test
    public void mpegFilesAreLeftOutAndFoldersAreGroupedWithCounts() {
        // Old Film.mpg and Tape.mpeg are absent from the video list, and Tapes is absent from the
        // folders.
        assertEquals(Arrays.asList("Root Clip", "Holiday Clip", "Garden Walk", "Beach Day"),
                titles(VideoLibrary.listVideos(context)));
        List<String> folders = new ArrayList<>();
        for (Folder folder : VideoLibrary.listVideoFolders(context)) {
            folders.add(folder.getName() + "|" + folder.getVideoCount() + "|" + folder.getPath());
        }
        // Each entry is name, count and absolute path; the storage root itself is named Internal
        // memory, and Camera counts its two clips.
        assertEquals(Arrays.asList(
                "Camera|2|" + new File(root, "Camera").getAbsolutePath(),
                "Internal memory|1|" + root.getAbsolutePath(),
                "Movies|1|" + new File(root, "Movies").getAbsolutePath()), folders);
    }

    @Test
    public void aRowWithoutPathDoesNotLoseTheOtherFolders() {
        // This row has only a display name and no file path, yet all three folders must still be
        // listed.
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.DISPLAY_NAME, "No Path");
        context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        assertEquals(3, VideoLibrary.listVideoFolders(context).size());
    }

    @Test
    public void historyKeepsStoredOrderAndAtMostTwentyIds() {
        // The ids come from setUp; unboxing a title that was not listed would throw a
        // NullPointerException here.
        long garden = ids.get("Garden Walk");
        long holiday = ids.get("Holiday Clip");
        long beach = ids.get("Beach Day");
        // Stored order wins over the query's; an id with no video and a repeated id add nothing.
        setHistory(garden + ",999," + holiday + "," + garden + ",");
        assertEquals(Arrays.asList("Garden Walk", "Holiday Clip"), titles(VideoLibrary.listHistoryVideos(context)));

        // Past 20 ids the oldest are dropped, from the list and from the preference.
        StringBuilder history = new StringBuilder(beach + ",");
        // Beach Day plus ids 900..918 fill 20 slots, and Holiday Clip comes 21st, so it is the one
        // dropped and the stored string shrinks back to exactly kept, trailing comma included.
        for (int i = 0; i < 19; i++) history.append(900 + i).append(',');
        String kept = history.toString();
        setHistory(kept + holiday + ",");
        assertEquals(Arrays.asList("Beach Day"), titles(VideoLibrary.listHistoryVideos(context)));
        // The preference is rewritten to the trimmed list; ids with no video inside the first 20
        // stay in it.
        assertEquals(kept, AppUtils.getPreferences(context).getString("pref_list_history_video", ""));
    }

    @Test
    public void updateTitleDropsOnlyLastExtensionAndDeleteIgnoresNoId() {
        long garden = ids.get("Garden Walk");
        // updateVideo returns the number of rows changed: 1 for an existing id, and 0 for id 999,
        // which has no row.
        assertEquals(1, VideoLibrary.updateVideo(context, "A.Walk.mp4", "/x/A.Walk.mp4", garden));
        // Only the final .mp4 is cut from the name for the TITLE column, so A.Walk keeps its inner
        // dot.
        assertEquals("A.Walk", titleColumn(garden));
        assertEquals(0, VideoLibrary.updateVideo(context, "B.mp4", "/x/B.mp4", 999));

        // An id of -1 yields -1 and removes nothing, as the unchanged count of four shows.
        assertEquals(-1, VideoLibrary.deleteVideo(context, -1));
        assertEquals(4, VideoLibrary.listVideos(context).size());
    }

    private void setHistory(String history) {
        // commit writes synchronously, so the value is in place before the library is called.
        AppUtils.getPreferences(context).edit().putString("pref_list_history_video", history).commit();
    }

    private static List<String> titles(List<VideoItem> videos) {
        List<String> titles = new ArrayList<>();
        for (VideoItem video : videos) titles.add(video.getTitle());
        return titles;
    }

    private String titleColumn(long id) {
        // Reads the TITLE column straight from the resolver rather than through VideoLibrary, to
        // see what updateVideo stored.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.TITLE}, MediaStore.Video.Media._ID + "=?",
                new String[]{String.valueOf(id)}, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }
}
