/*
 * Home screen that holds six tabs (songs, albums, artists, playlists, favorites and history) in a
 * ViewPager, with a toolbar, a banner ad and a navigation button that opens the activity's drawer.
 * The pages are child fragments. The other methods find them again by the tag FragmentPagerAdapter
 * gives them and act only when the found page has the expected type. Outside callers use the
 * public methods to remove, update, scroll or reload songs in the current tab or in one fixed tab.
 * The drawer is unlocked while this fragment is started and locked closed again on stop.
 */
package com.brasazo.play.videoplayer.music.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.activity.MainActivity;
import com.brasazo.play.videoplayer.music.model.Song;

public class MainFragment extends Fragment {

    private ViewPager viewPager;
    /**
     * Stays null when the host is not a MainActivity. Every drawer call checks it first, so such a
     * host simply gets no drawer behaviour.
     */
    private MainActivity mainActivity = null;

    public MainFragment() {
    }

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_main, viewGroup, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupTabs must run before any menu click or public tab method, because those read
        // viewPager, which it sets.
        setupToolbar(view);
        setupTabs(view);
        setupBannerAd(view);
    }

    private void setupBannerAd(View view) {
        FrameLayout bannerLayout = view.findViewById(R.id.fl_banner_ad);
        com.bsoft.core.BannerAdLoader.create(requireContext(),bannerLayout)
                .setAdUnitId(getString(R.string.banner_ad_id))
                .load();
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nav_music);
        toolbar.setNavigationIcon(R.drawable.ic_nav);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(this::onMenuItemSelected);
    }

    private void onNavigationClick(View view) {
        if (mainActivity != null) {
            mainActivity.openDrawer();
        }
    }

    /**
     * Search is handled here for every tab. Any other item is offered to the current tab and
     * counts as handled only if that tab is a SongListFragment that accepts it.
     */
    private boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            showFragment(SearchFragment.newInstance());
            return true;
        }
        // Sorting and clearing the history act on the current tab, when it is a song list.
        Fragment fragment = getTabFragment(viewPager.getCurrentItem());
        return fragment instanceof SongListFragment && ((SongListFragment) fragment).onMenuItemClick(item);
    }

    /**
     * Replaces the whole content_layout, not just the pager, and keeps the transaction on the back
     * stack so back returns to the tabs.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_layout, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * An inner class, so getItem and getPageTitle can call the fragment's getString. The pager
     * creates the pages through the child fragment manager passed in.
     */
    private class SongsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Positions shared by getItem, getPageTitle and the refresh methods below. The switch
         * cases and TAB_COUNT must stay in step: getCount reports 6, and getItem returns null for
         * any position it has no case for.
         */
        static final int TAB_ALL_SONGS = 0;
        static final int TAB_ALBUMS = 1;
        static final int TAB_ARTISTS = 2;
        static final int TAB_PLAYLISTS = 3;
        static final int TAB_FAVORITES = 4;
        static final int TAB_HISTORY = 5;
        static final int TAB_COUNT = 6;

        SongsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Three tabs reuse SongListFragment with different arguments, and the other three use
            // their own list fragments.
            switch (position) {
                case TAB_ALL_SONGS:
                    return SongListFragment.newInstance(7, getString(R.string.title_all_musics), -1L);

                case TAB_ALBUMS:
                    return AlbumListFragment.newInstance();

                case TAB_ARTISTS:
                    return ArtistListFragment.newInstance();

                case TAB_PLAYLISTS:
                    return PlaylistFragment.newInstance();

                case TAB_FAVORITES:
                    return SongListFragment.newInstance(1, getString(R.string.title_all_favorites), -3L);

                case TAB_HISTORY:
                    return SongListFragment.newInstance(2, getString(R.string.title_all_history), -2L);
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case TAB_ALL_SONGS:
                    return getString(R.string.title_all_musics);

                case TAB_ALBUMS:
                    return getString(R.string.albums);

                case TAB_ARTISTS:
                    return getString(R.string.artists);

                case TAB_PLAYLISTS:
                    return getString(R.string.playlists);

                case TAB_FAVORITES:
                    return getString(R.string.title_all_favorites);

                case TAB_HISTORY:
                    return getString(R.string.history);
            }
            return null;
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }

    }

    /**
     * setupWithViewPager builds one tab per page from getPageTitle, so the tab labels follow the
     * adapter.
     */
    private void setupTabs(View view) {
        TabLayout tabs = view.findViewById(R.id.tab_layout);
        viewPager = view.findViewById(R.id.view_pager);

        SongsPagerAdapter songsPagerAdapter = new SongsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(songsPagerAdapter);

        tabs.setupWithViewPager(viewPager);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mainActivity != null) {
            // Paired with onStop, which sets LOCK_MODE_LOCKED_CLOSED before calling super, so the
            // value changes back whenever this fragment stops.
            mainActivity.setDrawerLock(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Locks before calling super, mirroring onStart, so the drawer stays closed whenever this
     * fragment is not started.
     */
    @Override
    public void onStop() {
        if (mainActivity != null) {
            mainActivity.setDrawerLock(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Acts on the tab on screen. It does nothing when that tab is not a song list or its page has
     * not been created.
     */
    public void removeSongFromCurrentTab(Song song) {
        Fragment fragment = getTabFragment(viewPager.getCurrentItem());
        if (fragment instanceof SongListFragment) {
            ((SongListFragment) fragment).removeSong(song);
        }
    }

    public void updatePlayingSongInCurrentTab() {
        Fragment fragment = getTabFragment(viewPager.getCurrentItem());
        if (fragment instanceof SongListFragment) {
            ((SongListFragment) fragment).updatePlayingSong();
        }
    }

    public void scrollCurrentTabToPlayingSong() {
        Fragment fragment = getTabFragment(viewPager.getCurrentItem());
        if (fragment instanceof SongListFragment) {
            ((SongListFragment) fragment).scrollToPlayingSong();
        }
    }

    /**
     * deleted true removes the song, false updates it in place.
     */
    public void updateSongInCurrentTab(Song song, boolean deleted) {
        Fragment fragment = getTabFragment(viewPager.getCurrentItem());
        if (fragment instanceof SongListFragment) {
            if (deleted) {
                ((SongListFragment) fragment).removeSong(song);
            } else {
                ((SongListFragment) fragment).updateSong(song);
            }
        }
    }

    /**
     * Reloads favorites even while another tab is showing, as long as the pager has already
     * created that page.
     */
    public void refreshFavoritesTab() {
        Fragment fragment = getTabFragment(SongsPagerAdapter.TAB_FAVORITES);
        if (fragment instanceof SongListFragment) {
            ((SongListFragment) fragment).loadSongs();
        }
    }

    public void refreshPlaylistsTab() {
        Fragment fragment = getTabFragment(SongsPagerAdapter.TAB_PLAYLISTS);
        if (fragment instanceof PlaylistFragment) {
            ((PlaylistFragment) fragment).refresh();
        }
    }

    public void refreshHistoryTab() {
        Fragment fragment = getTabFragment(SongsPagerAdapter.TAB_HISTORY);
        if (fragment instanceof SongListFragment) {
            ((SongListFragment) fragment).loadSongs();
        }
    }

    // FragmentPagerAdapter tags each page fragment with the pager id and the page position.
    private Fragment getTabFragment(int position) {
        // For position 4 the tag is "android:switcher:" plus the view_pager id plus ":4". The
        // lookup returns null for a page not yet created, and the callers' instanceof checks treat
        // that as nothing to do.
        return getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
    }

}
