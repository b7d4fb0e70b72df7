/*
 * Dialog that adds one song, by id, to a playlist. It lists the existing playlists and offers a
 * button to create a new one. The song id travels in the arguments, while the listener lives only
 * in a field. Each choice is reported to the listener with the song id, and the dialog then
 * dismisses itself. The create button hands over to a name input dialog, whose answer is matched
 * against the playlists loaded when this dialog was built.
 */
package com.brasazo.play.videoplayer.music.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.adapter.PlaylistAdapter;
import com.brasazo.play.videoplayer.music.model.Playlist;
import com.brasazo.play.videoplayer.music.media.AppUtils;
import com.brasazo.play.videoplayer.music.media.DialogUtils;
import com.brasazo.play.videoplayer.music.media.MediaStoreQuery;

import java.util.List;

public class PlaylistDialog extends DialogFragment {

    /**
     * Loaded once in onCreateDialog, then read by position on a click and by name after the input
     * dialog answers.
     */
    private List<Playlist> playlists;
    /**
     * Kept only in this field, not in the arguments, so it is null after the framework recreates
     * the dialog, which then closes itself in onActivityCreated.
     */
    private PlaylistListener listener;
    private long songId;

    public interface PlaylistListener {
        void onPlaylistSelected(long playlistId, String playlistName, long songId);

        void onNewPlaylistCreated(String name, long songId);
    }

    public PlaylistDialog() {
    }

    /**
     * songId goes into the arguments so it survives recreation, unlike the listener.
     */
    public static PlaylistDialog newInstance(long songId, final PlaylistListener listener) {
        final PlaylistDialog dialog = new PlaylistDialog();
        Bundle args = new Bundle();
        args.putLong("song_id", songId);
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments come from newInstance and are restored by the framework on recreation, so
        // song_id is present either way.
        songId = getArguments().getLong("song_id");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A dialog that the system restores has no listener, so it closes at once rather than
        // offer buttons that do nothing.
        if (listener == null) {
            dismiss();
        }

        // The animation style is applied only when the dialog already has a window.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because AlertDialog gives the view its container through
        // setView.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_choose_playlist, null);

        RecyclerView rvPlaylists = view.findViewById(R.id.rv_playlist);
        rvPlaylists.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The playlists are read synchronously while the dialog is being built.
        playlists = MediaStoreQuery.getPlaylists(getActivity());
        rvPlaylists.setAdapter(new PlaylistAdapter(getActivity(), playlists, PlaylistAdapter.VIEW_TYPE_TITLE_ONLY, this::onPlaylistClicked));

        view.findViewById(R.id.create_new).setOnClickListener(this::onCreateNewClicked);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(view);
        return builder.create();
    }

    private void onPlaylistClicked(int position) {
        if (listener != null) {
            listener.onNewPlaylistCreated(playlists.get(position).getName(), songId);
        }
        dismiss();
    }

    /**
     * Dismisses this dialog right after showing the input dialog. The name callback is a method
     * reference to this instance, so it still uses these playlists, this songId and this listener.
     */
    private void onCreateNewClicked(View view) {
        AppUtils.requestWriteSettings(requireActivity());
        DialogUtils.showInputDialog(
                getActivity(),
                getString(R.string.create_new),
                null,
                getString(R.string.msg_playlist_name_empty),
                this::onNameEntered
        );
        dismiss();
    }

    private void onNameEntered(String playlistName) {
        addSongToPlaylistByName(playlistName);
    }

    // Uses an existing playlist when the name matches one (ignoring case), otherwise asks for a new one.
    private void addSongToPlaylistByName(String playlistName) {
        // The first playlist whose name matches ignoring case wins. For the input "road trip", a
        // playlist named "Road Trip" is reported with its id and with the name as typed.
        for (Playlist playlist : playlists) {
            if (playlistName.equalsIgnoreCase(playlist.getName())) {
                if (listener != null) {
                    listener.onPlaylistSelected(playlist.getId(), playlistName, songId);
                }
                return;
            }
        }
        if (listener != null) {
            listener.onNewPlaylistCreated(playlistName, songId);
        }
    }

}
