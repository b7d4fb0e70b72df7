/*
 * Shows the device's albums and acts on one album at a time. Loading is split into showLoading,
 * loadData, which fills the albums list the adapter shares on a background thread, and
 * updateViews. A row click pushes an AlbumDetailFragment onto the back stack. The more button
 * stores selectedIndex and opens the action dialog, whose choices return as runAction and
 * onActionComplete (query the album's songs into items, then shuffle them) or changeAlbumArt.
 * Changing art picks an image, scales it, saves it as an app file, replaces the album's row in the
 * media store's art table and drops the image loader's cached copies.
 */
package com.brasazo.play.videoplayer.music.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.activity.MainActivity;
import com.brasazo.play.videoplayer.music.adapter.AlbumAdapter;
import com.brasazo.play.videoplayer.music.media.MediaStoreQuery;
import com.brasazo.play.videoplayer.music.media.ScaledBitmapLoader;
import com.brasazo.play.videoplayer.music.media.ToastUtils;
import com.brasazo.play.videoplayer.music.model.Album;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Album list, loaded through ListBaseFragment like ArtistListFragment. An album opens its songs on
 * an AlbumDetailFragment; its more button offers shuffle, play next, add to queue and a new album
 * art.
 */
public class AlbumListFragment extends ListBaseFragment {
    /**
     * Request code of the image picker that changeAlbumArt opens.
     */
    private static final int REQUEST_PICK_IMAGE = 41;
    /**
     * Height in pixels the chosen image is scaled to before it is stored as album art.
     */
    private static final int ALBUM_ART_HEIGHT = 500;

    /**
     * Position of the album whose more button was pressed last; every later action and the
     * picked-art result read it.
     */
    private int selectedIndex;
    private View loadingLayout;
    private RecyclerView albumList;
    private TextView emptyView;
    private AlbumAdapter albumAdapter;
    /**
     * Replaced in initViews, so the adapter and loadData work on the same list.
     */
    private List<Album> albums = new ArrayList<>();

    public static AlbumListFragment newInstance() {
        return new AlbumListFragment();
    }

    @Override
    protected void initViews(View root) {
        // The adapter holds this same list, so whatever loadData adds reaches it.
        albums = new ArrayList<>();
        albumAdapter = new AlbumAdapter(getActivity(), albums, this::openAlbum);
        albumAdapter.setMoreClickListener(this::onAlbumMoreClicked);

        albumList = root.findViewById(R.id.recycler_view);
        albumList.setLayoutManager(new LinearLayoutManager(getActivity()));
        albumList.setAdapter(albumAdapter);

        emptyView = root.findViewById(R.id.text_no_item);
        loadingLayout = root.findViewById(R.id.loading_layout);
    }

    private void onAlbumMoreClicked(int position) {
        // Kept for runAction, onActionComplete and changeAlbumArt, which run after the choice.
        selectedIndex = position;
        ActionDialogFragment.newInstance(ActionDialogFragment.TYPE_ALBUM, this)
                .show(requireActivity().getSupportFragmentManager(), null);
    }

    @Override
    protected void onActionComplete() {
        // 5 marks songs of an album, the same value AlbumDetailFragment passes for its song list.
        MediaStoreQuery.playShuffled(getActivity(), items,
                albums.get(selectedIndex).getId(), 5);
    }

    @Override
    protected void runAction() {
        // Runs on a background thread, with the selection SongListFragment uses for type 5.
        items.clear();
        // ALBUM_SELECTION followed by the album id forms the query's selection for that one album.
        items.addAll(MediaStoreQuery.querySongs(getActivity(),
                SongListFragment.ALBUM_SELECTION + albums.get(selectedIndex).getId()));
    }

    @Override
    protected void showLoading() {
        emptyView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        albumList.setVisibility(View.GONE);
    }

    @Override
    protected void loadData() {
        // Runs on a background thread.
        albums.addAll(MediaStoreQuery.getAlbums(getContext()));
    }

    @Override
    protected void updateViews() {
        loadingLayout.setVisibility(View.GONE);
        // With no albums, the list that showLoading hid stays hidden and the no-album text shows
        // instead.
        if (albums.isEmpty()) {
            emptyView.setText(R.string.no_have_album);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            albumList.setVisibility(View.VISIBLE);
            // A full refresh, because the whole list arrived in one load.
            albumAdapter.notifyDataSetChanged();
        }
    }

    private void openAlbum(int position) {
        final Album album = albums.get(position);
        // For example, an album with 12 songs gets "12 " followed by the num_of_songs text.
        final String detail = album.getNumberOfSongs() + " " + getString(R.string.num_of_songs);

        final FragmentTransaction transaction =
                requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_layout,
                AlbumDetailFragment.newInstance(album.getId(), album.getTitle(), detail));
        // Together with replace, the back stack entry lets Back return to this album list.
        transaction.addToBackStack(null);
        transaction.commit();

