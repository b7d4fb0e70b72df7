/*
 * Music album screens driven through Screen: the albums tab, an album's detail page and the album
 * options dialog. The tests check the listed titles, that a tapped album song plays with its album
 * queued, that shuffle queues the album, and that the new screen comes up whole when a restart
 * interrupts an album action. The last test checks that a picked image becomes the album art in
 * the store, in the row and on the page. Native graphics give bitmaps real pixels, so the colour
 * and size checks see the decoded image.
 */
package com.brasazo.play.videoplayer.music.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.Screen;
import com.brasazo.play.videoplayer.music.media.AppUtils;
import com.brasazo.play.videoplayer.music.media.MediaStoreQuery;
import com.brasazo.play.videoplayer.music.media.PlaybackQueue;
import com.brasazo.play.videoplayer.music.model.Album;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumListFragmentTest extends Screen {

    @Test
    public void albumsTabOpensAnAlbumAndPlaysItsSong() throws Exception {
        launch();
        Fragment albums = tab(1);
        // Both albums of the default media, first album first.
        assertEquals(Arrays.asList("First Album", "Second Album"), rows(albums, R.id.album_title));

        clickRow(albums, R.id.album_title, "First Album", R.id.item_album);
        assertTrue(content() instanceof AlbumListFragment.AlbumDetailFragment);
        Fragment detail = content();
        assertEquals("First Album", ((Toolbar) detail.requireView().findViewById(R.id.toolbar)).getTitle());
        Fragment songs = songsOf(detail);
        // The album page lists songs by title, so Evening comes before Morning.
        assertEquals(Arrays.asList("Evening Song", "Morning Song"), rows(songs, R.id.song_title));

        clickRow(songs, R.id.song_title, "Morning Song", R.id.item_song);
        waitForPlaying("Morning Song");
        // The whole album is queued in list order, with the tapped second song current.
        assertEquals(Arrays.asList("Evening Song", "Morning Song"), queueTitles());
        assertEquals("Morning Song", currentTitle());
    }

    @Test
    public void albumActionShufflesTheAlbum() throws Exception {
        launch();
        Fragment albums = tab(1);
        clickRow(albums, R.id.album_title, "First Album", R.id.btn_more);
        // Rename is hidden in the album options dialog.
        assertEquals(View.GONE, dialog().findViewById(R.id.btn_rename).getVisibility());
        clickInDialog(R.id.btn_shuffle);
        waitFor("the album to be queued", () -> PlaybackQueue.songs.size() == 2);
        waitForPlaying(currentTitle());
        assertEquals(new HashSet<>(Arrays.asList("Evening Song", "Morning Song")), new HashSet<>(queueTitles()));
        assertEquals(5, PlaybackQueue.playMode);
        // Shuffling an album also turns on the stored shuffle mode.
        assertTrue(AppUtils.getPreferences(activity).getBoolean("pref_shuffle", false));
    }

    @Test
    public void albumActionEndingAfterARestartLeavesTheNewScreenAlone() throws Exception {
        launch();
        clickRow(tab(1), R.id.album_title, "First Album", R.id.btn_more);
        dialog().findViewById(R.id.btn_play_next).performClick();
        // Real time for the action's background work to get going before the activity is torn down
        // under it.
        Thread.sleep(300);
        restart();
        assertEquals(Arrays.asList("First Album", "Second Album"), rows(tab(1), R.id.album_title));
    }

    @Test
    public void albumActionChangesTheAlbumArt() throws Exception {
        launch();
        // Index 1 of the store's albums is the second album, the same one as row 1 of the tab.
        Album second = MediaStoreQuery.getAlbums(activity).get(1);
        File picked = new File(folder.getRoot(), "cover.png");
        Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Fragment albums = tab(1);
        clickRow(albums, R.id.album_title, "Second Album", R.id.btn_more);
        clickInDialog(R.id.btn_change_album_art);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // Answers the picker with the file written above, as the user choosing it would.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();

        // The store's album art is the image scaled to 500 pixels high.
        Bitmap art = MediaStoreQuery.getAlbumArt(activity, second.getId());
        // A 200×100 image scaled to 500 high keeps its 2:1 shape: 1000×500, with the red centre
        // pixel at (500, 250).
        assertEquals(1000, art.getWidth());
        assertEquals(500, art.getHeight());
        assertTrue(Color.red(art.getPixel(500, 250)) > 240 && Color.green(art.getPixel(500, 250)) < 15);

        // The album's row and then its page show the new art.
        RecyclerView.ViewHolder row = list(albums).findViewHolderForAdapterPosition(1);
        ImageView thumbnail = row.itemView.findViewById(R.id.album_thumbnail);
        // The row has the new art when its drawable is a bitmap twice as wide as it is high,
        // matching the 2:1 picture.
        BooleanSupplier rowArt = () -> thumbnail.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth()
                == 2 * ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getHeight();
        waitFor("the row's art", rowArt);
        // Bound again to the first album, which has no art, the row drops the second one's.
        list(albums).getAdapter().onBindViewHolder(row, 1);
        list(albums).getAdapter().onBindViewHolder(row, 0);
        waitFor("the default art", () -> shadowOf(thumbnail.getDrawable()).getCreatedFromResId() == R.drawable.default_art);
        // Extra time for any late load; the row has to keep the default art afterwards.
        idle(200);
        assertEquals(R.drawable.default_art, shadowOf(thumbnail.getDrawable()).getCreatedFromResId());
        list(albums).getAdapter().onBindViewHolder(row, 1);
        waitFor("the row's art again", rowArt);
        clickRow(albums, R.id.album_title, "Second Album", R.id.item_album);
        View mask = content().requireView().findViewById(R.id.mask);
        // The page shows its mask only once the art has loaded.
        waitFor("the art to load", () -> mask.getVisibility() == View.VISIBLE);
    }
}
