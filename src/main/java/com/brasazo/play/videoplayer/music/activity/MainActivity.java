/*
 * Hosts the main screen: a navigation drawer, a content area showing either the music list or the
 * video tabs, and a sliding panel holding a PlaySongFragment. The activity binds to
 * PlaybackService in onStart and unbinds in onStop, and hands the service handle to fragments
 * through getPlaybackService and getCurrentPosition. Messages reach it through the static
 * mainHandler, which holds the activity weakly and routes each message code to a private method.
 * Those methods update the panel fragment and whichever fragment sits in content_layout. isActive
 * and mainHandler are static state that is set in onCreate and cleared in onDestroy.
 */
package com.brasazo.play.videoplayer.music.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.bsoft.core.c;
import com.bsoft.core.f;
import com.bsoft.core.g;
import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.fragment.DetailFragment;
import com.brasazo.play.videoplayer.music.fragment.MainFragment;
import com.brasazo.play.videoplayer.music.fragment.PlaySongFragment;
import com.brasazo.play.videoplayer.music.fragment.PlaylistDetailFragment;
import com.brasazo.play.videoplayer.music.fragment.SettingsFragment;
import com.brasazo.play.videoplayer.music.fragment.VideoTabsFragment;
import com.brasazo.play.videoplayer.music.fragment.FolderVideoListFragment;
import com.brasazo.play.videoplayer.music.model.Song;
import com.brasazo.play.videoplayer.music.media.AppUtils;
import com.brasazo.play.videoplayer.music.media.DialogUtils;
import com.brasazo.play.videoplayer.music.media.PlaybackQueue;
import com.brasazo.play.videoplayer.music.service.PlaybackService;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.WeakReference;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Intent action that makes initialize show the music list, and that makes setupSlidingPanel
     * open the panel expanded when the queue has a current song.
     */
    public static final String ACTION_EXPANDED_PANEL = "action_expanded_panel";
    public static boolean isActive = false;
    /**
     * Holds what bindService returned in onStart, and is set again when the connection arrives;
     * onStop reads it to decide whether to unbind.
     */
    private boolean serviceBound = false;
    private DrawerLayout drawerLayout;
    private SlidingUpPanelLayout slidingPanel;
    private PlaySongFragment panelFragment;
    private SharedPreferences preferences;
    /**
     * Null before onCreate and after onDestroy, so any code reaching it must check for null first.
     */
    public static MainHandler mainHandler;
    /**
     * Stays null until onServiceConnected runs; getCurrentPosition requires it to be set.
     */
    private PlaybackService playbackService;
    private c fullAd;
    private f nativeAd;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds because this connection is only used with the PlaybackService intent
            // bound in onStart.
            PlaybackService.PlaybackBinder binder = (PlaybackService.PlaybackBinder) service;
            playbackService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The binding stays registered until onStop unbinds it.
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // getString and the layouts then read resources through the context that
        // AppUtils.applyLanguage returns.
        super.attachBaseContext(AppUtils.applyLanguage(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // finish is passed to the builder as a callback; onBackPressed never calls finish or
        // super.onBackPressed itself.
        nativeAd = new f.a_2(this, getString(R.string.native_ad_id), this::finish)
                .a(false).b(false).a();
        preferences = AppUtils.getPreferences(this);
        // initialize reads preferences, so preferences must be assigned before this call.
        initialize();
        // Created after initialize, because the messages it handles use panelFragment and
        // slidingPanel, which initialize sets.
        mainHandler = new MainHandler(this);
        isActive = true;

        initFullAd();
    }

    private void initFullAd() {
        fullAd = c.a(this)
                .a(getResources().getString(R.string.full_ad_id))
                .b(false);
        fullAd.a();
    }

    private void initialize() {
        setupDrawer();
        loadPlaybackPrefs();
        // This must run before showMusicList or showVideoList, which set the height of
        // slidingPanel.
        setupSlidingPanel();
        // A pref_playing_type of 1, or the expand-panel action, shows music; every other value,
        // including the default 0, shows the video tabs.
        if (preferences.getInt("pref_playing_type", 0) == 1
                || (getIntent() != null && ACTION_EXPANDED_PANEL.equals(getIntent().getAction()))) {
            showMusicList();
        } else {
            showVideoList();
        }

    }

    private void showMusicList() {
        getSupportFragmentManager().beginTransaction().replace(R.id.content_layout, MainFragment.newInstance()).commit();
        // In music mode the collapsed panel is as tall as the playback controls; showVideoList
        // sets the height to 0 instead.
        slidingPanel.setPanelHeight(getResources().getDimensionPixelSize(R.dimen.playback_control_height));
        findViewById(R.id.fake_playback_control).setVisibility(View.VISIBLE);
        findViewById(R.id.nav_setting).setVisibility(View.VISIBLE);
    }

    private void showVideoList() {
        getSupportFragmentManager().beginTransaction().replace(R.id.content_layout, VideoTabsFragment.newInstance()).commit();
        slidingPanel.setPanelHeight(0);
        findViewById(R.id.fake_playback_control).setVisibility(View.GONE);
        findViewById(R.id.nav_setting).setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent playIntent = new Intent(this, PlaybackService.class);
        // The return value marks the binding as registered right away, so onStop unbinds it even
        // if the connection never arrives.
        serviceBound = bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Starting the service as well as binding it keeps it running after onStop unbinds.
        startService(playIntent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // serviceBound holds what bindService answered in onStart, so every registered binding is
        // unbound, whether or not the service has connected.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    private void loadPlaybackPrefs() {
        // These static PlaybackQueue flags are loaded once per onCreate, before any fragment is
        // attached.
        PlaybackQueue.isShuffle = preferences.getBoolean("pref_shuffle", false);
        // Read with the pairing PlaySongFragment.toggleRepeat saves them in.
        PlaybackQueue.isRepeatAll = preferences.getBoolean("pref_repeat_all", false);
        PlaybackQueue.isRepeatOne = preferences.getBoolean("pref_repeat_one", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Code 9 is sent to the service's handler only when a song is current (id not -1),
        // playback is paused and the service is running.
        if ((PlaybackQueue.currentSongId != -1) && PlaybackQueue.isPaused &&
                PlaybackService.isRunning) {
            PlaybackService.handler.sendEmptyMessage(9);
        }
    }

    @SuppressWarnings("unused")
    private void promptProUpgrade() {
        if (AppUtils.isPackageInstalled("com.brasazo.play.videoplayer.music.pro", getPackageManager())) return;
        SharedPreferences preferences = AppUtils.getPreferences(this);
        int time = preferences.getInt("pref_buy_pro_version", 1);
        if (time % 5 == 0)
            g.a(this, "com.brasazo.play.videoplayer.music.pro", 3);
        preferences.edit().putInt("pref_buy_pro_version", time + 1).apply();
    }

    private void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                R.string.drawer_open,
                R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // The toggle is only registered as a drawer listener; its two overrides just call super.
        drawerLayout.addDrawerListener(mDrawerToggle);
        // setup navigation item click event
        findViewById(R.id.nav_setting).setOnClickListener(this);
        findViewById(R.id.nav_rate).setOnClickListener(this);
        findViewById(R.id.nav_feedback).setOnClickListener(this);
        findViewById(R.id.nav_info).setOnClickListener(this);
        findViewById(R.id.nav_more_app).setOnClickListener(this);
        findViewById(R.id.nav_our_apps).setOnClickListener(this);
        findViewById(R.id.nav_video).setOnClickListener(this);
        findViewById(R.id.nav_music).setOnClickListener(this);
        findViewById(R.id.nav_pro).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Messages already queued on the old handler still run after this, and its weak reference
        // returns null once the activity has been collected.
        isActive = false;
        mainHandler = null;
        super.onDestroy();
    }

    /**
     * lock takes one of the DrawerLayout.LOCK_MODE_* values.
     */
    public void setDrawerLock(int lock) {
        drawerLayout.setDrawerLockMode(lock);
    }

    public void openDrawer() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    @Override
    public void onBackPressed() {
        // Back is handled by the first step that applies, each of which returns: open drawer,
        // expanded panel, open search in the current video fragment, then the fragment back stack.
        // Only when none applies is nativeAd.a() consulted.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
            return;
        }
        // Close the sliding panel first
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            // Sometimes we show ads !
            if (System.currentTimeMillis() % 5 == 0) {
                // Runs when the millisecond clock ends in 0 or 5, for example 1230 % 5 = 0, so
                // about one collapse in five.
                showFullAd();
            }
            return;
        }

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        // A true result from closeSearch ends back handling here; false falls through to the back
        // stack.
        if (fragment instanceof FolderVideoListFragment && ((FolderVideoListFragment) fragment).closeSearch()) {
            return;
        } else if (fragment instanceof VideoTabsFragment && ((VideoTabsFragment) fragment).closeSearch()) {
            return;
        }
        // Settings is the only screen here added with addToBackStack, so this pops back out of it.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return;
        }
        // A false result leaves the back press with no further effect.
        if (nativeAd.a()) {
            showFullAd();
        }
    }

    public void setPanelState(SlidingUpPanelLayout.PanelState state) {
        slidingPanel.setPanelState(state);
    }

    public void collapsePanel() {
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    private void setupSlidingPanel() {
        slidingPanel = findViewById(R.id.sliding_layout);
        // The panel opens expanded only for the expand-panel action with a non-empty queue and a
        // current index other than -1.
        if (getIntent() != null && ACTION_EXPANDED_PANEL.equals(getIntent().getAction())) {
            if (!PlaybackQueue.songs.isEmpty() && PlaybackQueue.currentIndex != -1) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                panelFragment = PlaySongFragment.newInstance(true);
            } else {
                panelFragment = PlaySongFragment.newInstance();
            }
        } else {
            panelFragment = PlaySongFragment.newInstance();
        }
        // The same panelFragment instance stays in the field, and the slide listener and message
        // methods all call it.
        getSupportFragmentManager().beginTransaction().replace(R.id.dragView, panelFragment).commit();
        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                panelFragment.onPanelSlide(slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
                                            SlidingUpPanelLayout.PanelState newState) {
                // An expanded panel locks the drawer closed; any other state, including collapsed
                // and hidden, unlocks it.
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
                panelFragment.setPanelState(newState);
            }
        });
    }

    public int getCurrentPosition() {
        return playbackService.getCurrentPosition();
    }

    public PlaybackService getPlaybackService() {
        return playbackService;
    }

    @Override
    public void onClick(View v) {
        // Every click, including ids that no case matches, ends by closing the drawers.
        switch (v.getId()) {
            case R.id.nav_setting:
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_layout, SettingsFragment.newInstance())
                        .addToBackStack(null).commit();
                showFullAd();
                break;

            case R.id.nav_rate:
                AppUtils.openStore(this, getPackageName());
                break;

            case R.id.nav_pro:
                AppUtils.openStore(this, "com.brasazo.play.videoplayer.music.pro");
                break;

            case R.id.nav_feedback:
                AppUtils.sendFeedback(this, getString(R.string.app_name), "feedback@app.example");
                break;

            case R.id.nav_info:
                try {
                    // If looking up the app's own package throws NameNotFoundException, the stack
                    // trace is printed and no dialog is shown.
                    String msg = getString(R.string.msg_about) + ": " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    DialogUtils.showMessageDialog(
                            this,
                            getString(R.string.menu_about),
                            msg,
                            null
                    );
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.nav_music:
                // Switching only when the other list is shown means a repeat tap neither rebuilds
                // the fragment nor calls showFullAd.
                if (!(getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof MainFragment)) {
                    showMusicList();
                    showFullAd();
                }
                break;

            case R.id.nav_video:
                if (!(getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof VideoTabsFragment)) {
                    showVideoList();
                    showFullAd();
                }
                break;

            case R.id.nav_our_apps:
                g.a(getSupportFragmentManager());
                break;

            case R.id.nav_more_app:
                AppUtils.openMoreApps(this);
                break;

        }
        drawerLayout.closeDrawers();
    }

    public void showFullAd() {
        // fullAd is assigned in initFullAd at the end of onCreate, so calls made before that do
        // nothing.
        if (fullAd != null) {
            fullAd.b();
        }
    }

    private void refreshHistory() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (fragment instanceof MainFragment) {
            ((MainFragment) fragment).refreshHistoryTab();
        }
    }

    private void updateProgress(long[] progress) {
        panelFragment.updateProgress(progress);
    }

    public void updatePanel() {
        panelFragment.updateSongInfo();
    }

    /**
     * The panel always refreshes; the content fragment is told only when it is a DetailFragment or
     * a MainFragment.
     */
    public void onSongChanged(Song item, boolean deleted) {
        panelFragment.updateSongInfo();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (fragment instanceof DetailFragment) {
            ((DetailFragment) fragment).updateSong(item, deleted);
        } else if (fragment instanceof MainFragment) {
            ((MainFragment) fragment).updateSongInCurrentTab(item, deleted);
        }
    }

    /**
     * Reached for message codes 12 and 13.
     */
    private void onPlaybackStateChanged() {
        panelFragment.refreshAll();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (fragment instanceof MainFragment) {
            ((MainFragment) fragment).scrollCurrentTabToPlayingSong();
        } else if (fragment instanceof DetailFragment) {
            ((DetailFragment) fragment).scrollToPlayingSong();
        }
    }

    private void onServiceMessage(Message msg) {
        panelFragment.updateSongInfoFromService();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (fragment instanceof MainFragment) {
            // A non-null obj must be a Song and is removed from the tab; null only updates the
            // playing song.
            if (msg.obj != null) {
                ((MainFragment) fragment).removeSongFromCurrentTab((Song) msg.obj);
            } else {
                ((MainFragment) fragment).updatePlayingSongInCurrentTab();
            }
        } else if (fragment instanceof DetailFragment) {
            ((DetailFragment) fragment).handleSongMessage(msg);
        }
    }

    public void onFavoritesChanged() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (fragment instanceof MainFragment) {
            ((MainFragment) fragment).refreshFavoritesTab();
        }
    }

    public void onPlaylistChanged() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (fragment instanceof MainFragment) {
            ((MainFragment) fragment).refreshPlaylistsTab();
        } else if (fragment instanceof PlaylistDetailFragment) {
            ((PlaylistDetailFragment) fragment).refreshSongList();
        }
    }

    /**
     * The no-argument Handler constructor binds it to the looper of the creating thread, which is
     * the main thread when onCreate creates it. Through the weak reference the activity can be
     * collected while messages are pending, and each case checks the reference before using it.
     */
    public static class MainHandler extends Handler {
        WeakReference<MainActivity> activityRef;

        MainHandler(MainActivity activity) {
            super();
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Code 11 goes to onServiceMessage, 12 and 13 to onPlaybackStateChanged, 14 to
            // updateProgress and 15 to refreshHistory; any other code is ignored.
            switch (msg.what) {
                case 12:
                case 13:
                    if (activityRef.get() != null) {
                        activityRef.get().onPlaybackStateChanged();
                    }
                    break;

                case 14:
                    if (activityRef.get() != null) {
                        // msg.obj must be a long[] here, or the cast throws.
                        activityRef.get().updateProgress((long[]) msg.obj);
                    }
                    break;

                case 15:
                    if (activityRef.get() != null) {
                        activityRef.get().refreshHistory();
                    }
                    break;

                case 11:
                    if (activityRef.get() != null) {
                        activityRef.get().onServiceMessage(msg);
                    }
                    break;
            }
        }
    }
}