        // Shows the full-screen ad on roughly half of the clicks, as the artist list does.
        if (System.currentTimeMillis() % 2 == 0) {
            ((MainActivity) requireActivity()).showFullAd();
        }
    }

    @Override
    public void changeAlbumArt() {
        // The chosen image comes back in onActivityResult.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Started from the fragment, so the result comes back to this fragment's onActivityResult
        // with REQUEST_PICK_IMAGE.
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a result without a uri does nothing and shows no toast.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            // saveAlbumArt returns whether the media store accepted the new art, which picks the
            // toast.
            if (saveAlbumArt(albums.get(selectedIndex).getId(), data.getData())) {
                ToastUtils.showToast(getContext(), R.string.msg_change_album_art_success, Toast.LENGTH_SHORT);
            } else {
                ToastUtils.showToast(getContext(), R.string.msg_change_album_art_failed, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Scales the chosen image, writes it to a file of its own and makes that file the album's row
     * in the media store's album art table.
     *
     * @return true when the media store took the new art
     */
    private boolean saveAlbumArt(long albumId, Uri imageUri) {
        final ContentResolver resolver = requireContext().getContentResolver();
        // ScaledBitmapLoader reads a file path, so the chosen image is copied to a file first.
        final File pickedFile = new File(requireContext().getCacheDir(), "picked_album_art");
        // One file per album id, so choosing art again for the same album overwrites its file.
        final File artFile = new File(requireContext().getFilesDir(), "album_art_" + albumId + ".jpg");
        try {
            try (InputStream in = resolver.openInputStream(imageUri);
                 OutputStream out = new FileOutputStream(pickedFile)) {
                final byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at the end of the stream, which ends the copy.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            }
            final Bitmap bitmap = new ScaledBitmapLoader(getContext())
                    .loadBitmap(pickedFile.getPath(), ALBUM_ART_HEIGHT);
            // The copy is needed only for loading and is deleted whether or not a bitmap came
            // back.
            pickedFile.delete();
            if (bitmap == null) {
                return false;
            }
            try (OutputStream out = new FileOutputStream(artFile)) {
                // Written as JPEG at quality 90, which matches the .jpg file name.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }

            // An album has one art row, so the old one goes before the new one is inserted.
            final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
            resolver.delete(ContentUris.withAppendedId(albumArtUri, albumId), null, null);
            final ContentValues values = new ContentValues();
            // album_id ties the row to the album, and _data gives the path of the art file.
            values.put("album_id", albumId);
            values.put("_data", artFile.getPath());
            if (resolver.insert(albumArtUri, values) == null) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // The art uri stays the same, so the image loader's cached copies are dropped before the
        // list is redrawn.
        final String artUri = MediaStoreQuery.getAlbumArtUri(albumId).toString();
        MemoryCacheUtils.removeFromCache(artUri, ImageLoader.getInstance().getMemoryCache());
        DiskCacheUtils.removeFromCache(artUri, ImageLoader.getInstance().getDiskCache());
        // Every row is redrawn, and with the cached copies gone the new art is loaded from the
        // media store.
        albumAdapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public void rename() {
        // No need to use this
    }

    @Override
    public void delete() {
        // No need to use this
    }

    /**
     * Detail page for one album: its art and its songs (SongListFragment type 5).
     */
    public static class AlbumDetailFragment extends DetailFragment {
        /**
         * Keys of the arguments bundle; newInstance writes them and onViewCreated reads them.
         */
        private static final String KEY_ALBUM_ID = "albumId";
        private static final String KEY_ALBUM_TITLE = "albumTitle";
        private static final String KEY_ALBUM_DETAIL = "albumDetail";

        public static AlbumDetailFragment newInstance(long albumId, String albumTitle, String detail) {
            final AlbumDetailFragment fragment = new AlbumDetailFragment();
            // The values go in the arguments bundle, which the framework keeps when it recreates
            // the fragment.
            final Bundle args = new Bundle();
            args.putLong(KEY_ALBUM_ID, albumId);
            args.putString(KEY_ALBUM_TITLE, albumTitle);
            args.putString(KEY_ALBUM_DETAIL, detail);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            final String albumTitle = getArguments().getString(KEY_ALBUM_TITLE);
            final long albumId = getArguments().getLong(KEY_ALBUM_ID);
            // The title and the song-count text built in openAlbum go to setupViews.
            setupViews(view, albumTitle, getArguments().getString(KEY_ALBUM_DETAIL));

            loadArt(view, albumId, R.drawable.default_art);

            // 5 lists the songs of an album
            showSongList(SongListFragment.newInstance(5, albumTitle, albumId));
        }
    }
}
