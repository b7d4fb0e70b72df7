/*
 * Hosts a three-page pager (the video list, the folder list and the history list) under a toolbar
 * with a search field and a gift item, plus a floating button that reopens the last played video.
 * onViewCreated loads the preferences and builds the toolbar before the tabs, and onResume, the
 * button handlers and the public helpers all rely on that. Search text and refresh requests reach
 * the child pages through getTabFragment, which finds them by the pager's fragment tag. Switching
 * pages swaps which toolbar item is visible and asks for the play-last button to be shown.
 */
package com.brasazo.play.videoplayer.music.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.activity.MainActivity;
import com.brasazo.play.videoplayer.music.controls.PlaybackControls;
import com.brasazo.play.videoplayer.music.exoplayer.VPlayerActivity;
import com.brasazo.play.videoplayer.music.media.AppUtils;
import com.brasazo.play.videoplayer.music.media.PlaybackQueue;

import java.io.File;

public class VideoTabsFragment extends Fragment {

    public static final int TAB_VIDEO = 0;
    public static final int TAB_FOLDERS = 1;
    public static final int TAB_HISTORY = 2;

    public static final int TAB_COUNT = 3;

    private SearchView searchView;
    private MenuItem giftMenuItem;
    private MenuItem searchMenuItem;

    private FloatingActionButton playLastButton;
    /**
     * Stays null when the host is not a MainActivity, so every drawer and ad call checks it first.
     */
    private MainActivity mainActivity = null;
    private SharedPreferences preferences;

