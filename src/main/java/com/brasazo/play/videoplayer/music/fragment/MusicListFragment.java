/*
 * Shows the shared playback queue as a song list with a banner ad. Tapping a row starts or resumes
 * playback. Each row's options dialog offers playlist, ringtone, share, details, rename, delete
 * and cut actions. The songs field is the same list object as PlaybackQueue.songs, so the rows,
 * the queue and the static currentSongId, currentIndex and isPaused values are shared state that
 * playSong, rename and delete all read and write. selectedIndex records which row's options were
 * opened last, and the song callbacks read that row, so showSongOptions must run first. Playlist
 * choices come back through PlaylistListener, and song and playlist changes are reported to
 * MainActivity.
 */
package com.brasazo.play.videoplayer.music.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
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

import java.io.File;
import java.util.List;

public class  MusicListFragment extends Fragment implements PlaylistDialog.PlaylistListener, SongActionDialog.SongActionListener {

    /**
     * Assigned from PlaybackQueue.songs in setupList without copying, so removing a song from the
     * queue also removes it from this list.
     */
    private List<Song> songs;
    /**
     * Row whose options menu was opened last; the SongActionDialog callbacks index songs with it,
     * and it starts at 0 before any menu is opened.
     */
    private int selectedIndex = 0;
    /**
     * Row that was playing before the latest switch in playSong; restoreHighlight resets it to -1
     * after redrawing.
     */
    private int previousIndex = -1;
    /**
     * Row most recently started by playSong, or -1 if no song has been started from this list.
     */
    private int currentIndex = -1;
    private SongAdapter songAdapter;

    public static MusicListFragment newInstance() {
        return new MusicListFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_musics_trans, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupList builds songs and songAdapter, which highlightPlaying and the action callbacks
        // use without null checks, so the view must exist before they are called.
        setupList(view);
        setupAds(view);
    }

    /**
     * A row tap goes to playSong and the row's more button goes to showSongOptions, both with the
     * adapter position.
     */
    private void setupList(View rootView) {
        songs = PlaybackQueue.songs;

        songAdapter = new SongAdapter(getContext(), songs, this::playSong);
        songAdapter.setMoreClickListener(this::showSongOptions);

        RecyclerView recyclerView = rootView.findViewById(R.id.rv_list_songs);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(songAdapter);
    }

    private void showSongOptions(int position) {
        // Positions outside the list are ignored, so selectedIndex is only set to an index that is
        // valid at this moment.
        if (position < 0 || position >= songs.size()) {
            return;
        }
        selectedIndex = position;
        SongActionDialog dialog = SongActionDialog.newInstance(songs.get(position).getTitle(), true, this);
        dialog.show(requireActivity().getSupportFragmentManager(), null);
    }

