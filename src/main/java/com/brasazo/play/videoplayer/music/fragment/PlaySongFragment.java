/*
 * Builds the sliding player panel and keeps it in step with the static PlaybackQueue state. The
 * panel has a three-page ViewPager (visualizer, now-playing, queue), a small control bar and a
 * full control area. Button clicks in onClick go to PlaybackControls, or to toggles that flip
 * PlaybackQueue flags, save them to SharedPreferences and broadcast a widget refresh, or to
 * MainActivity for panel changes. Outside code pushes changes in through updateSongInfo,
 * updateSongInfoFromService, refreshAll, updateProgress, setPanelState and onPanelSlide, and these
 * rely on the views bound in onViewCreated. Each child page is found by the tag its adapter gives
 * it, so a page that does not exist is skipped. Seek bar drags reach PlaybackService's handler as
 * numbered messages.
 */
package com.brasazo.play.videoplayer.music.fragment;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.activity.MainActivity;
import com.brasazo.play.videoplayer.music.controls.PlaybackControls;
import com.brasazo.play.videoplayer.music.model.Song;
import com.brasazo.play.videoplayer.music.media.AppUtils;
import com.brasazo.play.videoplayer.music.media.DialogUtils;
import com.brasazo.play.videoplayer.music.media.MediaStoreQuery;
import com.brasazo.play.videoplayer.music.media.PlaybackQueue;
import com.brasazo.play.videoplayer.music.receiver.MusicWidgetProvider;
import com.brasazo.play.videoplayer.music.service.PlaybackService;
import com.brasazo.play.videoplayer.music.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Container for ViewPager Player (Visualizer, Playing, Queue)
 * Handles control play/pause, repeat, shuffle buttons and update playback info,
 * it communicates to {@link com.brasazo.play.videoplayer.music.fragment.PlaybackFragment}
 * and {@link MusicListFragment}
 */
