/*
 * Lists the device's MediaStore playlists, opens a playlist's detail screen on tap, and offers
 * play, rename and delete through each row's options dialog. It fills the ListBaseFragment hooks.
 * loadData fetches playlists, and showLoading and updateViews switch between the spinner, the list
 * and the empty message. runAction loads the chosen playlist's songs into the inherited items
 * list, and onActionComplete passes them to MediaStoreQuery.playShuffled. selectedIndex ties each
 * options dialog to the row it was opened from.
 */
package com.brasazo.play.videoplayer.music.fragment;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.activity.MainActivity;
import com.brasazo.play.videoplayer.music.adapter.PlaylistAdapter;
import com.brasazo.play.videoplayer.music.media.DialogUtils;
import com.brasazo.play.videoplayer.music.media.MediaStoreQuery;
import com.brasazo.play.videoplayer.music.media.ToastUtils;
import com.brasazo.play.videoplayer.music.model.Playlist;

import java.util.ArrayList;
import java.util.List;

public class  PlaylistFragment extends ListBaseFragment {

    /**
     * Row whose options dialog was opened last; rename, delete and the song-loading action all
     * index playlists with it.
     */
    private int selectedIndex;

    private List<Playlist> playlists;
    private PlaylistAdapter adapter;

    private RecyclerView recyclerView;
    private TextView emptyText;
    private View loadingLayout;

    public static PlaylistFragment newInstance() {
        return new PlaylistFragment();
    }

    @Override
    protected void initViews(View view) {
        // loadData and deletePlaylist change this same list object in place.
        playlists = new ArrayList<>();

        adapter = new PlaylistAdapter(getActivity(), playlists,
                PlaylistAdapter.VIEW_TYPE_DETAILED, this::openPlaylist);
        adapter.setMoreClickListener(this::showPlaylistOptions);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        emptyText = view.findViewById(R.id.text_no_item);
        loadingLayout = view.findViewById(R.id.loading_layout);
    }

    private void showPlaylistOptions(int position) {
        selectedIndex = position;
        // This fragment is passed to the action dialog as the target of its callbacks.
        ActionDialogFragment fragment = ActionDialogFragment.newInstance(ActionDialogFragment.TYPE_PLAYLIST, this);
        fragment.show(requireActivity().getSupportFragmentManager(), null);
    }

    @Override
    protected void onActionComplete() {
        // Uses the songs that runAction put in items, for the playlist at selectedIndex.
        MediaStoreQuery.playShuffled(getActivity(), items,
                playlists.get(selectedIndex).getId(), 3);
    }

    @Override
    protected void runAction() {
        // Cleared first so that songs from an earlier playlist do not remain.
        items.clear();
        items.addAll(MediaStoreQuery.getPlaylistSongs(getActivity(),
                playlists.get(selectedIndex).getId()));
    }

    @Override
    protected void showLoading() {
        // Hides both the list and the empty message while data loads.
        emptyText.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    protected void loadData() {
        // Refilled in place so the list object held since initViews stays the same.
        playlists.clear();
        playlists.addAll(MediaStoreQuery.getPlaylists(getContext()));
    }

    @Override
    protected void updateViews() {
        loadingLayout.setVisibility(View.GONE);
        // Only one of the empty message or the list is made visible; the other stays hidden as
        // showLoading left it.
        if (playlists.isEmpty()) {
            emptyText.setText(R.string.no_have_playlist);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    private void openPlaylist(int position) {
        Playlist playlist = playlists.get(position);
        long id = playlist.getId();
        String name = playlist.getName();
        // For example, 12 songs gives "12 " followed by the num_of_songs string.
        String numOfSongs = playlist.getSongCount() + " "
                + getString(R.string.num_of_songs);
        FragmentManager manager = requireActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Replaces the content area with the detail screen and puts this one on the back stack, so
        // Back returns here.
        transaction.replace(R.id.content_layout, PlaylistDetailFragment.newInstance(id, name, numOfSongs));
        transaction.addToBackStack(null);
        transaction.commit();

        // Shows a full-screen ad when the current millisecond count is even, which happens on
        // about every other open.
        if (System.currentTimeMillis() % 2 == 0) {
            ((MainActivity)requireActivity()).showFullAd();
        }
    }

    @Override
    public void rename() {
        DialogUtils.showInputDialog(getContext(),
                getString(R.string.rename),
                playlists.get(selectedIndex).getName(),
                getString(R.string.msg_song_title_empty),
                (name) -> {
                    renamePlaylist(name);
                });
    }

    private void renamePlaylist(String newName) {
        int result = MediaStoreQuery.renamePlaylist(getContext(),
                playlists.get(selectedIndex).getId(), newName);
        // A positive row count from MediaStore means the rename took effect; only then is the
        // local name changed and the list redrawn.
        if (result > 0) {
            playlists.get(selectedIndex).setName(newName);
            adapter.notifyDataSetChanged();
            ToastUtils.showToast(getContext(),
                    getString(R.string.msg_rename_playlist_success), Toast.LENGTH_SHORT);
        } else {
            ToastUtils.showToast(getContext(),
                    getString(R.string.msg_rename_playlist_failed), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void delete() {
        DialogUtils.showConfirmDialog(getActivity(),
                getString(R.string.delete),
                getString(R.string.msg_confirm_delete_playlist),
                this::deletePlaylist);
    }

    private void deletePlaylist() {
        int result = MediaStoreQuery.deletePlaylist(getActivity(),
                playlists.get(selectedIndex).getId());
        // The row is removed locally only when MediaStore reports rows deleted; the empty message
        // replaces the list when the last playlist goes.
        if (result > 0) {
            playlists.remove(selectedIndex);
            adapter.notifyDataSetChanged();
            ToastUtils.showToast(getActivity(),
                    getString(R.string.msg_delete_playlist_success), Toast.LENGTH_SHORT);
            if (playlists.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                emptyText.setText(R.string.no_have_playlist);
                emptyText.setVisibility(View.VISIBLE);
            }
        } else {
            ToastUtils.showToast(getActivity(),
                    getString(R.string.msg_delete_playlist_failed), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void changeAlbumArt() {
        // No need to use this
    }
}
