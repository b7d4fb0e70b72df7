/*
 * Shows every artist from MediaStoreQuery.getArtists in a RecyclerView, using ListBaseFragment's
 * refresh cycle of showLoading, then loadData in the background, then updateViews. Tapping an
 * artist replaces the content area with ArtistDetailFragment and adds it to the back stack. The
 * more button stores selectedIndex and opens a default-type ActionDialogFragment. The chosen
 * action then runs through ListBaseFragment, which calls runAction off the main thread to fill
 * items with that artist's songs and afterwards plays, queues or shuffles them.
 */
package com.brasazo.play.videoplayer.music.fragment;

import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.activity.MainActivity;
import com.brasazo.play.videoplayer.music.adapter.ArtistAdapter;
import com.brasazo.play.videoplayer.music.media.MediaStoreQuery;
import com.brasazo.play.videoplayer.music.model.Artist;

import java.util.ArrayList;
import java.util.List;

public class ArtistListFragment extends ListBaseFragment {
    /**
     * Position of the artist whose menu was opened; runAction and onActionComplete read it after
     * the dialog closes.
     */
    private int selectedIndex;
    private View loadingLayout;
    private RecyclerView artistList;
    private TextView emptyView;
    private ArtistAdapter artistAdapter;
    /**
     * Shared with the adapter: loadData appends to this same list, and updateViews notifies the
     * adapter.
     */
    private List<Artist> artists = new ArrayList<>();

    public static ArtistListFragment newInstance() {
        return new ArtistListFragment();
    }

    @Override
    protected void initViews(View root) {
        // Replaced before the adapter is built, so the adapter and the fragment hold one list.
        artists = new ArrayList<>();
        artistAdapter = new ArtistAdapter(getActivity(), artists, this::openArtist);
        artistAdapter.setMoreClickListener(this::onArtistMoreClicked);

        artistList = root.findViewById(R.id.recycler_view);
        artistList.setLayoutManager(new LinearLayoutManager(getActivity()));
        artistList.setAdapter(artistAdapter);

        emptyView = root.findViewById(R.id.text_no_item);
        loadingLayout = root.findViewById(R.id.loading_layout);
    }

    private void onArtistMoreClicked(int position) {
        selectedIndex = position;
        // Default type, so only shuffle, play next and add to queue can reach this fragment; the
        // three empty callbacks below are never called from this menu.
        ActionDialogFragment.newInstance(this).show(
                requireActivity().getSupportFragmentManager(), null);
    }

    @Override
    protected void onActionComplete() {
        // Runs on the main thread after runAction has filled items, passing the selected artist's
        // id along with the songs.
        MediaStoreQuery.playShuffled(getActivity(), items,
                artists.get(selectedIndex).getId(), 4);
    }

    @Override
    protected void runAction() {
        // Runs on a worker thread, and items is cleared first so songs from an earlier action
        // never mix in. The selection is an equality on MediaStore's ARTIST_ID column, for example
        // "artist_id = 42".
        items.clear();
        items.addAll(MediaStoreQuery.querySongs(getActivity(),
                MediaStore.Audio.Media.ARTIST_ID + " = " + artists.get(selectedIndex).getId()));
    }

    @Override
    protected void showLoading() {
        emptyView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        artistList.setVisibility(View.GONE);
    }

    @Override
    protected void loadData() {
        // Called on a worker thread by RefreshTask; views are touched only later, in updateViews.
        artists.addAll(MediaStoreQuery.getArtists(getContext()));
    }

    @Override
    protected void updateViews() {
        // showLoading hid both the list and the empty view, so exactly one of them is made visible
        // again here.
        loadingLayout.setVisibility(View.GONE);
        if (artists.isEmpty()) {
            emptyView.setText(R.string.no_have_artist);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            artistList.setVisibility(View.VISIBLE);
            artistAdapter.notifyDataSetChanged();
        }
    }

    private void openArtist(int position) {
        final Artist artist = artists.get(position);
        final long artistId = artist.getId();
        final String artistName = artist.getName();
        // For example, 12 songs gives "12 " followed by the num_of_songs string.
        final String detail = artist.getSongCount() + " " + getString(R.string.num_of_songs);

        // Start ArtistDetailFragment to show artist content
        final FragmentTransaction transaction =
                requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_layout,
                ArtistDetailFragment.newInstance(artistId, artistName, detail));
        transaction.addToBackStack(null);
        transaction.commit();

        // Calls showFullAd only when the current millisecond count is even; the cast needs a
        // MainActivity host.
        if (System.currentTimeMillis() % 2 == 0) {
            ((MainActivity) requireActivity()).showFullAd();
        }
    }

    @Override
    public void changeAlbumArt() {
        // No need to use this
    }

    @Override
    public void rename() {
        // No need to use this
    }

    @Override
    public void delete() {
        // No need to use this
    }
}
