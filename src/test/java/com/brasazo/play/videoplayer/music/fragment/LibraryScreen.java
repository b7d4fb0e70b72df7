package com.brasazo.play.videoplayer.music.fragment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.brasazo.play.videoplayer.music.Host;
import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.activity.MainActivity;
import com.brasazo.play.videoplayer.music.media.AppUtils;
import com.brasazo.play.videoplayer.music.media.PlaybackQueue;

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

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected MainActivity launch() throws Exception {
        Host.reset();
        Host.grantPermissions();
        Host.fill(Host.makeDefaultMedia(folder.getRoot()));
        // The queue is static and outlives a test.
        PlaybackQueue.songs.clear();
        PlaybackQueue.playOrder.clear();
        PlaybackQueue.currentIndex = -1;
        PlaybackQueue.currentAlbumId = -1;
        PlaybackQueue.currentSongId = -1;
        PlaybackQueue.isPaused = true;
        // A playing song keeps a rotation running; frames then come only as the test lets time
        // pass, rather than running the song to its end inside every idle().
        ShadowChoreographer.setPaused(true);
        Context app = RuntimeEnvironment.getApplication();
        AppUtils.getPreferences(app).edit().putInt("pref_playing_type", 1).commit();
        Host.runServices();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        services();
        return activity;
    }

    /** Runs what the app asked of the service and lets the player prepare. */
    protected void services() {
        idle();
        Host.runServices();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets a frame pass at a time until the background loaders have delivered. */
    protected static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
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

    /** The texts of one view in each row of the fragment's list, once it has some rows. */
    protected List<String> rows(Fragment fragment, int textId) throws InterruptedException {
        RecyclerView list = list(fragment);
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
        if (view == null) view = fragment.requireView().findViewById(R.id.rv_list_songs);
        return (RecyclerView) view;
    }

    /** Clicks the view with the given id in the row whose text is shown. */
    protected void clickRow(Fragment fragment, int textId, String text, int viewId) throws InterruptedException {
        int index = rows(fragment, textId).indexOf(text);
        if (index < 0) fail(text + " is not listed");
        View row = list(fragment).getChildAt(index);
        (viewId == 0 ? row : row.findViewById(viewId)).performClick();
        idle();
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
        Dialog dialog = dialog();
        editText(dialog.getWindow().getDecorView()).setText(text);
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected static void confirm() {
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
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
        for (int i = 0; i < PlaybackQueue.songs.size(); i++) titles.add(PlaybackQueue.songs.get(i).getTitle());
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
