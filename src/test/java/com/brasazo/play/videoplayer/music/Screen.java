/*
 * Base class for Robolectric UI tests that drive MainActivity. launch resets the app's statics,
 * fills the default media, pauses frame pacing, rebuilds the image loader, stores music as the
 * playing type and then starts the activity. The time helpers move the main looper in frame-sized
 * steps and call Host.runServices around each advance, so start intents reach the service. waitFor
 * polls with real sleeps so background threads can finish. The row, dialog and panel helpers find
 * views by their visible text or id, act on them and let the looper run.
 */
package com.brasazo.play.videoplayer.music;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.brasazo.play.videoplayer.music.activity.MainActivity;
import com.brasazo.play.videoplayer.music.fragment.MainFragment;
import com.brasazo.play.videoplayer.music.media.AppUtils;
import com.brasazo.play.videoplayer.music.media.PlaybackQueue;
import com.brasazo.play.videoplayer.music.service.PlaybackService;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The app's screens as a user meets them: MainActivity launched on the music tabs over the default
 * media, its tabs, rows, dialogs and now-playing panel worked and read back, time let pass.
 */
public abstract class Screen {
    /**
     * A new folder per test; its root becomes the media folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by start and replaced on every restart; the helpers that read the activity need a launch
     * first.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** A fresh process: empty queue, default media in the store, music as the last played type. */
    protected void launch() throws Exception {
        Host.fillDefaults(folder.getRoot());
        // Has to run before setPaused(true) below, because forget un-pauses the choreographer.
        forget();
        // A playing song keeps animations running: frames come only as idle() lets time pass.
        ShadowChoreographer.setPaused(true);
        Context app = RuntimeEnvironment.getApplication();
        // The image loader is static too; it gets this test's application.
        ImageLoader.getInstance().destroy();
        ((MyApplication) app).initImageLoader();
        // commit writes synchronously, so the value is already stored when MainActivity reads it
        // during setup.
        prefs().edit().putInt("pref_playing_type", 1).commit();
        start();
    }

    protected void start() {
        controller = launchMain();
        activity = controller.get();
        // A short settle after setup so the first layouts and the service's first intents are
        // handled.
        idle(100);
    }

    /** The app starts again, its modes read back from the preferences. */
    protected void restart() {
        // The old activity goes through its whole teardown before the new one is created.
        controller.pause().stop().destroy();
        // Only the modes are cleared; the queue survives, as it does in a process that keeps
        // running.
        clearModes();
        start();
    }

