/*
 * Shows one playlist's detail page. newInstance packs the id, name and detail text into the
 * arguments, and onViewCreated reads them back. It fills the DetailFragment header through
 * setupViews, sets the thumbnail and hands a SongListFragment to showSongList. The call order
 * matters: super.onViewCreated runs before any of this, and the song list is attached last, once
 * the header is filled.
 */
package com.brasazo.play.videoplayer.music.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brasazo.play.videoplayer.music.R;

public class PlaylistDetailFragment extends DetailFragment {
    /**
     * Argument keys. newInstance writes them and onViewCreated reads them back.
     */
    private static final String ARG_PLAYLIST_ID = "playlistId";
    private static final String ARG_PLAYLIST_NAME = "playlistName";
    /**
     * May hold null, since newInstance stores whatever detail it is given.
     */
    private static final String ARG_PLAYLIST_DETAIL = "playlistDetail";

    /**
     * Values go into the arguments bundle rather than fields, so they survive when the fragment is
     * recreated.
     */
    public static PlaylistDetailFragment newInstance(long playlistId, String playlistName, String detail) {
        PlaylistDetailFragment playlistFragment = new PlaylistDetailFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PLAYLIST_ID, playlistId);
        args.putString(ARG_PLAYLIST_NAME, playlistName);
        args.putString(ARG_PLAYLIST_DETAIL, detail);
        playlistFragment.setArguments(args);
        return playlistFragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Assumes the fragment was built by newInstance. Otherwise getArguments is null.
        String playlistName = getArguments().getString(ARG_PLAYLIST_NAME);
        // Bundle.getLong gives 0 when the key is absent, so a missing id reaches the song list as
        // 0 rather than failing.
        long playlistId = getArguments().getLong(ARG_PLAYLIST_ID);
        String playlistDetail = getArguments().getString(ARG_PLAYLIST_DETAIL);
        // The detail text can be null here when newInstance was given null; setupViews receives it
        // unchanged.
        setupViews(view, playlistName, playlistDetail);
        ImageView thumbnail = view.findViewById(R.id.thumbnail);
        // Always the default playlist image, whatever the playlist.
        thumbnail.setImageResource(R.drawable.ic_playlist_default);
        // The fixed first argument 3 and the name and id read above go to the new list unchanged.
        showSongList(SongListFragment.newInstance(3, playlistName, playlistId));
    }
}
