/*
 * Detail screen for one artist. newInstance packs the id, the name and a detail line into
 * arguments, and onViewCreated reads them back to fill the header, pick the artwork and embed the
 * artist's song list. Artwork comes from an album id looked up by artist name, and the default
 * artist icon is used when there is none.
 */
package com.brasazo.play.videoplayer.music.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.media.MediaStoreQuery;

public class ArtistDetailFragment extends DetailFragment {
    private static final String KEY_ARTIST_ID = "artistId";
    private static final String KEY_ARTIST_NAME = "artistName";
    private static final String KEY_ARTIST_DETAIL = "artistDetail";

    public static ArtistDetailFragment newInstance(long artistId,
                                                   String artistName, String detail) {
        final ArtistDetailFragment fragment = new ArtistDetailFragment();

        final Bundle args = new Bundle();
        args.putLong(KEY_ARTIST_ID, artistId);
        args.putString(KEY_ARTIST_NAME, artistName);
        args.putString(KEY_ARTIST_DETAIL, detail);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable
    final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final String artistName = getArguments().getString(KEY_ARTIST_NAME);
        final long artistId = getArguments().getLong(KEY_ARTIST_ID);
        final String detail = getArguments().getString(KEY_ARTIST_DETAIL);
        setupViews(view, artistName, detail);

        // The lookup is keyed by name, not id, so artists with the same name get the same album
        // id; an artist with no entry gets the default icon set directly.
        final Long albumId = MediaStoreQuery.albumIdByArtist.get(artistName);
        if (albumId != null) {
            loadArt(view, albumId, R.drawable.ic_artist_default);
        } else {
            ((ImageView) view.findViewById(R.id.thumbnail)).setImageResource(R.drawable.ic_artist_default);
        }

        // 4 lists the songs of an artist
        showSongList(SongListFragment.newInstance(4,
                artistName, artistId));
    }
}