    /**
     * The banner is hidden when loading fails and shown once an ad arrives; until then it keeps
     * the visibility set in the layout.
     */
    private void setupAds(View rootView) {
        AdView adView = rootView.findViewById(R.id.adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Deleting is refused for the song whose id matches PlaybackQueue.currentSongId, which
     * playSong sets to the id of the song it starts. Any other song needs confirmation first.
     */
    private void confirmDelete(Song song) {
        if (PlaybackQueue.currentSongId == song.getId()) {
            ToastUtils.showToast(getActivity(), R.string.msg_delete_playing_song,
                    Toast.LENGTH_SHORT);
        } else {
            DialogUtils.showConfirmDialog(getActivity(),
                    getString(R.string.delete),
                    getString(R.string.msg_confirm_delete_song),
                    () -> deleteSong(song));
        }
    }

    private void deleteSong(Song song) {
        deleteSongFile(song);
    }

    /**
     * Deletes the file first and changes MediaStore and the queue only if that succeeds. If delete
     * returns false, nothing else happens and no message is shown. If the file is already missing,
     * only the MediaStore row is removed and the failure message appears.
     */
    private void deleteSongFile(Song song) {
        File file = new File(song.getPath());
        if (file.exists()) {
            if (file.delete()) {
                AppUtils.deleteSongFromMediaStore(requireContext(), song.getId());
                // Finds the queue entry by id and removes it from the play order by index while i
                // still points at it, then removes the object.
                for (int i = 0; i < PlaybackQueue.songs.size(); i++) {
                    if (song.getId() == PlaybackQueue.songs.get(i).getId()) {
                        PlaybackQueue.removeFromPlayOrder(i);
                        PlaybackQueue.songs.remove(song);
                        // Keeps currentIndex on the same song: with the song at index 3 playing,
                        // deleting index 1 shifts it to 2. A deletion at or after currentIndex
                        // leaves it unchanged.
                        if (i < PlaybackQueue.currentIndex) {
                            PlaybackQueue.currentIndex--;
                        }
                        break;
                    }
                }
                MainActivity activity = (MainActivity)requireActivity();
                // true marks a removal; renameSongFile passes false for the same callback.
                activity.onSongChanged(song, true);
                // Full refresh because a row was removed and every later row moved up one place.
                songAdapter.notifyDataSetChanged();
                ToastUtils.showToast(getActivity(), R.string.msg_delete_song_success, Toast.LENGTH_LONG);
            }
        } else {
            AppUtils.deleteSongFromMediaStore(requireContext(), song.getId());
            ToastUtils.showToast(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
        }
    }

    /**
     * The input dialog is prefilled with the current title and receives the message to show for an
     * empty name.
     */
    private void renameSong(Song song) {
        DialogUtils.showInputDialog(getActivity(),
                getString(R.string.rename),
                song.getTitle(),
                getString(R.string.msg_song_title_empty),
                (newName) -> {
                    renameSongFile(song, newName);
                });
    }

    private void renameSongFile(Song song, String newName) {
        String oldPath = song.getPath();
        // Keeps the old extension with its dot and the old folder: /music/a/Song.mp3 with newName
        // Tune becomes /music/a/Tune.mp3.
        String extension = oldPath.substring(oldPath.lastIndexOf("."));
        String newPath = oldPath.substring(0, oldPath.lastIndexOf("/")) + "/" + newName + extension;
        File oldFile = new File(oldPath);
        File newFile = new File(newPath);
        // An existing file with the target name is never overwritten; the rename stops here with a
        // message.
        if (newFile.exists()) {
            ToastUtils.showToast(getContext(), getString(R.string.msg_file_name_exist), Toast.LENGTH_SHORT);
            return;
        }
        // The Song object changes only after the rename on disk succeeds.
        if (oldFile.renameTo(newFile)) {
            // Update the local Song
            song.setTitle(newName);
            song.setPath(newPath);

            // Update the row
            songAdapter.notifyItemChanged(selectedIndex);

            // Update it in the MediaStore
            boolean updated = AppUtils.updateSongInMediaStore(getActivity(), song);
            if (updated) {
                // Now update the song in the queue
                for (int i = 0; i < PlaybackQueue.songs.size(); i++) {
                    if (song.getId() == PlaybackQueue.songs.get(i).getId()) {
                        PlaybackQueue.songs.set(i, song);
                        MainActivity activity = (MainActivity)requireActivity();
                        activity.onSongChanged(song, false);
                        break;
                    }
                }

                ToastUtils.showToast(getActivity(), R.string.msg_rename_success, Toast.LENGTH_LONG);
            } else {
                ToastUtils.showToast(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);
            }
        } else {
            ToastUtils.showToast(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);
        }
    }

    /**
     * Does nothing if it is called before setupList has built the adapter.
     */
    public void refreshAdapter() {
        if (songAdapter != null) {
            songAdapter.notifyDataSetChanged();
        }
    }

    /**
     * After a switch in playSong, redraws only the old and new playing rows and clears
     * previousIndex, so a second call falls back to a full redraw. It also redraws everything when
     * the earlier song was not found in the list.
     */
    public void restoreHighlight() {

        if (songAdapter != null) {
            if (previousIndex >= 0) {
                songAdapter.notifyItemChanged(previousIndex);
                songAdapter.notifyItemChanged(currentIndex);
                previousIndex = -1;
            } else {
                songAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Marks the first row whose id matches PlaybackQueue.currentSongId. If none matches, the
     * adapter's playing position is left unchanged.
     */
    public void highlightPlaying() {
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == PlaybackQueue.currentSongId) {
                songAdapter.setPlayingPosition(i);
                return;
            }
        }
    }

    /**
     * Tapping the current song only resumes it if it is paused. Tapping another song records the
     * old playing row for restoreHighlight, stores the new position and id in PlaybackQueue, and
     * starts playback. The row position serves as the queue index because songs is the queue list.
     */
    private void playSong(int position) {
        if (!PlaybackQueue.songs.isEmpty() && (position < 0 || position > PlaybackQueue.songs.size())) {
            return;
        }

        if (songs.get(position).getId() == PlaybackQueue.currentSongId) {
            if (PlaybackQueue.isPaused) {
                PlaybackControls.play(getActivity());
            }
        } else {

            // Linear search for the row of the song that is still current; if no row matches,
            // previousIndex keeps its earlier value.
            int i = 0;
            for (Song song : songs) {
                if (PlaybackQueue.currentSongId == song.getId()) {
                    previousIndex = i;
                    break;
                }
                i++;
            }

            currentIndex = position;
            PlaybackQueue.isPaused = false;
            PlaybackQueue.currentIndex = position;
            PlaybackQueue.currentSongId = songs.get(position).getId();
            PlaybackControls.play(getActivity());
        }
    }

    @Override
    public void onPlayNextClicked() {
        // not implemented
    }

    @Override
    public void onAddToQueueClicked() {
        // not implemented
    }

    @Override
    public void onAddToPlaylistClicked() {
        // Passes the id of the row chosen in showSongOptions; the choice comes back through
        // onPlaylistSelected or onNewPlaylistCreated.
        PlaylistDialog dialog = PlaylistDialog.newInstance(songs.get(selectedIndex).getId(), this);
        dialog.show(requireActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void onSetAsRingtoneClicked() {
        // Before Android 6.0 (M), writing system settings needs no runtime grant; from M on,
        // Settings.System.canWrite must be true before the ringtone is set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(getActivity())) {
            // Permission granted
            AppUtils.setAsRingtone(requireContext(), songs.get(selectedIndex));
        } else {
            // Show permission request dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(R.string.title_need_permissions);
            builder.setMessage(R.string.dialog_need_write_setting_permission_msg);
            // The positive button opens the system page for this app's write-settings permission.
            builder.setPositiveButton(R.string.goto_settings, this::openWriteSettings);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        }
    }

    private void openWriteSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:"
                + requireActivity().getPackageName()));
        // onActivityResult matches request code 33 to retry setting the ringtone.
        startActivityForResult(intent, 33);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from settings, the permission is checked again, and if it is granted the song
        // at selectedIndex is set as the ringtone after a bounds check.
        if (requestCode == 33) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(getActivity())) {
                    if (selectedIndex >= 0 && selectedIndex < songs.size()) {
                        AppUtils.setAsRingtone(requireContext(), songs.get(selectedIndex));
                    }
                } else {
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.write_settings_permission_denied),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onSendClicked() {
        AppUtils.shareFile(getActivity(), songs.get(selectedIndex).getPath());
    }

    @Override
    public void onDetailsClicked() {
        Song song = songs.get(selectedIndex);
        // The message lists artist, album and file path on separate lines.
        DialogUtils.showMessageDialog(getActivity(),
                song.getTitle(),
                getString(R.string.artist) + ": " + song.getArtist() + "\n"
                + getString(R.string.album) + ": " + song.getAlbum() + "\n"
                + getString(R.string.path) + ": " + song.getPath(),
                null);
    }

    @Override
    public void onRenameClicked() {
        renameSong(songs.get(selectedIndex));
    }

    @Override
    public void onDeleteClicked() {
        confirmDelete(songs.get(selectedIndex));
    }

    @Override
    public void onCutClicked() {
        // Pauses playback before opening the editor, unless it is already paused.
        if (!PlaybackQueue.isPaused) {
            PlaybackControls.pause(getActivity());
        }

        String path = songs.get(selectedIndex).getPath();
        try {
            // Opens the Ringdroid editor on the song's file path with ACTION_EDIT; if starting it
            // throws, the error is only printed.
            final Intent intent = new Intent(getActivity(),
                    RingdroidEditActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            intent.putExtra("was_get_content_intent", false);
            intent.putExtra("file_name", path);
            startActivityForResult(intent, 32);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when an existing playlist is picked; after confirmation, the playlist is cleared and
     * then holds only this song.
     */
    @Override
    public void onPlaylistSelected(long playlistId, String playlistName, long songId) {
        // Show confirmation dialog
        DialogUtils.showConfirmDialog(getActivity(),
                getString(R.string.playlist_exist),
                getString(R.string.msg_overwrite),
                () -> overwritePlaylist(playlistId, playlistName, songId));
    }

    /**
     * Clears by id but adds by name, then tells MainActivity the playlists changed.
     */
    private void overwritePlaylist(long playlistId, String playlistName, long songId) {
        MediaStoreQuery.clearPlaylist(getActivity(), playlistId);
        MediaStoreQuery.addSongToPlaylist(getActivity(), playlistName, songId);
        MainActivity activity = (MainActivity)requireActivity();
        activity.onPlaylistChanged();
    }

    /**
     * The song is added to the new playlist by its name, and MainActivity is told so it can
     * refresh.
     */
    @Override
    public void onNewPlaylistCreated(String playlistName, long songId) {
        // Add the song to the newly created playlist
        MediaStoreQuery.addSongToPlaylist(getActivity(), playlistName, songId);
        MainActivity activity = (MainActivity)requireActivity();
        activity.onPlaylistChanged();
    }
}
