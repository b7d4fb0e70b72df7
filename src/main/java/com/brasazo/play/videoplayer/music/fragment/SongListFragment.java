/*
 * Lists the songs of one source, chosen by the list type in the fragment's arguments (favorites,
 * history, a playlist, an artist, an album, a folder or all songs), and lets the user play them or
 * act on one. LoadSongsTask fetches the songs on a pool thread and shows them in a RecyclerView
 * through SongAdapter. A row tap either resumes the paused current song or hands this list to the
 * static PlaybackQueue through PlaySongTask. The more button records selectedPosition and opens
 * SongActionDialog, whose callbacks all act on the song at that index. The fragment writes
 * straight into PlaybackQueue fields and SharedPreferences, so its changes to the queue and sort
 * settings are seen outside it; initViews must run before any list method, since it creates songs
 * and adapter.
 */
package com.brasazo.play.videoplayer.music.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.music.ringdroid.RingdroidEditActivity;
import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.activity.MainActivity;
import com.brasazo.play.videoplayer.music.adapter.SongAdapter;
import com.brasazo.play.videoplayer.music.controls.PlaybackControls;
import com.brasazo.play.videoplayer.music.listener.OnItemClickListener;
import com.brasazo.play.videoplayer.music.model.Song;
import com.brasazo.play.videoplayer.music.media.AppUtils;
import com.brasazo.play.videoplayer.music.media.DialogUtils;
import com.brasazo.play.videoplayer.music.media.LogUtils;
import com.brasazo.play.videoplayer.music.media.MediaStoreQuery;
import com.brasazo.play.videoplayer.music.media.PlaybackQueue;
import com.brasazo.play.videoplayer.music.media.ToastUtils;
import com.brasazo.play.videoplayer.music.view.ProgressDialogs;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SongListFragment extends Fragment implements Toolbar.OnMenuItemClickListener,
        PlaylistDialog.PlaylistListener, SongActionDialog.SongActionListener {
    /**
     * Both prefixes are joined with listId in doInBackground and passed to
     * MediaStoreQuery.querySongs; for example, listId 12 gives "artist_id = 12".
     */
    public static final String ARTIST_SELECTION = "artist_id = ";
    public static final String ALBUM_SELECTION = "album_id = ";

    /**
     * Key of the list type in the argument bundle; the other argument keys are written inline in
     * newInstance and onCreate.
     */
    public static final String MUSIC_LIST_KEY = "music_list";
    private String title;
    private long listId;
    /**
     * Set by LoadSongsTask from listType, and 7 for any type without its own case. It stays 0
     * until the first load finishes. playSongAt compares it with PlaybackQueue.playMode and stores
     * it there.
     */
    private int queryType = 0;

    private SharedPreferences prefs;
    private RecyclerView recyclerView;
    private View emptyView, loadingView;
    private MainActivity activity = null;
    private SongAdapter adapter;
    private List<Song> songs;
    /**
     * Index into songs recorded by showSongOptions; every SongActionListener callback reads the
     * song at this index. onActivityResult is the only reader that checks it against the list
     * size.
     */
    private int selectedPosition = 0;
    /**
     * Selects the query branch in LoadSongsTask: 1 to 5 and 8 have their own cases, and all other
     * values load every song.
     */
    public int listType = 0;

    /**
     * Only the folder case (type 8) reads it. playSongAt and PlaySongTask also copy it to
     * PlaybackQueue.currentPath.
     */
    private String folderPath = null;

    /**
     * No "path_folder" key is stored here, so onCreate reads null into folderPath.
     */
    public static SongListFragment newInstance(int musicListType, String title, long listId) {
        SongListFragment fragment = new SongListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(MUSIC_LIST_KEY, musicListType);
        bundle.putString("title", title);
        bundle.putLong("song_list_id", listId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Uses the same argument keys as the three-argument factory, plus the folder path.
     */
    public static SongListFragment newInstance(int musicListType, String title, long listId, String folder) {
        SongListFragment fragment = new SongListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(MUSIC_LIST_KEY, musicListType);
        bundle.putString("title", title);
        bundle.putLong("song_list_id", listId);
        // The folder goes in the arguments with the rest, so a recreated fragment still lists it.
        // Only list type 8 uses it.
        bundle.putString("path_folder", folder);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() instanceof MainActivity) {
            this.activity = (MainActivity) getActivity();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.title = getArguments().getString("title");
            this.listId = getArguments().getLong("song_list_id");
            this.listType = getArguments().getInt(MUSIC_LIST_KEY);
            this.folderPath = getArguments().getString("path_folder");
        }
        this.prefs = AppUtils.getPreferences(getActivity());
        PlaybackQueue.isShuffle = this.prefs.getBoolean("pref_shuffle", false);
    }

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_musics, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Each call starts a new task on the shared pool, so two loads can run at once. Each result is
     * applied in onPostExecute on the main thread and replaces the list contents. initViews and
     * clearHistory call it.
     */
    public void loadSongs() {
        new LoadSongsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Matches by song id and replaces only the first match, redrawing just that row. With no match
     * the list is left as it is.
     */
    public void updateSong(Song updatedSong) {
        for (int i = 0; i < this.songs.size(); i++) {
            if (updatedSong.getId() == this.songs.get(i).getId()) {
                this.songs.set(i, updatedSong);
                this.adapter.notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * List.remove(Object) matches through Song.equals rather than by id as updateSong does. The
     * whole list is then redrawn.
     */
    public void removeSong(Song song) {
        this.songs.remove(song);
        this.adapter.notifyDataSetChanged();
    }

    public void updatePlayingSong() {
        for (int i = 0; i < this.songs.size(); i++) {
            // A row counts as playing when its song id equals PlaybackQueue.currentSongId.
            // PlaySongTask stores a song id in that field. With no match the whole list is redrawn
            // instead.
            if (this.songs.get(i).getId() == PlaybackQueue.currentSongId) {
                this.adapter.setPlayingPosition(i);
                return;
            }
        }
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Runs the same id search as updatePlayingSong, but leaves the adapter untouched when no song
     * matches.
     */
    public void scrollToPlayingSong() {
        for (int i = 0; i < this.songs.size(); i++) {
            if (this.songs.get(i).getId() == PlaybackQueue.currentSongId) {
                this.adapter.setPlayingPosition(i);
                return;
            }
        }
    }

    /**
     * Song.sortBy and Song.sortOrder are static, so the values read here hold for every later Song
     * comparison until they are set again. The list is sorted in place and fully redrawn.
     */
    public void sortSongs() {
        SharedPreferences prefs = AppUtils.getPreferences(getActivity());
        Song.sortBy = prefs.getInt("pref_sort_by", 0);
        Song.sortOrder = prefs.getInt("pref_sort_order", 0);
        Collections.sort(this.songs);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * This songs list is handed to SongAdapter, and every later change edits the same object in
     * place (clear, addAll, set, remove) and then calls a notify method. The field is never
     * reassigned.
     */
    protected void initViews(View rootView) {
        this.emptyView = rootView.findViewById(R.id.text_no_item);
        this.recyclerView = rootView.findViewById(R.id.rv_list_songs);

        this.songs = new ArrayList<>();

        this.adapter = new SongAdapter(getContext(), this.songs, new OnItemClickListener() {
            public void onItemClick(int position) {
                playSongAt(position);
            }
        });
        // A row click goes to playSongAt, and the row's more button opens the action dialog.
        this.adapter.setMoreClickListener(position -> showSongOptions(position));

        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.recyclerView.setAdapter(this.adapter);
        this.loadingView = rootView.findViewById(R.id.loading_layout);
        // The load starts only after the adapter and views are assigned, because showSongs uses
        // them all.
        loadSongs();
    }

    /**
     * The position is stored before the dialog opens because the dialog callbacks take no
     * position; they read selectedPosition instead.
     */
    private void showSongOptions(int position) {
        this.selectedPosition = position;
        SongActionDialog
                .newInstance(this.songs.get(position).getTitle(), false, this)
                .show(this.activity.getSupportFragmentManager(), null);
    }

    /**
     * The playing song, matched by id, is refused with a toast. Any other song is deleted only
     * after the user confirms.
     */
    private void confirmDeleteSong(Song selectedSong) {
        if (PlaybackQueue.currentSongId == selectedSong.getId()) {
            ToastUtils.showToast(getActivity(), R.string.msg_delete_playing_song, Toast.LENGTH_SHORT);
        } else {
            DialogUtils.showConfirmDialog(getActivity(), getString(R.string.delete),
                    getString(R.string.msg_confirm_delete_song),
                    () -> deleteSongAfterConfirm(selectedSong));
        }
    }

    private void deleteSongAfterConfirm(Song selectedSong) {
        deleteSongFile(selectedSong);
    }

    /**
     * There are three outcomes. If the file is deleted, the MediaStore row, queue entry, list row
     * and detail count are all updated. If delete returns false, only a failure toast shows. If
     * the file is missing, the MediaStore row is still removed, but a failure toast shows and the
     * list is left unchanged.
     */
    private void deleteSongFile(Song song) {
        File musicFile = new File(song.getPath());
        if (musicFile.exists()) {
            if (musicFile.delete()) {
                AppUtils.deleteSongFromMediaStore(requireContext(), song.getId());
                int i = 0;
                // Finds the song's queue position by id. When that position is before
                // currentIndex, the index moves down so it still points at the same song: with
                // currentIndex 3 and the song at 1, it becomes 2.
                while (i < PlaybackQueue.songs.size()) {
                    if (song.getId() == PlaybackQueue.songs.get(i).getId()) {
                        // Drops the order entry of the deleted song; the positions after it move
                        // down by one, as the songs do.
                        PlaybackQueue.removeFromPlayOrder(i);
                        PlaybackQueue.songs.remove(song);
                        if (i < PlaybackQueue.currentIndex) {
                            PlaybackQueue.currentIndex -= 1;
                            break;
                        }
                        break;
                    }
                    i++;
                }
                // Refreshes the panel after the queue has changed.
                this.activity.updatePanel();
                this.songs.remove(song);
                this.adapter.notifyDataSetChanged();
                // The empty view appears only once the last row is gone.
                if (this.songs.isEmpty()) {
                    this.emptyView.setVisibility(View.VISIBLE);
                }

                ToastUtils.showToast(requireContext(), R.string.msg_delete_song_success, Toast.LENGTH_LONG);

                // The count is pushed to the fragment in content_layout only when that fragment is
                // a DetailFragment.
                Fragment detailFragment = this.activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
                if (detailFragment instanceof DetailFragment) {
                    ((DetailFragment) detailFragment).updateSongCount(this.songs.size());
                }
                return;
            }
            ToastUtils.showToast(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
        } else {
            AppUtils.deleteSongFromMediaStore(requireContext(), song.getId());
            ToastUtils.showToast(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
        }
    }

    /**
     * The input starts with the current title. DialogUtils receives the empty-title message and
     * calls back with the entered text.
     */
    private void showRenameDialog(Song selectedSong) {
        DialogUtils.showInputDialog(getActivity(), getString(R.string.rename), selectedSong.getTitle(),
                getString(R.string.msg_song_title_empty),
                inputTitle -> renameSongFile(selectedSong, inputTitle));
    }

    /**
     * The new path keeps the directory and the extension and swaps in the entered name. For
     * "/music/a/Song.mp3" and input "New", the extension is ".mp3" and the directory is
     * "/music/a", which gives "/music/a/New.mp3". The path must contain both "." and "/", since
     * substring throws when lastIndexOf returns -1.
     */
    private void renameSongFile(Song selectedSong, String inputTitle) {
        String oldPath = selectedSong.getPath();
        String extension = oldPath.substring(oldPath.lastIndexOf("."));
        String newPath = oldPath.substring(0, oldPath.lastIndexOf("/")) +
                "/" + inputTitle + extension;
        File fromFile = new File(oldPath);
        File toFile = new File(newPath);
        // An existing target is never overwritten; the rename stops with a toast.
        if (toFile.exists()) {
            ToastUtils.showToast(getContext(), getString(R.string.msg_file_name_exist), Toast.LENGTH_SHORT);
        } else if (fromFile.renameTo(toFile)) {
            selectedSong.setTitle(inputTitle);
            selectedSong.setPath(newPath);
            this.adapter.notifyItemChanged(this.selectedPosition);
            if (AppUtils.updateSongInMediaStore(getActivity(), selectedSong)) {
                // The queue entry with the same id is replaced by the renamed Song, and the panel
                // is refreshed. This happens only after the MediaStore update succeeds.
                for (int i = 0; i < PlaybackQueue.songs.size(); i++) {
                    if (selectedSong.getId() == PlaybackQueue.songs.get(i).getId()) {
                        PlaybackQueue.songs.set(i, selectedSong);
                        this.activity.updatePanel();
                        break;
                    }
                }
                ToastUtils.showToast(getActivity(), R.string.msg_rename_success, Toast.LENGTH_LONG);
                return;
            }
            ToastUtils.showToast(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);
        } else {
            ToastUtils.showToast(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);
        }
    }

    /**
     * An empty list shows a toast and changes nothing. Otherwise shuffle is turned on and saved,
     * the queue is replaced with this list, and playOrder is cleared before
     * PlaybackControls.playShuffle starts playback with this list id.
     */
    public void playAllShuffled() {
        if (this.songs.isEmpty()) {
            ToastUtils.showToast(getActivity(), getString(R.string.no_have_song), Toast.LENGTH_SHORT);
            return;
        }
        PlaybackQueue.isShuffle = true;
        this.prefs.edit().putBoolean("pref_shuffle", true).apply();

        PlaybackQueue.songs.clear();
        PlaybackQueue.songs.addAll(this.songs);

        PlaybackQueue.playOrder.clear();
        PlaybackControls.playShuffle(getActivity(), this.listId);
        if (this.activity != null) {
            this.activity.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    /**
     * onPreExecute shows only the loading view, doInBackground runs the query on a pool thread,
     * and onPostExecute hands the result to showSongs on the main thread. queryType is written on
     * the pool thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadSongsTask extends AsyncTask<Void, Void, List<Song>> {
        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }

        protected List<Song> doInBackground(Void... params) {
            List<Song> songs;
            switch (listType) {
                case 1:
                    queryType = 1;
                    // show list favorite songs
                    songs = MediaStoreQuery.getFavoriteSongs(getContext());
                    break;
                case 2:
                    queryType = 2;
                    // show list history songs
                    songs = MediaStoreQuery.getHistorySongs(getContext());
                    break;
                case 3:
                    queryType = 3;
                    // show list songs of playlist
                    songs = MediaStoreQuery.getPlaylistSongs(getContext(), listId);
                    break;
                case 4:
                    queryType = 4;
                    // show list song of artist
                    songs = MediaStoreQuery.querySongs(getContext(), ARTIST_SELECTION + listId);
                    break;
                case 5:
                    queryType = 5;
                    // show list song of album
                    songs = MediaStoreQuery.querySongs(getContext(), ALBUM_SELECTION + listId);
                    break;
                case 8:
                    queryType = 8;
                    songs = MediaStoreQuery.getSongsByFolder(getContext(), folderPath);
                    break;
                // Every list type without its own case, 0 included, passes a null selection and
                // records queryType 7. All such lists therefore share one playMode value.
                default:
                    queryType = 7;
                    // show list song all
                    songs = MediaStoreQuery.querySongs(getContext(), null);
                    break;
            }
            return songs;
        }

        protected void onPostExecute(List<Song> data) {
            showSongs(data);
        }

        protected void showSongs(List<Song> songs) {
            loadingView.setVisibility(View.GONE);
            // On a null or empty result the list is emptied too, so shuffle and play find none of
            // the old songs. The empty view shows, and the list view stays hidden from
            // onPreExecute.
            if (songs == null || songs.isEmpty()) {
                SongListFragment.this.songs.clear();
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(View.VISIBLE);
                return;
            }

            // The empty view is already hidden from onPreExecute, so only the list view needs to
            // be shown here.
            recyclerView.setVisibility(View.VISIBLE);
            SongListFragment.this.songs.clear();
            SongListFragment.this.songs.addAll(songs);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The full-screen ad is shown at most once while MainActivity.isActive is true, because the
     * flag is cleared right after. Out-of-range positions do nothing past that point.
     */
    private void playSongAt(int position) {
        if (MainActivity.isActive) {
            if (activity != null) {
                activity.showFullAd();
            }

            MainActivity.isActive = false;
        }

        if (position < this.songs.size() && position >= 0) {
            // When the tapped song is already current and not paused, nothing happens. When it is
            // paused, the queue is replaced with this list only if the mode, the list id or a
            // one-song queue says the queue came from elsewhere; playback resumes either way. For
            // example, a paused album song (mode 5) tapped in the all-songs list (mode 7) rebuilds
            // the queue first.
            if (this.songs.get(position).getId() == PlaybackQueue.currentSongId) {
                if (PlaybackQueue.isPaused) {
                    if (PlaybackQueue.playMode != this.queryType ||
                            this.listId != PlaybackQueue.currentListId ||
                            PlaybackQueue.songs.size() == 1) {
                        PlaybackQueue.songs.clear();
                        PlaybackQueue.songs.addAll(this.songs);
                        PlaybackQueue.currentListId = this.listId;
                        PlaybackQueue.currentIndex = position;
                        PlaybackQueue.currentSongId = this.songs.get(position).getId();
                        PlaybackQueue.playMode = this.queryType;
                        PlaybackQueue.playOrder.clear();
                        PlaybackQueue.rebuildPlayOrder();
                        // Integer.valueOf makes this List.remove(Object), which drops the entry
                        // whose value equals position rather than the entry at that index.
                        PlaybackQueue.playOrder.remove(Integer.valueOf(position));
                        this.activity.updatePanel();

                        PlaybackQueue.currentListId = this.listId;
                        PlaybackQueue.currentPath = this.folderPath;
                        PlaybackQueue.playMode = this.queryType;
                        // Saves the list id, folder, index and mode so playback can be restored
                        // from preferences. These keys share the argument bundle's names but live
                        // in SharedPreferences.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putLong("song_list_id", PlaybackQueue.currentListId);
                        editor.putString("path_folder", PlaybackQueue.currentPath);
                        editor.putInt("song_pos", PlaybackQueue.currentIndex);
                        editor.putInt("song_type", PlaybackQueue.playMode);
                        editor.apply();
                    }
                    PlaybackControls.play(getActivity());
                }
            } else {
                // A different song goes through PlaySongTask, which replaces the queue off the
                // main thread and then starts playback.
                new PlaySongTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{position});
            }
        }
    }

    /**
     * A progress dialog covers the queue rebuild. The position is kept in a field so finishPrepare
     * can mark that row after the background step.
     */
    @SuppressLint("StaticFieldLeak")
    private class PlaySongTask extends AsyncTask<Integer, Void, Void> {
        ProgressDialog progressDialog;
        int position = 0;

        @Override
        protected void onPreExecute() {
            this.progressDialog = ProgressDialogs.show(getActivity(), "Prepare song...");
            this.progressDialog.show();
        }

        /**
         * This runs on a pool thread and replaces the whole queue with this list. playOrder is
         * rebuilt over the new queue, so it holds none of the old queue's positions. currentListId
         * receives the list id, and currentSongId receives the chosen song id.
         */
        protected Void doInBackground(Integer... positions) {
            // The songs read below are the fragment's own list, not the queue's, and playSongAt
            // has already checked the index against its size.
            this.position = positions[0];
            PlaybackQueue.songs.clear();
            PlaybackQueue.songs.addAll(songs);
            PlaybackQueue.currentListId = listId;
            PlaybackQueue.currentPath = folderPath;
            PlaybackQueue.isPaused = false;
            PlaybackQueue.currentIndex = this.position;
            PlaybackQueue.currentSongId = songs.get(this.position).getId();
            PlaybackQueue.playMode = queryType;
            PlaybackQueue.rebuildPlayOrder();
            return null;
        }

        protected void onPostExecute(Void result) {
            finishPrepare(result);
        }

        /**
         * The dialog is dismissed only if it is still showing. Then the row is marked as playing
         * and playback starts.
         */
        protected void finishPrepare(Void result) {
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            adapter.setPlayingPosition(this.position);
            PlaybackControls.play(getActivity());
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_sort_by_az:
                saveSortOrder(0, 0);
                return true;

            case R.id.menu_sort_by_za:
                saveSortOrder(0, 1);
                return true;

            case R.id.menu_sort_order_time_asc:
                saveSortOrder(1, 0);
                return true;

            case R.id.menu_sort_order_time_desc:
                saveSortOrder(1, 1);
                return true;

            case R.id.action_search:
                activity.getSupportFragmentManager().beginTransaction()
                        .add(R.id.content_layout, SearchFragment.newInstance())
                        .addToBackStack(null)
                        .commit();
                return true;

            case R.id.action_delete:
                // An empty saved history string means there is nothing to clear, so a toast shows
                // instead of the confirmation dialog.
                if (this.prefs.getString("pref_list_history", "").equals("")) {
                    ToastUtils.showToast(requireContext(), R.string.msg_no_history, Toast.LENGTH_SHORT);
                    return true;
                }
                confirmClearHistory();
                return true;

            default:
                return false;
        }
    }

    /**
     * apply() updates the in-memory preferences at once, so sortSongs reads the new values back
     * right away.
     */
    private void saveSortOrder(int sortBy, int sortOrder) {
        prefs.edit().putInt("pref_sort_by", sortBy).apply();
        prefs.edit().putInt("pref_sort_order", sortOrder).apply();
        sortSongs();
    }

    private void confirmClearHistory() {
        DialogUtils.showConfirmDialog(getActivity(), getString(R.string.delete_history),
                getString(R.string.msg_confirm_delete_history),
                () -> clearHistory());
    }

    /**
     * After the history string is emptied, the list reloads with this fragment's own list type.
     */
    private void clearHistory() {
        prefs.edit().putString("pref_list_history", "").apply();
        loadSongs();
        ToastUtils.showToast(getActivity(), R.string.msg_delete_history_success, Toast.LENGTH_SHORT);
    }

    @Override
    public void onPlayNextClicked() {
        Song song = songs.get(selectedPosition);
        if (song.getId() == PlaybackQueue.currentSongId) {
            ToastUtils.showToast(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
            return;
        }

        for (int i = 0; i < PlaybackQueue.songs.size(); i++) {
            if (PlaybackQueue.songs.get(i).getId() == song.getId()) {
                if (i < PlaybackQueue.currentIndex) {
                    PlaybackQueue.currentIndex -= 1;
                }
                // Same value-based removal as in deleteSongFile: the song's own order entry goes,
                // and the positions after it move down with the songs.
                PlaybackQueue.removeFromPlayOrder(i);
                PlaybackQueue.songs.remove(i);
            }
        }

        PlaybackQueue.songs.add(PlaybackQueue.currentIndex + 1, song);
        for (int i = 0; i < PlaybackQueue.playOrder.size(); i++) {
            Integer value = PlaybackQueue.playOrder.get(i);
            if (value > PlaybackQueue.currentIndex) {
                PlaybackQueue.playOrder.set(i, value+1);
            }
        }
        PlaybackQueue.playOrder.add(0, PlaybackQueue.currentIndex+1);

        this.activity.updatePanel();
        ToastUtils.showToast(getActivity(), R.string.msg_play_next, Toast.LENGTH_SHORT);

        // Shows the ad only when the current millisecond count is even.
        if (System.currentTimeMillis() % 2 == 0) {
            ((MainActivity) requireActivity()).showFullAd();
        }
    }

    @Override
    public void onAddToQueueClicked() {
        Song song = songs.get(selectedPosition);
        if (song.getId() == PlaybackQueue.currentSongId) {
            ToastUtils.showToast(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
            return;
        }

        for (int i = 0; i < PlaybackQueue.songs.size(); i++) {
            if (PlaybackQueue.songs.get(i).getId() == song.getId()) {
                ToastUtils.showToast(getActivity(), R.string.msg_song_in_queue, Toast.LENGTH_SHORT);
                return;
            }
        }
        PlaybackQueue.songs.add(song);
        PlaybackQueue.playOrder.add(Integer.valueOf(PlaybackQueue.songs.size() - 1));

        this.activity.updatePanel();
        ToastUtils.showToast(getActivity(), R.string.msg_add_to_queue, Toast.LENGTH_SHORT);

        if (System.currentTimeMillis() % 2 == 0) {
            ((MainActivity) requireActivity()).showFullAd();
        }
    }

    @Override
    public void onAddToPlaylistClicked() {
        PlaylistDialog.newInstance(
                this.songs.get(this.selectedPosition).getId(),
                this
        ).show(activity.getSupportFragmentManager(), null);
    }

    @Override
    public void onSetAsRingtoneClicked() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getActivity())) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(R.string.title_need_permissions);
            builder.setMessage(R.string.dialog_need_write_setting_permission_msg);
            builder.setPositiveButton(R.string.goto_settings, (dialog, which) -> openWriteSettings(dialog, which));
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        } else {
            AppUtils.setAsRingtone(requireContext(), this.songs.get(this.selectedPosition));
        }
    }

    /**
     * Request code 33 marks the return from the settings screen, which onActivityResult checks
     * for.
     */
    private void openWriteSettings(DialogInterface dialog, int which) {
        Intent writeSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS",
                Uri.parse("package:" + requireActivity().getPackageName()));
        startActivityForResult(writeSettingsIntent, 33);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 33 || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        if (Settings.System.canWrite(getActivity())) {
            int position = this.selectedPosition;
            if (position >= 0 && position < this.songs.size()) {
                AppUtils.setAsRingtone(requireContext(), this.songs.get(this.selectedPosition));
            }
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.write_settings_permission_denied), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSendClicked() {
        AppUtils.shareFile(getActivity(), this.songs.get(this.selectedPosition).getPath());
    }

    @Override
    public void onDetailsClicked() {
        Song song = this.songs.get(this.selectedPosition);
        DialogUtils.showMessageDialog(getActivity(), song.getTitle(),
                getString(R.string.artist) + ": " + song.getArtist() + "\n" +
                        getString(R.string.album) + ": " + song.getAlbum() + "\n" +
                        getString(R.string.path) + ": " + song.getPath(),
                null);
    }

    @Override
    public void onRenameClicked() {
        showRenameDialog(this.songs.get(this.selectedPosition));
    }

    @Override
    public void onDeleteClicked() {
        confirmDeleteSong(this.songs.get(this.selectedPosition));
    }

    @Override
    public void onCutClicked() {
        if (!PlaybackQueue.isPaused) {
            PlaybackControls.pause(getActivity());
        }
        String path = this.songs.get(this.selectedPosition).getPath();
        try {
            Intent intent = new Intent(getActivity(), RingdroidEditActivity.class);
            intent.setAction("android.intent.action.EDIT");
            intent.putExtra("file_name", path);
            startActivityForResult(intent, 32);

            if (activity != null) {
                activity.showFullAd();
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logError("Ringdroid", "Couldn't start editor");
        }
    }

    @Override
    public void onPlaylistSelected(long playlistId, String playlistName, long songId) {
        DialogUtils.showConfirmDialog(getActivity(),
                getString(R.string.playlist_exist), getString(R.string.msg_overwrite),
                () -> overwritePlaylist(playlistId, playlistName, songId));
    }

    /**
     * Clears the playlist by id, then adds the song by the playlist's name, and tells MainActivity
     * that playlists changed.
     */
    private void overwritePlaylist(long playlistId, String playlistName, long songId) {
        MediaStoreQuery.clearPlaylist(getActivity(), playlistId);
        MediaStoreQuery.addSongToPlaylist(getActivity(), playlistName, songId);
        ((MainActivity) requireActivity()).onPlaylistChanged();
    }

    @Override
    public void onNewPlaylistCreated(String playlistName, long songId) {
        boolean res = MediaStoreQuery.addSongToPlaylist(getActivity(), playlistName, songId);
        ((MainActivity) requireActivity()).onPlaylistChanged();
        if (res) {
            // show ads
            if (System.currentTimeMillis() % 2 == 0) {
                ((MainActivity) requireActivity()).showFullAd();
            }
        }
    }
}
