/*
 * Base fragment for detail screens that show a header, album art and a nested song list, with a
 * toolbar offering back and search, a shuffle button and a banner ad. Subclasses inflate
 * fragment_detail through onCreateView, then call setupViews on that view, and call loadArt and
 * showSongList as needed. Outside callers reach the nested list through scrollToPlayingSong,
 * handleSongMessage, updateSong and refreshSongList, which look it up in the child fragment
 * manager on every call. updateSongCount rewrites the header text.
 */
package com.brasazo.play.videoplayer.music.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.media.MediaStoreQuery;
import com.brasazo.play.videoplayer.music.model.Song;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Subclasses call setupViews, loadArt and showSongList; each song-list method below acts only
 * when the child at layout_list_song is a SongListFragment and does nothing otherwise.
 */
public class DetailFragment extends Fragment {

    /**
     * Set in setupViews and later rewritten by updateSongCount, so updateSongCount needs
     * setupViews to have run first or it reads a null field.
     */
    protected TextView detailText;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_detail, viewGroup, false);
    }

    /**
     * Wires the toolbar, header text, shuffle button and banner on the view inflated from
     * fragment_detail, so the toolbar, text_detail, btn_shuffle and admob_banner ids must all
     * exist in it.
     */
    protected void setupViews(View view, String title, String detail) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(this::onNavigateBack);
        toolbar.inflateMenu(R.menu.menu_detail);
        toolbar.setOnMenuItemClickListener(this::onMenuItemSelected);

        detailText = view.findViewById(R.id.text_detail);
        detailText.setText(detail);

        view.findViewById(R.id.btn_shuffle).setOnClickListener(this::onShuffleClicked);

        setupBannerAd(view);
    }

    /**
     * Pops the activity's back stack, not this fragment's child stack, so it leaves the detail
     * screen itself.
     */
    private void onNavigateBack(View view) {
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Any other item returns false, so the toolbar treats it as unhandled. Search replaces
     * content_layout and adds the transaction to the back stack, so back returns to this screen.
     */
    private boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_layout, SearchFragment.newInstance());
            transaction.addToBackStack(null);
            transaction.commit();
            return true;
        }
        return false;
    }

    /**
     * Starts shuffled playback of the nested list. Nothing happens if showSongList has not placed
     * a SongListFragment yet.
     */
    private void onShuffleClicked(View view) {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
        if (fragment instanceof SongListFragment) {
            ((SongListFragment) fragment).playAllShuffled();
        }
    }

    /**
     * The loader fills admob_banner using the unit id read from the banner_ad_id string resource.
     */
    private void setupBannerAd(View view) {
        FrameLayout bannerLayout = view.findViewById(R.id.admob_banner);
        com.bsoft.core.BannerAdLoader.create(requireContext(), bannerLayout)
                .setAdUnitId(getString(R.string.banner_ad_id))
                .load();
    }

    /**
     * Loads the album's art. The same bitmap goes on the thumbnail and its background, and the
     * mask is shown only in this success case. On failure only the thumbnail changes, to
     * defaultArt; the background and mask are left as they were.
     */
    protected void loadArt(View view, long albumId, int defaultArt) {
        // The views are captured as finals so the asynchronous listener can still update them
        // after loadImage returns.
        final ImageView thumbnailBackground = view.findViewById(R.id.thumbnail_background);
        final ImageView thumbnail = view.findViewById(R.id.thumbnail);
        final View mask = view.findViewById(R.id.mask);
        ImageLoader.getInstance().loadImage(MediaStoreQuery.getAlbumArtUri(albumId).toString(),
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        thumbnail.setImageBitmap(loadedImage);
                        thumbnailBackground.setImageBitmap(loadedImage);
                        mask.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        thumbnail.setImageResource(defaultArt);
                    }
                });
    }

    /**
     * Replaces any earlier list in layout_list_song without adding to the back stack. Back
     * therefore never steps through old lists, and the lookups below always find the latest one.
     */
    protected void showSongList(SongListFragment songListFragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.layout_list_song, songListFragment);
        transaction.commit();
    }

    public void scrollToPlayingSong() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
        if (fragment instanceof SongListFragment) {
            ((SongListFragment) fragment).scrollToPlayingSong();
        }
    }

    /**
     * When obj is set it must hold a Song, which is removed from the list. When obj is null, only
     * the playing-song marker is refreshed.
     */
    public void handleSongMessage(Message message) {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
        if (fragment instanceof SongListFragment) {
            if (message.obj != null) {
                ((SongListFragment) fragment).removeSong((Song) message.obj);
            } else {
                ((SongListFragment) fragment).updatePlayingSong();
            }
        }
    }

    public void updateSong(Song song, boolean deleted) {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
        if (fragment instanceof SongListFragment) {
            // deleted true removes the song from the list instead of updating it in place.
            if (deleted) {
                ((SongListFragment) fragment).removeSong(song);
            } else {
                ((SongListFragment) fragment).updateSong(song);
            }
        }
    }

    public void refreshSongList() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
        if (fragment instanceof SongListFragment) {
            ((SongListFragment) fragment).loadSongs();
        }
    }

    @SuppressLint("SetTextI18n")
    public void updateSongCount(int songCount) {
        // For songCount 12 the header reads "12 " followed by the num_of_songs string.
        detailText.setText(songCount + " " + getString(R.string.num_of_songs));
    }

    /**
     * Only defers to the base class and adds no cleanup.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
