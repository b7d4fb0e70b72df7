/*
 * Shows the now-playing panel for the song at PlaybackQueue.currentIndex in the shared
 * PlaybackQueue.songs list. The panel holds the album art, or an ad container when no art loads,
 * plus a rotating background and controls for equalizer, volume, add-to-playlist, share and
 * favorite. bindViews wires every control to onClick and fills the art once, while the public
 * methods refresh art, rotation and the favorite icon later. Each song lookup first checks that
 * currentIndex is inside the list. Favorites are one string in shared preferences under
 * pref_list_favorites, made of song ids that each end in a comma.
 */
package com.brasazo.play.videoplayer.music.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bsoft.core.g;
import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.activity.MainActivity;
import com.brasazo.play.videoplayer.music.media.AppUtils;
import com.brasazo.play.videoplayer.music.media.DialogUtils;
import com.brasazo.play.videoplayer.music.media.LogUtils;
import com.brasazo.play.videoplayer.music.media.MediaStoreQuery;
import com.brasazo.play.videoplayer.music.media.PlaybackQueue;
import com.brasazo.play.videoplayer.music.media.ToastUtils;
import com.brasazo.play.videoplayer.music.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PlaybackFragment extends Fragment implements View.OnClickListener, PlaylistDialog.PlaylistListener {
    private View songBackground;
    /**
     * Placeholder icon shown when there is no art and the ad callback has not reported a load.
     */
    private View musicIcon;
    /**
     * Made visible only by the ad callback, and its visibility decides whether the placeholder
     * icon may come back.
     */
    private View removeAdsText;
    /**
     * Container handed to the com.bsoft.core builder; emptied whenever real art is shown.
     */
    private FrameLayout nativeAdHolder;
    private CircleImageView songThumb;
    private Animation rotateAnimation;
    private ImageView likeButton;
    /**
     * Read by toggleFavorite and updateFavoriteIcon for the favorites string.
     */
    private SharedPreferences preferences;

    public static PlaybackFragment newInstance() {
        return new PlaybackFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded in onCreate, before any view exists, so the favorite methods can use it once
        // buttons are bound.
        preferences = AppUtils.getPreferences(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playback, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    private void bindViews(View view) {
        nativeAdHolder = view.findViewById(R.id.native_ad_holder);
        removeAdsText = view.findViewById(R.id.text_remove_ads);
        removeAdsText.setOnClickListener(this);
        songThumb = view.findViewById(R.id.song_thumb);

        // Loaded once and reused by every setRotating call.
        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
        songBackground = view.findViewById(R.id.song_background);
        musicIcon = view.findViewById(R.id.ic_music);
        likeButton = view.findViewById(R.id.btn_like);
        likeButton.setOnClickListener(this);

        view.findViewById(R.id.btn_equalizer).setOnClickListener(this);
        view.findViewById(R.id.btn_volume).setOnClickListener(this);
        view.findViewById(R.id.btn_add_to_playlist).setOnClickListener(this);
        view.findViewById(R.id.btn_share).setOnClickListener(this);
        view.findViewById(R.id.btn_remove_ads).setOnClickListener(this);

        // Runs only after all views are found, because updateAlbumArt writes to songThumb,
        // musicIcon and the ad views.
        updateAlbumArt();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Brings the spin back in line with PlaybackQueue.isPaused each time the fragment returns
        // to the foreground.
        setRotating(PlaybackQueue.isPaused);
    }

    public void updateAlbumArt() {
        // With an empty queue or an out-of-range index nothing changes, so the previous art stays
        // on screen.
        if (PlaybackQueue.currentIndex >= 0
                && PlaybackQueue.songs.size() > 0
                && PlaybackQueue.currentIndex < PlaybackQueue.songs.size()) {

            long albumId = PlaybackQueue.songs.get(PlaybackQueue.currentIndex).getAlbumId();
            songThumb.setImageBitmap(null);
            // loadImageSync decodes on the calling thread and yields null when the album has no
            // art, which picks the branch below.
            Bitmap imageBitmap = ImageLoader.getInstance().loadImageSync(MediaStoreQuery.getAlbumArtUri(albumId).toString());
            if (imageBitmap != null) {
                musicIcon.setVisibility(View.INVISIBLE);
                songThumb.setVisibility(View.VISIBLE);
                songThumb.setImageBitmap(imageBitmap);
                // Art takes the slot: any ad views are removed and the prompt text is hidden.
                nativeAdHolder.removeAllViews();
                removeAdsText.setVisibility(View.GONE);
            } else {
                // The placeholder returns only while the ad prompt is hidden, so a loaded ad keeps
                // its place.
                if (removeAdsText.getVisibility() != View.VISIBLE) {
                    musicIcon.setVisibility(View.VISIBLE);
                }
                songThumb.setVisibility(View.GONE);
                loadNativeAd();
            }
        }
    }

    public void setAlbumArt(final Bitmap albumArtwork, String songTitle) {
        // Same visibility rules as updateAlbumArt, but with a bitmap from the caller; any
        // exception, such as from views not yet bound, is printed and swallowed.
        try {
            songThumb.setImageBitmap(null);
            if (albumArtwork != null) {
                musicIcon.setVisibility(View.INVISIBLE);
                songThumb.setVisibility(View.VISIBLE);
                songThumb.setImageBitmap(albumArtwork);
                nativeAdHolder.removeAllViews();
                removeAdsText.setVisibility(View.GONE);
            } else {
                if (removeAdsText.getVisibility() != View.VISIBLE) {
                    musicIcon.setVisibility(View.VISIBLE);
                }
                songThumb.setVisibility(View.GONE);
                loadNativeAd();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadNativeAd() {
        // Builds an object from com.bsoft.core with the container, the ad layout and the
        // native_ad_id string.
        com.bsoft.core.d nativeAd = new com.bsoft.core.d.a_2(requireContext())
                .a(nativeAdHolder)
                .a(R.layout.layout_ad_native)
                .a(getString(R.string.native_ad_id))
                .a();

        // The no-argument callback shows the prompt text and hides the icon; the error callback
        // only shows the icon again.
        nativeAd.a(new com.bsoft.core.d.b() {
            @Override
            public void a() {
                removeAdsText.setVisibility(View.VISIBLE);
                musicIcon.setVisibility(View.GONE);
            }

            @Override
            public void a(int errorCode) {
                musicIcon.setVisibility(View.VISIBLE);
            }
        });

        // Called after the listener is set, so both callbacks are registered first.
        nativeAd.a();
    }

    public void setRotating(boolean isPaused) {
        // Null until bindViews runs, so early calls do nothing.
        if (songBackground != null) {
            if (isPaused) {
                songBackground.clearAnimation();
            } else {
                songBackground.startAnimation(rotateAnimation);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_equalizer:
                openEqualizer();
                break;
            case R.id.btn_volume:
                // After opening the dialog, showFullAd runs only when the current millisecond
                // count is even, so about half of the presses reach it.
                showVolumeDialog();
                //show ad
                //check and show full ad
                if (System.currentTimeMillis() % 2 == 0L) {
                    ((MainActivity) requireActivity()).showFullAd();
                }
                break;
            case R.id.btn_add_to_playlist:
                if (PlaybackQueue.currentIndex >= 0
                        && PlaybackQueue.songs.size() > 0
                        && PlaybackQueue.currentIndex < PlaybackQueue.songs.size()) {
                    // This fragment is passed as the listener, so the dialog reports back through
                    // onPlaylistSelected or onNewPlaylistCreated.
                    PlaylistDialog.newInstance(PlaybackQueue.songs.get(PlaybackQueue.currentIndex).getId(), this).show(requireActivity().getSupportFragmentManager(), null);
                }
                break;
            case R.id.btn_share:
                if (PlaybackQueue.currentIndex >= 0
                        && PlaybackQueue.songs.size() > 0
                        && PlaybackQueue.currentIndex < PlaybackQueue.songs.size()) {
                    AppUtils.shareFile(getActivity(), PlaybackQueue.songs.get(PlaybackQueue.currentIndex).getPath());
                }
                break;
            case R.id.btn_like:
                toggleFavorite();
                break;
            case R.id.btn_remove_ads:
            case R.id.text_remove_ads:
                // Both the button and the text send the same package name string to g.a.
                g.a(requireActivity(), "com.brasazo.play.videoplayer.music.pro");
                break;
            default:
                break;
        }
    }

    private void showVolumeDialog() {
        final AudioManager audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
        final int systemMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_change_volume, null);
        SeekBar volumeSeekBar = view.findViewById(R.id.seek_bar_volume);
        // The seek bar range equals the stream's step count, so one seek step is one volume step,
        // e.g. max 15 gives positions 0 to 15.
        volumeSeekBar.setMax(systemMaxVolume);
        volumeSeekBar.setProgress(currentVolume);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Tracks the volume step already applied, so each change moves the stream only by the
            // difference.
            int lastProgress = currentVolume;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: lastProgress 5 and progress 8 send three raise calls; progress 3 from 5
                // sends two lower calls.
                if (progress > lastProgress) {
                    for (int i = 0; i < progress - lastProgress; i++) {
                        // FLAG_REMOVE_SOUND_AND_VIBRATE stops each step from playing a tone or
                        // vibrating.
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                } else {
                    for (int i = 0; i < lastProgress - progress; i++) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                }

                lastProgress = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The buttons only call setProgress, which fires onProgressChanged, so they change the
        // stream volume the same way; the helpers stop at max and 0.
        view.findViewById(R.id.btn_volume_up).setOnClickListener(button -> incrementProgress(volumeSeekBar, systemMaxVolume, button));
        view.findViewById(R.id.btn_volume_down).setOnClickListener(button -> decrementProgress(volumeSeekBar, button));

        Dialog dialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setView(view)
                .create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
    }

    private static void incrementProgress(SeekBar seekBar, int max, View v) {
        int progress = seekBar.getProgress();
        if (progress < max) {
            seekBar.setProgress(++progress);
        }
    }

    private static void decrementProgress(SeekBar seekBar, View v) {
        int progress = seekBar.getProgress();
        if (progress > 0) {
            seekBar.setProgress(--progress);
        }
    }

    private void openEqualizer() {
        try {
            Intent effects = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            // Passes the playback service's audio session id so the effects panel targets this
            // player; the activity must be a MainActivity.
            effects.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, ((MainActivity) requireActivity()).getPlaybackService().getAudioSessionId());
            startActivityForResult(effects, 666);
        } catch (ActivityNotFoundException e) {
            LogUtils.log(e.toString());
            // When no app can show the effects panel, the panel collapses if the muted flag is
            // set; otherwise a toast reports the missing equalizer.
            if (PlaybackQueue.isMuted) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).collapsePanel();
                }
            } else {
                ToastUtils.showToast(getActivity(), R.string.msg_not_support_default_equalizer, Toast.LENGTH_SHORT);
            }
        }
    }

    private void toggleFavorite() {
        // Does nothing with an empty queue or an out-of-range index.
        if (PlaybackQueue.songs.size() <= PlaybackQueue.currentIndex || PlaybackQueue.currentIndex < 0) {
            return;
        }

        boolean like = true;
        // The trailing comma, plus a leading comma added to the stored string, makes the check
        // match whole ids only: ",3,17," does not contain ",7,".
        String songId = PlaybackQueue.songs.get(PlaybackQueue.currentIndex).getId() + ",";
        String favourite = preferences.getString("pref_list_favorites", "");
        if (!"".equals(favourite)) {
            if (("," + favourite).contains("," + songId)) {
                like = false;
                // Example: stored "3,7," and id "7," give ",3,7," then ",3," and, after the
                // leading comma is dropped, "3,".
                songId = ("," + favourite).replace("," + songId, ",").substring(1);
            } else {
                // Example: stored "3," and id "9," become "3,9,"; an empty store simply becomes
                // "9,".
                songId = favourite + songId;
            }
        }
        //change ic heart

        if (like) {
            likeButton.setImageResource(R.drawable.ic_btn_like_enable);
        } else {
            likeButton.setImageResource(R.drawable.ic_btn_like);
        }
        // The new string is saved with apply, then MainActivity is told through
        // onFavoritesChanged.
        preferences.edit().putString("pref_list_favorites", songId).apply();
        ((MainActivity) requireActivity()).onFavoritesChanged();

    }

    public void updateFavoriteIcon() {
        if (PlaybackQueue.currentIndex >= 0 && PlaybackQueue.currentIndex < PlaybackQueue.songs.size()) {

            String songId = PlaybackQueue.songs.get(PlaybackQueue.currentIndex).getId() + ",";
            String favourite = preferences.getString("pref_list_favorites", "");
            if (likeButton != null) {
                // Same whole-id match as toggleFavorite, so the icon agrees with what a toggle
                // would do.
                if (("," + favourite).contains("," + songId)) {
                    likeButton.setImageResource(R.drawable.ic_btn_like_enable);
                } else {
                    likeButton.setImageResource(R.drawable.ic_btn_like);
                }
            }
        } else {
            if (likeButton != null) {
                // With no valid current song the icon shows the unliked state.
                likeButton.setImageResource(R.drawable.ic_btn_like);
            }
        }
    }

    @Override
    public void onPlaylistSelected(final long playListId, final String playListName, final long songId) {
        // Asks before overwriting, and replacePlaylist runs only when the user confirms.
        DialogUtils.showConfirmDialog(getActivity(),
                getString(R.string.playlist_exist),
                getString(R.string.msg_overwrite),
                () -> replacePlaylist(playListId, playListName, songId));
    }

    private void replacePlaylist(long playListId, String playListName, long songId) {
        // The playlist is cleared first, so afterwards it holds only this song.
        MediaStoreQuery.clearPlaylist(getActivity(), playListId);
        MediaStoreQuery.addSongToPlaylist(getActivity(), playListName, songId);
        ((MainActivity) requireActivity()).onPlaylistChanged();
    }

    @Override
    public void onNewPlaylistCreated(String playListName, long songId) {
        // showFullAd is tried only when the song was added, but onPlaylistChanged runs either way.
        if (MediaStoreQuery.addSongToPlaylist(getActivity(), playListName, songId)) {
            //show ad
            //check and show full ad
            if (System.currentTimeMillis() % 2 == 0L) {
                ((MainActivity) requireActivity()).showFullAd();
            }
        }
        ((MainActivity) requireActivity()).onPlaylistChanged();
    }

    @Override
    public void onDestroyView() {
        // Drops the reference to the ad container when the view is torn down.
        nativeAdHolder = null;
        super.onDestroyView();
    }


}