    /** MainActivity launched with the playback service running as Android would run it. */
    public static ActivityController<MainActivity> launchMain() {
        // Run before setup so the service exists and its binder is registered when the activity
        // binds. Run again after setup to deliver what the activity started during creation.
        Host.runServices();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Host.runServices();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The app's statics and the frame pacing as a new process has them (they outlive a test otherwise). */
    @After
    public void cleanUp() {
        forget();
    }

    public static void forget() {
        // These are public statics of PlaybackQueue and PlaybackService, so without this reset
        // they carry one test's playback into the next.
        PlaybackQueue.songs.clear();
        PlaybackQueue.playOrder.clear();
        PlaybackQueue.currentIndex = -1;
        PlaybackQueue.currentSongId = -1;
        PlaybackQueue.currentListId = -1;
        PlaybackQueue.playMode = 0;
        PlaybackQueue.isPaused = true;
        PlaybackService.isPrepared = false;
        PlaybackService.isPreparing = false;
        clearModes();
        ShadowChoreographer.setPaused(false);
    }

    /** What a new process starts with, before MainActivity reads the preferences back. */
    private static void clearModes() {
        PlaybackQueue.isShuffle = false;
        PlaybackQueue.isRepeatAll = false;
        PlaybackQueue.isRepeatOne = false;
    }

    public static SharedPreferences prefs() {
        return AppUtils.getPreferences(RuntimeEnvironment.getApplication());
    }

    /** Runs what is due and one frame, which also lets through posts a layout pass holds up. */
    protected static void idle() {
        // 20 ms is more than one 16 ms frame, so at least one frame callback runs.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    /** Lets ms pass on the main looper, delivering what the app started the service with. */
    protected static void idle(long ms) {
        // Delivers start intents queued before time moves, so the service reacts within the same
        // stretch of time.
        Host.runServices();
        shadowOf(Looper.getMainLooper()).idle();
        // In steps of a frame: a pending layout pass holds the queue until its frame comes.
        for (long step = 0; step < ms; step += 16) {
            ShadowLooper.idleMainLooper(Math.min(16, ms - step), TimeUnit.MILLISECONDS);
        }
        // The app may have started the service again while time passed.
        Host.runServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets a frame pass at a time until background work has delivered. */
    protected static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds, each 20 ms of looper time plus 10 ms of real sleep: about 10 s of
        // app time and 5 s of wall time before failing.
        for (int i = 0; i < 500; i++) {
            idle();
            if (done.getAsBoolean()) return;
            // The real sleep lets background threads run between frames.
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    protected MainFragment mainFragment() {
        // Casting fails when the content is not a MainFragment, for example when video tabs are
        // shown.
        return (MainFragment) content();
    }

    protected Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    /** Selects a tab of the music screen and returns its page. */
    protected Fragment tab(int position) throws InterruptedException {
        MainFragment main = mainFragment();
        ((ViewPager) main.requireView().findViewById(R.id.view_pager)).setCurrentItem(position);
        // FragmentPagerAdapter tags each page "android:switcher:" + pager id + ":" + item id, and
        // the item id defaults to the position.
        String tag = "android:switcher:" + R.id.view_pager + ":" + position;
        waitFor("tab " + position, () -> main.getChildFragmentManager().findFragmentByTag(tag) != null);
        return main.getChildFragmentManager().findFragmentByTag(tag);
    }

    /** The texts of one view in each row of a list, once it has some rows. */
    protected static List<String> rows(Fragment fragment, int textId) throws InterruptedException {
        return rows(list(fragment), textId);
    }

    protected static List<String> rows(RecyclerView list, int textId) throws InterruptedException {
        // Waits until items exist, children are laid out and no layout or adapter update is
        // pending, so child order matches adapter order. Only attached rows are read; rows
        // scrolled off screen are missing.
        waitFor("rows", () -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0
                && !list.isLayoutRequested() && !list.hasPendingAdapterUpdates());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    protected static RecyclerView list(Fragment fragment) {
        View view = fragment.requireView().findViewById(R.id.recycler_view);
        // Tab lists use recycler_view and detail song lists use rv_list_songs.
        return view != null ? (RecyclerView) view : fragment.requireView().findViewById(R.id.rv_list_songs);
    }

    /** Clicks the view with the given id in the row whose text is shown. */
    protected static void clickRow(Fragment fragment, int textId, String text, int viewId) throws InterruptedException {
        clickRow(list(fragment), textId, text, viewId);
    }

    protected static void clickRow(RecyclerView list, int textId, String text, int viewId) throws InterruptedException {
        // Relies on child index equalling row order; with duplicate texts the first row wins.
        int index = rows(list, textId).indexOf(text);
        if (index < 0) fail(text + " is not listed");
        list.getChildAt(index).findViewById(viewId).performClick();
        idle();
    }

    /** Taps the row of the songs tab showing title and waits until the service plays it. */
    protected void tapSong(String title) throws InterruptedException {
        clickRow(tab(0), R.id.song_title, title, R.id.item_song);
        waitForPlaying(title);
    }

    /** Runs the service until the now-playing bar shows the song playing. */
    protected void waitForPlaying(String title) throws InterruptedException {
        waitFor(title + " to play", () -> {
            Host.runServices();
            idle();
            // The song counts as playing only when the service is prepared, the queue is unpaused,
            // and both the queue's current song and the panel title show it.
            return PlaybackService.isPrepared && !PlaybackQueue.isPaused
                    && title.equals(currentTitle()) && title.equals(panelText(R.id.playback_song_title));
        });
    }

    /** The song list on a detail page. */
    protected static Fragment songsOf(Fragment detail) {
        return detail.getChildFragmentManager().findFragmentById(R.id.layout_list_song);
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the activity's button and returns the dialog it opens. */
    public static Dialog open(Activity activity, int button) {
        activity.findViewById(button).performClick();
        // Runs what the click posted, so the dialog has been shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog();
    }

    protected static void clickInDialog(int id) {
        dialog().findViewById(id).performClick();
        idle();
    }

    /** Types into the latest input dialog and presses OK. */
    protected static void enter(String text) {
        // The first EditText found depth-first in the dialog's decor view.
        editText(dialog().getWindow().getDecorView()).setText(text);
        confirm();
    }

    protected static void confirm() {
        ((AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Pre-order depth-first search; null when the tree holds no EditText.
     */
    public static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static List<String> queueTitles() {
        List<String> titles = new ArrayList<>();
        PlaybackQueue.songs.forEach(song -> titles.add(song.getTitle()));
        return titles;
    }

    protected static String currentTitle() {
        // Needs currentIndex to point into songs; forget leaves it at -1.
        return PlaybackQueue.songs.get(PlaybackQueue.currentIndex).getTitle();
    }

    /** The now-playing panel. */
    protected View panel() {
        return activity.findViewById(R.id.dragView);
    }

    protected String panelText(int id) {
        return ((TextView) panel().findViewById(id)).getText().toString();
    }

    /** Clicks a button of the now-playing panel. */
    protected void click(int id) {
        panel().findViewById(id).performClick();
        // 100 ms lets the service act on the click and the panel update.
        idle(100);
    }

    protected static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The app posts its playback notification under id 1.
        return shadowOf(manager).getNotification(1);
    }
}
