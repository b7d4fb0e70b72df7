package com.brasazo.play.videoplayer.music.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.media.MediaStoreQuery;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Detail page for one artist, built from the id, name and detail text passed to newInstance.
 */
public class ArtistDetailFragment extends DetailFragment {
    private static final String KEY_ARTIST_ID = "artistId";
    private static final String KEY_ARTIST_NAME = "artistName";
    private static final String KEY_ARTIST_DETAIL = "artistDetail";

    public static ArtistDetailFragment newInstance(long artistId,
                                                   String artistName, String detail) {
        final ArtistDetailFragment fragment = new ArtistDetailFragment();

        // The values go in the arguments bundle, which the framework keeps when it recreates the
        // fragment.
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

        final ImageView thumbnailBackground = (ImageView) view.findViewById(R.id.thumbnail_background);
        final ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        final View mask = view.findViewById(R.id.mask);

        // Art is looked up by artist name. A name with no album entry gets the default icon.
        final Long albumId = MediaStoreQuery.albumIdByArtist.get(artistName);
        if (albumId != null) {
            ImageLoader.getInstance().loadImage(MediaStoreQuery.getAlbumArtUri(albumId).toString(),
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // The same bitmap goes on the thumbnail and its background, and the
                            // mask is shown only in this success case.
                            thumbnail.setImageBitmap(loadedImage);
                            thumbnailBackground.setImageBitmap(loadedImage);
                            mask.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // On failure only the thumbnail changes; the background and mask are
                            // left as they were.
                            thumbnail.setImageResource(R.drawable.ic_artist_default);
                        }
                    });
        } else {
            thumbnail.setImageResource(R.drawable.ic_artist_default);
        }

        // 4 lists the songs of an artist
        showSongList(SongListFragment.newInstance(4,
                artistName, artistId));
    }
}
