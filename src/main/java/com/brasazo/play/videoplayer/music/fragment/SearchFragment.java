/*
 * Shows a searchable list of every song on the device. When the view is created, a background task
 * loads the songs into songs. Each change to the query rebuilds filteredSongs, which the adapter
 * shares and displays. Tapping a row replaces the shared PlaybackQueue with that one song, starts
 * playback, expands the main activity's panel and pops this fragment off the back stack. The
 * overflow button stores the row in selectedPosition and opens a song action dialog; every dialog
 * callback reads that same index from filteredSongs, so they depend on the list being unchanged
 * between the tap and the callback.
 */
package com.brasazo.play.videoplayer.music.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.music.ringdroid.RingdroidEditActivity;
import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.activity.MainActivity;
import com.brasazo.play.videoplayer.music.adapter.SongAdapter;
import com.brasazo.play.videoplayer.music.controls.PlaybackControls;
import com.brasazo.play.videoplayer.music.media.AppUtils;
import com.brasazo.play.videoplayer.music.media.DialogUtils;
import com.brasazo.play.videoplayer.music.media.MediaStoreQuery;
import com.brasazo.play.videoplayer.music.media.PlaybackQueue;
import com.brasazo.play.videoplayer.music.media.ToastUtils;
import com.brasazo.play.videoplayer.music.model.Song;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own listener for both the song action dialog and the playlist dialog, so
 * their results come back to the callbacks below.
 */
