package com.brasazo.play.videoplayer.music.fragment;

import static org.junit.Assert.fail;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.brasazo.play.videoplayer.music.Host;
import com.brasazo.play.videoplayer.music.MyApplication;
import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.activity.MainActivity;
import com.brasazo.play.videoplayer.music.media.AppUtils;
import com.brasazo.play.videoplayer.music.media.PlaybackQueue;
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

/** Launches the music screen on the default media and works its views as a user would. */
abstract class LibraryScreen {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final long FRAME_MS = 20;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected void launch() throws Exception {
        Host.reset();
        Host.grantPermissions();
        Host.fill(Host.makeDefaultMedia(folder.getRoot()));
        cleanUp();
        // A playing song keeps a rotation running: frames come only as idle() lets time pass.
        ShadowChoreographer.setPaused(true);
        Context app = RuntimeEnvironment.getApplication();
        // The image loader is static too; it gets this test's application.
        ImageLoader.getInstance().destroy();
        ((MyApplication) app).initImageLoader();
        AppUtils.getPreferences(app).edit().putInt("pref_playing_type", 1).commit();
        Host.runServices();
        start();
    }

    protected void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Host.runServices();
        idle();
    }

    /** The queue and the frame pacing are static and would outlive a test. */
    @After
    public void cleanUp() {
        PlaybackQueue.songs.clear();
        PlaybackQueue.playOrder.clear();
        PlaybackQueue.currentIndex = -1;
        PlaybackQueue.currentAlbumId = -1;
        PlaybackQueue.playMode = 0;
        PlaybackQueue.isPaused = true;
        ShadowChoreographer.setPaused(false);
    }

    /** Runs what is due and one frame, which also lets through posts a layout pass holds up. */
    protected static void idle() {
        ShadowLooper.idleMainLooper(FRAME_MS, TimeUnit.MILLISECONDS);
    }

    /** Lets a frame pass at a time until background work has delivered. */
    protected static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    protected MainFragment mainFragment() {
        return (MainFragment) content();
    }

    protected Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    /** Selects a tab of the music screen and returns its page. */
    protected Fragment tab(int position) throws InterruptedException {
        MainFragment main = mainFragment();
        ((ViewPager) main.requireView().findViewById(R.id.view_pager)).setCurrentItem(position);
        String tag = "android:switcher:" + R.id.view_pager + ":" + position;
        waitFor("tab " + position, () -> main.getChildFragmentManager().findFragmentByTag(tag) != null);
        return main.getChildFragmentManager().findFragmentByTag(tag);
    }

    /** The texts of one view in each row of a list, once it has some rows. */
    protected static List<String> rows(Fragment fragment, int textId) throws InterruptedException {
        return rows(list(fragment), textId);
    }

    protected static List<String> rows(RecyclerView list, int textId) throws InterruptedException {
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
        return view != null ? (RecyclerView) view : fragment.requireView().findViewById(R.id.rv_list_songs);
    }

    /** Clicks the view with the given id in the row whose text is shown. */
    protected static void clickRow(Fragment fragment, int textId, String text, int viewId) throws InterruptedException {
        clickRow(list(fragment), textId, text, viewId);
    }

    protected static void clickRow(RecyclerView list, int textId, String text, int viewId) throws InterruptedException {
        int index = rows(list, textId).indexOf(text);
        if (index < 0) fail(text + " is not listed");
        list.getChildAt(index).findViewById(viewId).performClick();
        idle();
    }

    /** The song list on a detail page. */
    protected static Fragment songsOf(Fragment detail) {
        return detail.getChildFragmentManager().findFragmentById(R.id.layout_list_song);
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static void clickInDialog(int id) {
        dialog().findViewById(id).performClick();
        idle();
    }

    /** Types into the latest input dialog and presses OK. */
    protected static void enter(String text) {
        editText(dialog().getWindow().getDecorView()).setText(text);
        confirm();
    }

    protected static void confirm() {
        ((AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the service until the now-playing bar shows the song playing. */
    protected void waitForPlaying(String title) throws InterruptedException {
        waitFor(title + " to play", () -> {
            Host.runServices();
            idle();
            return title.equals(panelTitle()) && !PlaybackQueue.isPaused;
        });
    }

    protected static List<String> queueTitles() {
        List<String> titles = new ArrayList<>();
        PlaybackQueue.songs.forEach(song -> titles.add(song.getTitle()));
        return titles;
    }

    protected static String currentTitle() {
        return PlaybackQueue.songs.get(PlaybackQueue.currentIndex).getTitle();
    }

    /** The song title the now-playing bar shows. */
    protected String panelTitle() {
        return ((TextView) activity.findViewById(R.id.dragView).findViewById(R.id.playback_song_title)).getText().toString();
    }
}