public class PlaySongFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

  /**
   * Argument key read in onCreate to decide whether the panel opens already expanded.
   */
  public static final String KEY_PANEL_EXPANDED = "panelExpanded";

  /**
   * Returned by the adapter's getCount; the three page constants below are the positions 0 to 2
   * and also the suffix of each page fragment's tag.
   */
  public static final int PAGE_COUNT = 3;

  public static final int PAGE_LEFT = 0;
  public static final int PAGE_CENTER = 1;
  public static final int PAGE_RIGHT = 2;

  /**
   * Controls come in pairs, one plain and one with a playback prefix, and the update methods set
   * both members of each pair together.
   */
  private ImageView playPauseButton;
  private ImageView repeatButton;
  private ImageView shuffleButton;
  private ImageView playbackPlayPauseButton;

  private TextView songTitle;
  private TextView songArtist;
  private TextView playbackSongTitle;
  private TextView playbackSongArtist;

  private TextView currentDurationText;
  private TextView durationText;

  /**
   * Two layouts cross-faded by setPanelState and onPanelSlide: playbackControlsLayout is opaque
   * when collapsed and playSongLayout when expanded.
   */
  private View playbackControlsLayout;
  private View playSongLayout;

  private ProgressBar progressBar;

  private CircleImageView playbackSongThumbnail;

  private SeekBar durationSeekBar;

  /**
   * updatePlayPauseButtons starts rotateAnimation on this view while playing and clears it when
   * paused.
   */
  private View songBackground;
  private Animation rotateAnimation;

  /**
   * Set from arguments in onCreate; stays false when the fragment comes from the no-argument
   * newInstance.
   */
  private boolean panelExpanded = false;

  private SharedPreferences preferences;

  /**
   * Track length from the last updateProgress call, 0 until then; used to turn seek bar positions
   * back into a time.
   */
  private long duration = 0;

  public static PlaySongFragment newInstance() {
    return new PlaySongFragment();
  }

  /**
   * The flag goes into the arguments Bundle so it is still there when the framework recreates the
   * fragment.
   */
  public static PlaySongFragment newInstance(boolean expanded) {
    Bundle args = new Bundle();
    args.putBoolean(KEY_PANEL_EXPANDED, expanded);
    PlaySongFragment fragment = new PlaySongFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      panelExpanded = getArguments().getBoolean(KEY_PANEL_EXPANDED);
    }
    // Kept for the shuffle and repeat toggles, which save each new setting here.
    preferences = AppUtils.getPreferences(getActivity());
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_play_song, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    bindViews(view);
  }

  /**
   * Wires every view and listener, then fills the song info and sets the starting panel state; the
   * public update methods need these fields to be set first.
   */
  private void bindViews(View rootView) {
    ViewPager viewPager = rootView.findViewById(R.id.view_pager);
    // Child fragment manager, so the pages belong to this fragment and the find methods can look
    // them up through it.
    viewPager.setAdapter(new PlayerPagerAdapter(getChildFragmentManager()));
    CirclePageIndicator circlePageIndicator = rootView.findViewById(R.id.circle_page_indicator);
    circlePageIndicator.setViewPager(viewPager);
    // Opens on the now-playing page instead of the visualizer on the left.
    viewPager.setCurrentItem(PAGE_CENTER);

    playPauseButton = rootView.findViewById(R.id.iv_play_pause);
    playbackPlayPauseButton = rootView.findViewById(R.id.iv_play_pause_playback);

    songTitle = rootView.findViewById(R.id.song_title);
    playbackSongTitle = rootView.findViewById(R.id.playback_song_title);

    songArtist = rootView.findViewById(R.id.song_artist);
    playbackSongArtist = rootView.findViewById(R.id.playback_song_artist);

    playbackSongThumbnail = rootView.findViewById(R.id.playback_song_thumbnail);

    playbackControlsLayout = rootView.findViewById(R.id.playback_controls_layout);
    playSongLayout = rootView.findViewById(R.id.play_song_layout);

    songBackground = rootView.findViewById(R.id.song_background);

    progressBar = rootView.findViewById(R.id.song_progress_normal);

    shuffleButton = rootView.findViewById(R.id.iv_shuffle);
    repeatButton = rootView.findViewById(R.id.iv_repeat);

    durationSeekBar = rootView.findViewById(R.id.seek_bar_duration);
    currentDurationText = rootView.findViewById(R.id.text_current_duration);
    durationText = rootView.findViewById(R.id.text_duration);
    // Selected state lets the title scroll as a marquee if its layout asks for one.
    playbackSongTitle.setSelected(true);
    durationSeekBar.setOnSeekBarChangeListener(this);

    rootView.findViewById(R.id.btn_play_pause).setOnClickListener(this);
    rootView.findViewById(R.id.btn_play_pause_playback).setOnClickListener(this);

    rootView.findViewById(R.id.btn_back).setOnClickListener(this);
    rootView.findViewById(R.id.btn_timer).setOnClickListener(this);

    rootView.findViewById(R.id.btn_next_song).setOnClickListener(this);
    rootView.findViewById(R.id.btn_pre_song).setOnClickListener(this);

    rootView.findViewById(R.id.btn_next_song_playback).setOnClickListener(this);
    rootView.findViewById(R.id.btn_pre_song_playback).setOnClickListener(this);

    rootView.findViewById(R.id.btn_shuffle).setOnClickListener(this);
    rootView.findViewById(R.id.btn_repeat).setOnClickListener(this);

    rootView.findViewById(R.id.ll_playback_control).setOnClickListener(this);

    // Loaded once here and reused on every play state change.
    rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate1);
    // Fills the views from the queue at once; any page that the lookups cannot find is skipped.
    updateSongInfo();

    // When not expanded, the full player starts transparent to match the collapsed panel.
    if (panelExpanded) {
      setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    } else {
      playSongLayout.setAlpha(0);
    }

    refreshFavoriteIcon();
  }

  /**
   * Update song information like title, artist, album_id art when change song.
   * It also manage favorite icon and notifies the {@link PlaybackFragment}
   * and {@link MusicListFragment}
   */
  public void updateSongInfo() {
    // Only runs with a non-empty queue and an index below its size. A negative index, such as -1
    // before any song is chosen, is reset to the first song, and the service is started with
    // action_init_player. An index past the end skips every view update, but the queue page is
    // still refreshed below.
    if (!PlaybackQueue.songs.isEmpty() && PlaybackQueue.currentIndex < PlaybackQueue.songs.size()) {
      if (PlaybackQueue.currentIndex < 0) {
        PlaybackQueue.currentIndex = 0;
        PlaybackQueue.currentSongId = PlaybackQueue.songs.get(0).getId();
        Intent intent = new Intent(getActivity(), PlaybackService.class);
        intent.setAction("action_init_player");
        requireActivity().startService(intent);
      }

      final Song song = PlaybackQueue.songs.get(PlaybackQueue.currentIndex);

      songTitle.setText(song.getTitle());
      playbackSongTitle.setText(song.getTitle());
      songArtist.setText(song.getArtist());
      playbackSongArtist.setText(song.getArtist());

      PlaybackFragment nowPlayingFragment = findNowPlayingFragment();
      // loadImageSync blocks the calling thread until the art is decoded or fails. A null result
      // hides the small thumbnail and is still passed to the now-playing page.
      Bitmap bitmap = ImageLoader.getInstance().loadImageSync(MediaStoreQuery.getAlbumArtUri(song.getAlbumId()).toString());

      if (bitmap != null) {
        playbackSongThumbnail.setVisibility(View.VISIBLE);
        playbackSongThumbnail.setImageBitmap(bitmap);
      } else {
        playbackSongThumbnail.setVisibility(View.GONE);
      }

      if (nowPlayingFragment != null) {
        nowPlayingFragment.setAlbumArt(bitmap, song.getTitle());
      }

      //If playing -> pause image, else play image.
      updatePlayPauseButtons();

      refreshFavoriteIcon();
      updateShuffleButton();
    }

    // Runs even when the queue is empty, so the list page reloads its adapter in every case.
    MusicListFragment queueFragment = findQueueFragment();
    if (queueFragment != null) {
      queueFragment.refreshAdapter();
    }
  }

  /**
   * Update song information like title, artist, album_id art when change song (from service)
   * It also manage favorite icon and notifies the {@link PlaybackFragment}
   * and {@link MusicListFragment}
   */
  public void updateSongInfoFromService() {
    // Same steps as updateSongInfo. The only difference is at the end, where the queue page
    // highlights the playing row instead of reloading its adapter.
    if (!PlaybackQueue.songs.isEmpty() && PlaybackQueue.currentIndex < PlaybackQueue.songs.size()) {
      if (PlaybackQueue.currentIndex < 0) {
        PlaybackQueue.currentIndex = 0;
        PlaybackQueue.currentSongId = PlaybackQueue.songs.get(0).getId();
        Intent intent = new Intent(getActivity(), PlaybackService.class);
        intent.setAction("action_init_player");
        requireActivity().startService(intent);
      }

      final Song song = PlaybackQueue.songs.get(PlaybackQueue.currentIndex);

      songTitle.setText(song.getTitle());
      playbackSongTitle.setText(song.getTitle());
      songArtist.setText(song.getArtist());
      playbackSongArtist.setText(song.getArtist());

      PlaybackFragment nowPlayingFragment = findNowPlayingFragment();
      Bitmap bitmap = ImageLoader.getInstance().loadImageSync(MediaStoreQuery.getAlbumArtUri(song.getAlbumId()).toString());

      if (bitmap != null) {
        playbackSongThumbnail.setVisibility(View.VISIBLE);
        playbackSongThumbnail.setImageBitmap(bitmap);
      } else {
        playbackSongThumbnail.setVisibility(View.GONE);
      }

      if (nowPlayingFragment != null) {
        nowPlayingFragment.setAlbumArt(bitmap, song.getTitle());
      }

      //If playing -> pause image, else play image.
      updatePlayPauseButtons();

      refreshFavoriteIcon();
      updateShuffleButton();
    }

    // Runs even when the queue is empty or the index is out of range.
    MusicListFragment queueFragment = findQueueFragment();
    if (queueFragment != null) {
      queueFragment.highlightPlaying();
    }
  }

  /**
   * Refresh favorite icon via the {@link PlaybackFragment}
   */
  private void refreshFavoriteIcon() {
    PlaybackFragment nowPlayingFragment = findNowPlayingFragment();
    if (nowPlayingFragment != null) {
      nowPlayingFragment.updateFavoriteIcon();
    }
  }

  /**
   * Redraws state-driven controls without touching song text or art: the queue highlight and the
   * play/pause, shuffle and repeat icons.
   */
  public void refreshAll() {
    MusicListFragment queueFragment = findQueueFragment();
    if (queueFragment != null) {
      queueFragment.restoreHighlight();
    }
    updatePlayPauseButtons();
    updateShuffleButton();
    updateRepeatButton();
  }

  /**
   * Each icon shows the action a tap will take, so a paused queue shows play. The page gets
   * isPaused itself, so setRotating receives true when paused.
   */
  private void updatePlayPauseButtons() {
    if (PlaybackQueue.isPaused) {
      playPauseButton.setImageResource(R.drawable.ic_play);
      playbackPlayPauseButton.setImageResource(R.drawable.ic_play);
      songBackground.clearAnimation();
    } else {
      playPauseButton.setImageResource(R.drawable.ic_pause);
      playbackPlayPauseButton.setImageResource(R.drawable.ic_pause);
      songBackground.startAnimation(rotateAnimation);
    }

    PlaybackFragment nowPlayingFragment = findNowPlayingFragment();
    if (nowPlayingFragment != null) {
      nowPlayingFragment.setRotating(PlaybackQueue.isPaused);
    }
  }

  private VisualizerFragment findVisualizerFragment() {
    if (!isAdded()) {
      return null;
    }

    // FragmentPagerAdapter tags each page "android:switcher:" plus pager id plus ":" plus
    // position. The result is null when this fragment is not added, when the page has not been
    // created, or when the page holds another type. The two finders below work the same way.
    Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + PAGE_LEFT);

    if (fragment instanceof VisualizerFragment) {
      return ((VisualizerFragment) fragment);
    } else {
      return null;
    }
  }

  private PlaybackFragment findNowPlayingFragment() {
    if (!isAdded()) {
      return null;
    }

    Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + PAGE_CENTER);

    if (fragment instanceof PlaybackFragment) {
      return ((PlaybackFragment) fragment);
    } else {
      return null;
    }
  }

  private MusicListFragment findQueueFragment() {
    if (!isAdded()) {
      return null;
    }

    Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + PAGE_RIGHT);

    if (fragment instanceof MusicListFragment) {
      return ((MusicListFragment) fragment);
    } else {
      return null;
    }
  }

  /**
   * Only EXPANDED and COLLAPSED change anything; other states leave the alphas as they are.
   * Expanding also sets the small layout to GONE, and onPanelSlide undoes that.
   */
  public void setPanelState(SlidingUpPanelLayout.PanelState panelState) {
    if (panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
      playbackControlsLayout.setAlpha(0.0f);
      playbackControlsLayout.setVisibility(View.GONE);
      playSongLayout.setAlpha(1.0f);
    } else if (panelState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
      playbackControlsLayout.setAlpha(1.0f);
      playSongLayout.setAlpha(0.0f);
    }
  }

  /**
   * slideOffset comes from the panel, 0 when collapsed and 1 when expanded. For example, 0.25
   * gives the small controls alpha 0.75 and the full player 0.25. Visibility is restored first
   * because setPanelState(EXPANDED) left the layout GONE.
   */
  public void onPanelSlide(float slideOffset) {
    if (playbackControlsLayout.getVisibility() == View.GONE) {
      playbackControlsLayout.setVisibility(View.VISIBLE);
    }
    playbackControlsLayout.setAlpha(1 - slideOffset);
    playSongLayout.setAlpha(slideOffset);
  }

  /**
   * OnClick handler
   */
  @Override
  public void onClick(View v) {
    // Matching buttons from both layouts share a case, so they behave the same.
    switch (v.getId()) {
      case R.id.btn_back:
        ((MainActivity) requireActivity()).setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        // A full ad shows when the current millisecond count is divisible by 5, about one press in
        // five; the timer button below uses 2, about one in two.
        if (System.currentTimeMillis() % 5 == 0) {
          ((MainActivity) requireActivity()).showFullAd();
        }
        break;
      case R.id.btn_timer:
        DialogUtils.showTimerDialog(getActivity());
        if (System.currentTimeMillis() % 2 == 0) {
          ((MainActivity) requireActivity()).showFullAd();
        }
        break;
      case R.id.btn_next_song_playback:
      case R.id.btn_next_song:
        PlaybackControls.next(getActivity());
        break;
      case R.id.btn_pre_song:
      case R.id.btn_pre_song_playback:
        PlaybackControls.previous(getActivity());
        break;
      case R.id.btn_shuffle:
        toggleShuffle();
        break;
      case R.id.btn_repeat:
        toggleRepeat();
        break;
      case R.id.btn_play_pause:
      case R.id.btn_play_pause_playback:
        // Chooses from the shared isPaused flag, not from the icon shown.
        if (PlaybackQueue.isPaused) {
          PlaybackControls.play(getActivity());
        } else {
          PlaybackControls.pause(getActivity());
        }
        break;
      case R.id.ll_playback_control:
        // Expands only under MainActivity and with songs queued, so a tap with an empty queue does
        // nothing.
        if (getActivity() instanceof MainActivity && !PlaybackQueue.songs.isEmpty()) {
          ((MainActivity) getActivity()).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
        break;
    }
  }

  /**
   * Use to control repeat, update repeat button's icon and preference,
   * notifies to {@link PlaybackService}
   */
  private void toggleRepeat() {
    // The cycle is: neither flag, then isRepeatAll only, then both flags, then neither. Only the
    // last two steps notify the service, and the first step leaves isRepeatOne as it was.
    if (PlaybackQueue.isRepeatAll) {
      if (PlaybackQueue.isRepeatOne) {
        PlaybackQueue.isRepeatAll = false;
        PlaybackQueue.isRepeatOne = false;
        repeatButton.setImageResource(R.drawable.ic_non_repeat);
        // Message 10 carries the new repeat-one value as its obj.
        PlaybackService.handler.sendMessage(PlaybackService.handler.obtainMessage(10, false));
      } else {
        PlaybackQueue.isRepeatAll = true;
        PlaybackQueue.isRepeatOne = true;
        repeatButton.setImageResource(R.drawable.ic_repeat_one);
        PlaybackService.handler.sendMessage(PlaybackService.handler.obtainMessage(10, true));
      }
    } else {
      PlaybackQueue.isRepeatAll = true;
      repeatButton.setImageResource(R.drawable.ic_repeat_all);
    }

    // Both flags are saved after every step, and then the widget is told to redraw.
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean("pref_repeat_one", PlaybackQueue.isRepeatOne);
    editor.putBoolean("pref_repeat_all", PlaybackQueue.isRepeatAll);
    editor.apply();
    sendWidgetUpdate();
  }

  /**
   * Use to control shuffle, update shuffle button's icon and preference,
   * notifies to {@link PlaybackQueue}
   */
  private void toggleShuffle() {
    // The flag is flipped and saved before rebuildPlayOrder, so the order is rebuilt under the new
    // setting.
    PlaybackQueue.isShuffle = !PlaybackQueue.isShuffle;
    preferences.edit().putBoolean("pref_shuffle", PlaybackQueue.isShuffle).apply();
    PlaybackQueue.rebuildPlayOrder();
    updateShuffleButton();
    sendWidgetUpdate();
  }

  public void updateShuffleButton() {
    if (PlaybackQueue.isShuffle) {
      shuffleButton.setImageResource(R.drawable.ic_shuffle);
    } else {
      shuffleButton.setImageResource(R.drawable.ic_non_shuffle);
    }
  }

  /**
   * The repeat-one icon needs both flags set; isRepeatAll alone gives the repeat-all icon, and
   * anything else gives the off icon.
   */
  private void updateRepeatButton() {
    if (PlaybackQueue.isRepeatOne && PlaybackQueue.isRepeatAll) {
      repeatButton.setImageResource(R.drawable.ic_repeat_one);
    } else if (PlaybackQueue.isRepeatAll) {
      repeatButton.setImageResource(R.drawable.ic_repeat_all);
    } else {
      repeatButton.setImageResource(R.drawable.ic_non_repeat);
    }
  }

  /**
   * Sends an update broadcast listing this app's widget ids to MusicWidgetProvider. It is skipped
   * when getContext is null, which happens while the fragment is detached.
   */
  private void sendWidgetUpdate() {
    if (getContext() == null) {
      return;
    }

    ComponentName thisWidget = new ComponentName(getContext(), MusicWidgetProvider.class);
    AppWidgetManager manager = AppWidgetManager.getInstance(getContext());
    int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
    Intent intent = new Intent(getContext(), MusicWidgetProvider.class);
    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
    requireActivity().sendBroadcast(intent);
  }

  /**
   * Use {@link ViewPager} to manage visualizer / playing / queue views.
   */
  private class PlayerPagerAdapter extends FragmentPagerAdapter {

    /**
     * Takes the child fragment manager from bindViews, so the page tags are looked up under this
     * fragment.
     */
    PlayerPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    /**
     * The adapter calls this only when no fragment with the page's tag exists yet, and otherwise
     * reuses the existing one. That reuse is why the find methods can reach the pages by tag.
     * getCount keeps positions within 0 to 2, so the null default is never asked for.
     */
    @Override
    public Fragment getItem(int position) {
      switch (position) {
        case PAGE_LEFT:
          return new VisualizerFragment();
        case PAGE_CENTER:
          return PlaybackFragment.newInstance();
        case PAGE_RIGHT:
          return MusicListFragment.newInstance();
        default:
          return null;
      }
    }

    @Override
    public int getCount() {
      return PAGE_COUNT;
    }
  }

  /**
   * Re-reads the static shuffle and repeat flags each time the fragment resumes so the icons match
   * them. The visualizer page is rebound if it exists.
   */
  @Override
  public void onResume() {
    super.onResume();
    updateShuffleButton();
    updateRepeatButton();

    VisualizerFragment visualizerFragment = findVisualizerFragment();
    if (visualizerFragment != null) {
      visualizerFragment.bindVisualizer();
    }
  }

  //ON PROGRESS SEEKBAR
  public void updateProgress(long[] progressDuration) {
    // progressDuration holds the elapsed time at index 0 and the total at index 1. The total is
    // stored for seek conversions, and one percentage drives both the seek bar and the progress
    // bar.
    duration = progressDuration[1];
    //update progress duration and seekbar
    currentDurationText.setText(AppUtils.formatDuration(progressDuration[0]));
    durationText.setText(AppUtils.formatDuration(progressDuration[1]));
    int progress = AppUtils.getProgressPercentage(progressDuration[0], duration);
    durationSeekBar.setProgress(progress);
    progressBar.setProgress(progress);
  }

  /**
   * Fires for user drags and for setProgress calls from updateProgress alike. It converts the
   * bar's position back to a time using the stored duration, cast to int.
   */
  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    //if seekTo -> notify to textview
    currentDurationText.setText(AppUtils.formatDuration(AppUtils.progressToTimer(seekBar.getProgress(), (int) duration)));
  }

  /**
   * Sends message 8 with the current position as arg1 when a drag starts. Nothing is sent while
   * the service is preparing or not yet prepared.
   */
  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    if (!PlaybackService.isPreparing) {
      if (PlaybackService.isPrepared) {
        PlaybackService.handler.sendMessage(PlaybackService.handler.obtainMessage(8, durationSeekBar.getProgress(), 0));
      }
    }
  }

  /**
   * Sends message 7 with the final position as arg1 only once the service is prepared. The time
   * label is still updated when not prepared, but not while preparing.
   */
  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    if (!PlaybackService.isPreparing) {
      if (PlaybackService.isPrepared) {
        PlaybackService.handler.sendMessage(PlaybackService.handler.obtainMessage(7, durationSeekBar.getProgress(), 0));
      }
      currentDurationText.setText(AppUtils.formatDuration(AppUtils.progressToTimer(durationSeekBar.getProgress(), (int) duration)));
    }
  }
}