public class SearchFragment extends Fragment implements PlaylistDialog.PlaylistListener,
        SongActionDialog.SongActionListener {

    private RecyclerView recyclerView;
    private SearchView searchView;
    private View loadingLayout;
    private View emptyText;

    /**
     * All loaded songs
     */
    private List<Song> songs;
    /**
     * Songs matching the current query, shown in the list
     */
    private List<Song> filteredSongs;
    /**
     * Index into filteredSongs of the row whose option button was last tapped. showSongOptions
     * sets it; each action callback and onActivityResult read it. It starts at 0.
     */
    private int selectedPosition;

    private SongAdapter adapter;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupToolbar(view);
        initViews(view);

        // initViews must run first, because the task's callbacks call showLoading and showSongs,
        // which touch the views and lists created there.
        SongLoadTask task = new SongLoadTask(SearchFragment.this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
    }

    private void onNavigationClick(View view) {
        closeSearch();
    }

    private void initViews(View view) {
        searchView = view.findViewById(R.id.search);
        // Expands the search field at once, so the user can type without first tapping an icon.
        searchView.onActionViewExpanded();

        SearchManager searchManager = (SearchManager) requireActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering runs live on each text change, not on submit.
                filterSongs(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true marks submit as handled, so the search view takes no further
                // action on it.
                return true;
            }
        });

        loadingLayout = view.findViewById(R.id.loading_layout);
        emptyText = view.findViewById(R.id.text_no_item);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any change in scroll state takes focus away from the search field while the user
                // moves through the results.
                searchView.clearFocus();
            }
        });

        songs = new ArrayList<>();
        filteredSongs = new ArrayList<>();
        // The adapter holds filteredSongs itself, so filterSongs and showSongs must change that
        // list in place rather than replace it. The positions passed to the click lambdas index
        // filteredSongs.
        adapter = new SongAdapter(getContext(), filteredSongs, position -> {
            playSong(position);
        });
        adapter.setMoreClickListener(position -> {
            showSongOptions(position);
        });

        recyclerView.setAdapter(adapter);
    }

    private void showSongOptions(int position) {
        selectedPosition = position;
        // The two boolean flags are passed to the dialog as given; the title comes from the tapped
        // row.
        SongActionDialog.newInstance(filteredSongs.get(position).getTitle(), false, true, this)
                .show(requireActivity().getSupportFragmentManager(), null);
    }

    /**
     * Filter matched songs by title
     *
     * @param query search query text
     */
    private void filterSongs(String query) {
        // Clearing first and refilling from songs means each call starts from the full list, not
        // from the previous result. A blank or all-whitespace query restores every song.
        filteredSongs.clear();
        if (query.trim().equals("")) {
            filteredSongs.addAll(songs);
        } else {
            for (Song song : songs) {
                // Case-insensitive substring test on the title only. For example, the query "Lo"
                // matches "Hello" and "Lonely", because both lowercase to contain "lo". The
                // untrimmed query is used here, so " lo" needs a leading space in the title.
                if (song.getTitle().toLowerCase().contains(query.toLowerCase())) {
                    filteredSongs.add(song);
                }
            }
        }

        // Exactly one of the list and the empty text is visible after filtering.
        if (filteredSongs.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Start playing the selected song
     *
     * @param position selected song position.
     */
    private void playSong(int position) {
        // An out-of-range position shows a toast instead of touching the queue.
        if (position >= 0 && position < filteredSongs.size()) {
            PlaybackQueue.isPaused = false;
            // The queue is replaced by just this song, so currentIndex 0 points at it.
            // currentListId is set to -1 at the same time.
            PlaybackQueue.songs.clear();
            PlaybackQueue.songs.add(filteredSongs.get(position));
            PlaybackQueue.currentIndex = 0;
            PlaybackQueue.playMode = 7;
            PlaybackQueue.currentListId = -1L;
            // The queue callbacks below compare against currentSongId, so they refuse the song
            // started here.
            PlaybackQueue.currentSongId = filteredSongs.get(position).getId();
            adapter.notifyDataSetChanged();
            PlaybackControls.play(getActivity());

            ((MainActivity) requireActivity())
                    .setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            // Leaves the search screen only after the player panel has been expanded.
            closeSearch();
        } else {
            ToastUtils.showToast(getContext(),
                    getString(R.string.cannot_play_song), Toast.LENGTH_SHORT);
        }
    }

    private void closeSearch() {
        // Both the back arrow and a successful play leave through here: the search view collapses,
        // then the fragment is popped.
        searchView.onActionViewCollapsed();
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onRenameClicked() {

    }

    @Override
    public void onDeleteClicked() {

    }

    @Override
    public void onPlayNextClicked() {
        Song song = filteredSongs.get(selectedPosition);

        // playSong stores the started song's id in currentSongId, so the song started from this
        // screen is refused here.
        if (song.getId() == PlaybackQueue.currentSongId) {
            ToastUtils.showToast(getActivity(), R.string.msg_not_add_play_next,
                    Toast.LENGTH_SHORT);
            return;
        } else {
            // Takes out any existing copy of the song so it ends up only in the next slot.
            // Example: queue [A,B,C] with currentIndex 1 (B), choosing A. A sits at 0, which is
            // below 1, so currentIndex becomes 0 and A is removed, leaving [B,C]. A is then
            // inserted at currentIndex + 1, giving [B,A,C].
            for (int i = 0; i < PlaybackQueue.songs.size(); i++) {
                if (PlaybackQueue.songs.get(i).getId() == song.getId()) {
                    // Removing a song that sits before the current one shifts the current song
                    // down one slot, so currentIndex follows it.
                    if (i < PlaybackQueue.currentIndex) {
                        PlaybackQueue.currentIndex--;
                    }
                    // The song's own order entry goes, and the positions after it move down
                    // with the songs.
                    PlaybackQueue.removeFromPlayOrder(i);
                    PlaybackQueue.songs.remove(i);
                }
            }
        }

        // current index +1
        PlaybackQueue.songs.add(PlaybackQueue.currentIndex + 1, song);

        // Update all current index +1 into playOrder
        for (int i = 0; i < PlaybackQueue.playOrder.size(); i++) {
            // The insertion shifted every song after currentIndex up by one, so play order entries
            // that point past the current index are raised to match. The new slot is then put at
            // position 0 of playOrder.
            Integer value = PlaybackQueue.playOrder.get(i);
            if (value > PlaybackQueue.currentIndex) {
                PlaybackQueue.playOrder.set(i, value + 1);
            }
        }
        PlaybackQueue.playOrder.add(0, PlaybackQueue.currentIndex + 1);

        ((MainActivity) requireActivity()).updatePanel();
        ToastUtils.showToast(getActivity(), R.string.msg_play_next, Toast.LENGTH_SHORT);
    }

    @Override
    public void onAddToQueueClicked() {
        // Adds the song at the end of the queue. It is refused if it is the song started here or
        // if its id is already anywhere in the queue.
        Song song = filteredSongs.get(selectedPosition);

        if (song.getId() == PlaybackQueue.currentSongId) {
            ToastUtils
                    .showToast(getActivity(), R.string.msg_not_add_play_next,
                            Toast.LENGTH_SHORT);
            return;
        } else {
            for (int i = 0; i < PlaybackQueue.songs.size(); i++) {
                if (PlaybackQueue.songs.get(i).getId() == song.getId()) {
                    ToastUtils.showToast(getActivity(), R.string.msg_song_in_queue,
                            Toast.LENGTH_SHORT);
                    return;
                }
            }
        }

        PlaybackQueue.songs.add(song);
        // playOrder gets the index of the song just appended, which is the last slot of songs.
        PlaybackQueue.playOrder.add(PlaybackQueue.songs.size() - 1);
        ((MainActivity) requireActivity()).updatePanel();

        ToastUtils.showToast(getActivity(), R.string.msg_add_to_queue, Toast.LENGTH_SHORT);
    }

    @Override
    public void onAddToPlaylistClicked() {
        // The dialog receives the song's id and reports back through onPlaylistSelected or
        // onNewPlaylistCreated.
        PlaylistDialog.newInstance(filteredSongs.get(selectedPosition).getId(), this).show(requireActivity().getSupportFragmentManager(),
                null);

    }

    @Override
    public void onSetAsRingtoneClicked() {
        // From API 23, setting a ringtone needs the write-settings grant. Without it the user is
        // offered the system settings screen, and the ringtone is set later in onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !Settings.System.canWrite(getActivity())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    requireActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(R.string.title_need_permissions);
            builder.setMessage(R.string.dialog_need_write_setting_permission_msg);
            builder.setPositiveButton(R.string.goto_settings, this::openWriteSettings);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
            return;
        }

        AppUtils.setAsRingtone(requireContext(), filteredSongs.get(selectedPosition));
    }

    private void openWriteSettings(DialogInterface dialog, int which) {
        // Request code 33 links this launch to the check in onActivityResult. The package URI
        // opens the grant page for this app.
        startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + requireActivity().getPackageName())), 33);
    }

    @Override
    public void onSendClicked() {
        Song song = filteredSongs.get(selectedPosition);
        AppUtils.shareFile(getActivity(), song.getPath());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored; the grant itself is checked again. selectedPosition is
        // range-checked against the current filteredSongs before use.
        if (requestCode == 33 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(getActivity())) {
                if (selectedPosition >= 0 && selectedPosition < filteredSongs.size()) {
                    AppUtils.setAsRingtone(requireContext(),
                            filteredSongs.get(selectedPosition));
                }
            } else {
                Toast.makeText(getActivity(),
                        getResources().getString(R.string.write_settings_permission_denied),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDetailsClicked() {
        Song song = filteredSongs.get(selectedPosition);
        // Shows the title as the heading, with artist, album and path on separate lines.
        DialogUtils.showMessageDialog(getActivity(), song.getTitle(), String
                .format("Artist: %s\nAlbum: %s\nPath: %s", song.getArtist(), song.getAlbum(), song.getPath()),
                null);
    }

    @Override
    public void onCutClicked() {
        // Pauses playback first, unless it is already paused, so playback is stopped when the
        // editor opens.
        if (!PlaybackQueue.isPaused) {
            PlaybackControls.pause(getActivity());
        }

        String path = filteredSongs.get(selectedPosition).getPath();

        try {
            Intent intent = new Intent(getActivity(),
                    RingdroidEditActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            // The editor receives the file path and a false flag for the content-pick mode. Any
            // failure to start it is only logged.
            intent.putExtra("was_get_content_intent", false);
            intent.putExtra("file_name", path);
            startActivityForResult(intent, 32);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Ringdroid", "Couldn't start editor");
        }
    }

    @Override
    public void onPlaylistSelected(long playlistId, String playlistName, long songId) {
        // Called when an existing playlist is picked. Only after the user confirms is the playlist
        // emptied and this song added to it by name.
        DialogUtils.showConfirmDialog(getActivity(), getString(R.string.playlist_exist),
                getString(R.string.msg_overwrite), () -> {
                    replacePlaylist(playlistId, playlistName, songId);
                });
    }

    private void replacePlaylist(long playlistId, String playlistName, long songId) {
        MediaStoreQuery.clearPlaylist(getActivity(), playlistId);
        MediaStoreQuery.addSongToPlaylist(getActivity(), playlistName, songId);
    }

    @Override
    public void onNewPlaylistCreated(String playlistName, long songId) {
        MediaStoreQuery.addSongToPlaylist(getActivity(), playlistName, songId);
    }

    private void showSongs(List<Song> songs) {
        // Runs on the main thread from the task. The result is copied into both lists, and the
        // current query is not reapplied, so filteredSongs starts as the full list. A null or
        // empty result leaves the list hidden, as showLoading left it, and shows the empty text.
        loadingLayout.setVisibility(View.GONE);

        if (songs != null && !songs.isEmpty()) {
            recyclerView.setVisibility(View.VISIBLE);
            this.songs.clear();
            this.songs.addAll(songs);

            filteredSongs.clear();
            filteredSongs.addAll(songs);

            adapter.notifyDataSetChanged();
        } else {
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the loading view is visible until showSongs runs.
     */
    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
    }

    /**
     * Holds the fragment through a WeakReference, so a pending load does not keep a closed
     * fragment reachable. Each callback re-reads the reference and does nothing if it has been
     * cleared.
     */
    private static class SongLoadTask extends AsyncTask<Void, Void, List<Song>> {
        WeakReference<SearchFragment> fragmentRef;

        SongLoadTask(SearchFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            SearchFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showLoading();
            }
        }

        @Override
        protected List<Song> doInBackground(Void... params) {
            SearchFragment fragment = fragmentRef.get();
            // Queries the media store off the main thread, with null as the second argument. It
            // returns null if the fragment is already gone.
            return fragment != null ? MediaStoreQuery
                    .querySongs(fragment.getContext(), null) : null;
        }

        @Override
        protected void onPostExecute(List<Song> result) {
            onSongsLoaded(result);
        }

        protected void onSongsLoaded(List<Song> songs) {
            SearchFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showSongs(songs);
            }
        }

    }
}
