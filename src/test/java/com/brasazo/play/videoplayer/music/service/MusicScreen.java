package com.brasazo.play.videoplayer.music.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brasazo.play.videoplayer.music.Host;
import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.activity.MainActivity;
import com.brasazo.play.videoplayer.music.media.AppUtils;
import com.brasazo.play.videoplayer.music.media.PlaybackQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The music screen as a user meets it: MainActivity launched on the music tabs over the default
 * media, songs tapped in a tab, the panel read back. Shared by the playback tests.
 */
public final class MusicScreen {
    private ActivityController<MainActivity> controller;

    /** A fresh process: empty queue, default media in the store, music as the last played type. */
    public static MusicScreen start(File dir) throws Exception {
        Host.reset();
        // Frames come only as time passes, so the playing animations don't run the clock on.
        ShadowChoreographer.setPaused(true);
        forget();
        Host.grantPermissions();
        Host.fill(Host.makeDefaultMedia(dir));
        prefs().edit().putInt("pref_playing_type", 1).commit();
        MusicScreen screen = new MusicScreen();
        screen.launch();
        return screen;
    }

    /** The app's statics as a new process has them (they outlive a test otherwise). */
    public static void forget() {
        PlaybackQueue.songs.clear();
        PlaybackQueue.playOrder.clear();
        PlaybackQueue.currentIndex = -1;
        PlaybackQueue.currentAlbumId = -1;
        PlaybackQueue.currentSongId = -1;
        PlaybackQueue.playMode = 0;
        PlaybackQueue.isPaused = true;
        PlaybackService.isPrepared = false;
        PlaybackService.isPreparing = false;
        clearModes();
    }

    /** What a new process starts with, before MainActivity reads the preferences back. */
    private static void clearModes() {
        PlaybackQueue.isShuffle = false;
        PlaybackQueue.isRepeatOne = false;
        PlaybackQueue.isRepeatAll = false;
    }

    private void launch() {
        Host.runServices();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(100);
    }

    public void restart() {
        controller.pause().stop().destroy();
        clearModes();
        launch();
    }

    public MainActivity activity() {
        return controller.get();
    }

    public static android.content.SharedPreferences prefs() {
        return AppUtils.getPreferences(RuntimeEnvironment.getApplication());
    }

    /** Lets ms pass on the main looper, delivering what the app started the service with. */
    public static void idle(long ms) {
        Host.runServices();
        shadowOf(Looper.getMainLooper()).idle();
        // In steps of a frame: a pending layout pass holds the queue until its frame comes.
        for (long step = 0; step < ms; step += 16) {
            ShadowLooper.idleMainLooper(Math.min(16, ms - step), TimeUnit.MILLISECONDS);
        }
        Host.runServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for background tasks (list loading, PlaySongTask) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(20);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The page of MainFragment's tab pager at position. */
    public Fragment tab(int position) {
        Fragment main = activity().getSupportFragmentManager().findFragmentById(R.id.content_layout);
        return main.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
    }

    public void showTab(int position) {
        Fragment main = activity().getSupportFragmentManager().findFragmentById(R.id.content_layout);
        ((androidx.viewpager.widget.ViewPager) main.getView().findViewById(R.id.view_pager))
                .setCurrentItem(position, false);
        idle(100);
    }

    /** The rows shown by a song list tab once loaded, as titles. */
    public java.util.List<String> titles(int position) throws InterruptedException {
        waitFor(() -> tab(position) != null && tab(position).getView() != null
                && list(position).getAdapter().getItemCount() > 0);
        RecyclerView list = list(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.song_title)).getText().toString());
        }
        return titles;
    }

    private RecyclerView list(int position) {
        return tab(position).getView().findViewById(R.id.rv_list_songs);
    }

    /** Taps the row of the songs tab showing title and waits until the service plays it. */
    public void tapSong(String title) throws InterruptedException {
        int row = titles(0).indexOf(title);
        list(0).getChildAt(row).findViewById(R.id.item_song).performClick();
        waitFor(() -> PlaybackService.isPrepared && !PlaybackQueue.isPaused
                && title.equals(PlaybackQueue.songs.get(PlaybackQueue.currentIndex).getTitle()));
    }

    public View panel() {
        return activity().getSupportFragmentManager().findFragmentById(R.id.dragView).getView();
    }

    public String panelText(int id) {
        return ((TextView) panel().findViewById(id)).getText().toString();
    }

    public void click(int id) {
        panel().findViewById(id).performClick();
        idle(100);
    }

    public static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1);
    }
}