    public static VideoTabsFragment newInstance() {
        return new VideoTabsFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // getActivity() is used instead of the context argument, so only a MainActivity host
        // enables the drawer and ad calls.
        if (getActivity() instanceof MainActivity) {
            this.mainActivity = (MainActivity) getActivity();
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mainActivity != null){
            mainActivity.setDrawerLock(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        preferences = AppUtils.getPreferences(requireContext());

        setupToolbar(view);
        setupTabs(view);
    }

    private void setupTabs(View view) {
        FrameLayout frameLayout = view.findViewById(R.id.admob_banner);
        com.bsoft.core.BannerAdLoader.create(requireContext(), frameLayout)
                .setAdUnitId(getString(R.string.banner_ad_id))
                .load();

        // Setup button play last video
        playLastButton = view.findViewById(R.id.btn_play_last_video);
        // The button only acts when a path has been saved under last_video_path.
        playLastButton.setOnClickListener(this::onPlayLastVideoClick);

        // Create an adapter that knows which fragment should be shown on each page
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());

        // Set up the fragments adapter to provide the pages to the view pager
        ViewPager pager = view.findViewById(R.id.view_pager);
        // Keep all tabs alive while swiping between them
        pager.setOffscreenPageLimit(TAB_COUNT - 1);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateMenuForTab(position);
                // Passing true only shows the button while the play_last_video preference is on.
                updatePlayLastButton(true);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Give the TabLayout the pagers to use then it can get tab names and handle changes
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        // Tab titles come from TabPagerAdapter.getPageTitle, and tapping a tab changes the pager
        // page, which fires the listener above.
        tabLayout.setupWithViewPager(pager);
    }

    private void onPlayLastVideoClick(View view) {
        String videoPath = preferences.getString("last_video_path", null);
        if (videoPath != null) {
            // Pauses playback through PlaybackControls before the player opens, unless
            // PlaybackQueue already reports it paused.
            if (!PlaybackQueue.isPaused)
                PlaybackControls.pause(getContext());

            Intent intent = new Intent(getActivity(), VPlayerActivity.class);
            // A missing title becomes an empty name and a missing time becomes 0.
            intent.putExtra("video_name", preferences.getString("last_video_title", ""));
            intent.putExtra("video_path", videoPath);
            intent.putExtra("last_video_time", preferences.getLong("last_video_time",0));
            requireActivity().startActivity(intent);
        }
    }

    /**
     * Acts only while play_last_video is true; otherwise the button is left as it is. show true
     * shows the button and false hides it. Each call is skipped when the button is already in that
     * state.
     */
    public void updatePlayLastButton(boolean show){
        if (preferences.getBoolean("play_last_video", false)) {
            if (show) {
                if (!playLastButton.isShown()) {
                    playLastButton.show();
                }
            } else {
                if (playLastButton.isShown()) {
                    playLastButton.hide();
                }
            }
        }
    }

    /**
     * Unlike updatePlayLastButton(false), this hides the button whatever the preference says.
     */
    public void hidePlayLastButton(){
        if (playLastButton.isShown()) {
            playLastButton.hide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Show play last video button
        if (preferences.getBoolean("play_last_video", false)) {
            String videoPath = preferences.getString("last_video_path", null);
            if (videoPath != null && new File(videoPath).exists()) {
                playLastButton.show();
            } else {
                playLastButton.hide();
                // Clearing the flag here keeps later updatePlayLastButton(true) calls from showing
                // a button for a file that is gone.
                preferences.edit().putBoolean("play_last_video", false).apply();
            }

        } else {
            playLastButton.hide();
        }
        // searchView is set in setupToolbar, so this needs onViewCreated to have run first.
        searchView.clearFocus();
    }

    private void setupToolbar(View rootView) {
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nav_video);
        toolbar.setNavigationIcon(R.drawable.ic_nav);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        toolbar.inflateMenu(R.menu.menu_video);
        toolbar.setOnMenuItemClickListener(this::onMenuItemClick);

        MenuItem searchItem = toolbar.getMenu().findItem(R.id.action_search);
        // The menu declares the search item's action view, and a SearchView is cast from it
        // without a null check.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterVideos(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke filters the list at once, not only a submitted query.
                filterVideos(newText);
                return true;
            }
        });

        giftMenuItem = toolbar.getMenu().findItem(R.id.action_gift);
        searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);
        // The first page is the video tab, and updateMenuForTab only runs on page changes, so the
        // starting state is set by hand here.
        toolbar.getMenu().findItem(R.id.action_gift).setVisible(false);
    }

    private void onNavigationClick(View view) {
        searchView.clearFocus();
        if (mainActivity != null){
            mainActivity.openDrawer();
        }
    }

    private boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_gift) {
            // After the call on the activity's fragment manager, a full-screen ad is requested
            // from the host when there is one.
            com.bsoft.core.g.a(requireActivity().getSupportFragmentManager());
            if (mainActivity != null){
                mainActivity.showFullAd();
            }
        }

        // Returning false reports every click as not handled, including the gift item.
        return false;
    }

    private void filterVideos(String query) {
        Fragment videoFragment = getTabFragment(TAB_VIDEO);
        // A null result from getTabFragment fails the instanceof check, so nothing is filtered
        // before the video page exists.
        if (videoFragment instanceof VideoListFragment) {
            ((VideoListFragment) videoFragment).filterVideos(query);
        }
    }

    /**
     * position is a page position compared against the TAB_ constants.
     */
    private void updateMenuForTab(int position) {
        if (position == TAB_VIDEO) {
            searchMenuItem.setVisible(true);
            giftMenuItem.setVisible(false);
        } else {
            // The search is collapsed before its item is hidden so it does not stay expanded on
            // the folders or history pages.
            closeSearch();
            searchMenuItem.setVisible(false);
            giftMenuItem.setVisible(true);
        }
    }

    private Fragment getTabFragment(int index) {
        // This rebuilds the default FragmentPagerAdapter tag, which uses the pager's view id and
        // the page position. It returns null for a page that has not been created yet.
        return getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + index);
    }

    public void refreshFolders() {
        Fragment foldersFragment = getTabFragment(TAB_FOLDERS);
        if (foldersFragment instanceof FolderListFragment) {
            ((FolderListFragment) foldersFragment).loadFolders();
        }
    }

    public void clearSearchFocus() {
        if (!searchView.isIconified()) {
            searchView.clearFocus();
        }
    }

    public boolean closeSearch() {
        // Returns true only when it collapsed an open search field; an iconified field is left as
        // it is and false is returned.
        if (searchView.isIconified()) {
            return false;
        }
        searchView.onActionViewCollapsed();
        return true;
    }

    public void refreshTab(int index) {
        VideoListFragment videoFragment;
        Fragment fragment;
        // Reloads the other list page, not the one given: TAB_VIDEO reloads history, and any other
        // index, including TAB_FOLDERS, reloads the video list.
        if (index == TAB_VIDEO) {
            fragment = getTabFragment(TAB_HISTORY);
        } else {
            fragment = getTabFragment(TAB_VIDEO);
        }
        if (fragment instanceof VideoListFragment) {
            videoFragment = (VideoListFragment) fragment;
            videoFragment.loadVideos();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Uses the child fragment manager, so the pages belong to this fragment and their tags can be
     * found by getTabFragment.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case TAB_VIDEO:
                    // Both list pages use VideoListFragment; the tab constant passed to
                    // newInstance tells them apart.
                    return VideoListFragment.newInstance(TAB_VIDEO);
                case TAB_FOLDERS:
                    return new FolderListFragment();
                case TAB_HISTORY:
                    return VideoListFragment.newInstance(TAB_HISTORY);
                default:
                    return null;
            }
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case TAB_VIDEO:
                    return getString(R.string.nav_video);
                case TAB_FOLDERS:
                    return getString(R.string.folders);
                case TAB_HISTORY:
                    return getString(R.string.history);
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            // Must match the cases handled in getItem and getPageTitle.
            return TAB_COUNT;
        }
    }
}
