/*
 * Runs music playback as a service around one MediaPlayer that walks the shared PlaybackQueue.
 * Commands arrive as start intents, media-session callbacks and messages to the static handler.
 * Each one ends in play, pause, next, previous or stop, which update the PlaybackQueue flags and
 * call loadSong or startPlayer. loadSong resets the player and prepares asynchronously, and
 * onPrepared either starts playback or just reports the position, so the player state is split
 * across isPreparing, isPrepared and startWhenPrepared. Every state change is sent to
 * MainActivity's handler, the notification and the widget. The first start of each song saves the
 * resume point and the history to preferences.
 */
package com.brasazo.play.videoplayer.music.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.widget.Toast;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.activity.MainActivity;
import com.brasazo.play.videoplayer.music.media.AppUtils;
import com.brasazo.play.videoplayer.music.media.LogUtils;
import com.brasazo.play.videoplayer.music.media.MediaStoreQuery;
import com.brasazo.play.videoplayer.music.media.NotificationHelper;
import com.brasazo.play.videoplayer.music.media.PlaybackQueue;
import com.brasazo.play.videoplayer.music.media.ToastUtils;
import com.brasazo.play.videoplayer.music.model.Song;
import com.brasazo.play.videoplayer.music.receiver.MediaButtonIntentReceiver;
import com.brasazo.play.videoplayer.music.receiver.MusicWidgetProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays PlaybackQueue.songs[currentIndex] with one MediaPlayer. It is started with the actions
 * below (PlaybackControls, the notification, the widget) and bound by MainActivity; it reports to
 * MainActivity.mainHandler with 11 song changed, 12 playing, 13 paused, 14 long[]{position,
 * duration} about every second while playing and 15 history changed.
 */
public class PlaybackService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Intent actions handled by onStartCommand. Any other action, or none, only refreshes the
     * notification.
     */
    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_NEXT = "action_next";
    public static final String ACTION_PREVIOUS = "action_previous";
    public static final String ACTION_STOP = "action_stop";
    public static final String ACTION_INIT_PLAYER = "action_init_player";
    public static final String ACTION_PLAY_SHUFFLE_WIDGET = "action_play_shuffle_widget";
    public static final String ACTION_PLAY_REPEAT_WIDGET = "action_play_repeat_widget";

    private static final String CHANNEL_ID = "music_channel";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Milliseconds between progress messages (what 14) while a song plays.
     */
    private static final long PROGRESS_INTERVAL = 1000;

    /**
     * Static flags that mirror the service and player state, so they can be read without a service
     * reference. onDestroy clears all three.
     */
    public static boolean isRunning = false;
    public static boolean isPrepared = false;
    public static boolean isPreparing = false;
    /**
     * Takes 7 seek to the bar progress in arg1, 8 seek started, 9 resend the current state to the
     * activity and 10 loop the current song (obj Boolean). Null while the service is not running.
     */
    public static Handler handler;

    private final IBinder binder = new PlaybackBinder();
    private MediaPlayer mediaPlayer;
    private MediaSessionCompat mediaSession;
    /**
     * Id of the song the player was last given, so play can tell a resume from a new song.
     */
    private long loadedSongId = -1;
    /**
     * Whether onPrepared should start the player. play sets it while a load is in progress, and
     * pause or an error clears it, so a pending start is dropped.
     */
    private boolean startWhenPrepared = false;
    /**
     * False until the loaded song first starts; the song and history preferences are saved then.
     */
    private boolean songStarted = false;
    /**
     * Ids of the songs left by next while shuffling, so previous can go back to them.
     */
    private final List<Long> playedIds = new ArrayList<>();

    /**
     * Sends the position and duration, then reposts itself on the static handler. It runs until
     * removeCallbacks is called on pause, error, seek start, song change or destroy.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            sendProgress();
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    /**
     * Returned from onBind, so a bound client can call public methods such as getCurrentPosition
     * directly on this instance.
     */
    public class PlaybackBinder extends Binder {
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static handler must exist before the loadSong call at the end of onCreate, because
        // loadSong calls removeCallbacks on it.
        isRunning = true;
        handler = new ServiceHandler(this);

        // One player serves every song: loadSong resets it instead of creating a new one, and this
        // service receives its prepared, completion and error events.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        // The component makes the session's media button intent a broadcast to
        // MediaButtonIntentReceiver while the session is inactive.
        mediaSession = new MediaSessionCompat(this, "PlaybackService",
                new ComponentName(this, MediaButtonIntentReceiver.class), null);
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                // The headset button goes to MediaButtonIntentReceiver, which counts single and
                // double presses; the other keys reach the transport callbacks below.
                KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
                    Intent intent = new Intent(mediaButtonEvent);
                    intent.setClass(PlaybackService.this, MediaButtonIntentReceiver.class);
                    // The copied event is sent as an ordered broadcast, and the receiver class is
                    // set explicitly on the intent.
                    sendOrderedBroadcast(intent, null);
                    return true;
                }
                return super.onMediaButtonEvent(mediaButtonEvent);
            }

            @Override
            public void onPlay() {
                play();
            }

            @Override
            public void onPause() {
                pause();
            }

            @Override
            public void onSkipToNext() {
                next();
            }

            @Override
            public void onSkipToPrevious() {
                previous();
            }

            @Override
            public void onStop() {
                stop();
            }
        });
        // The session handles media buttons only while active.
        mediaSession.setActive(true);

        // Notification channels exist only from API 26, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        // The last queue comes back paused on its saved song; a queue already in memory is kept.
        if (PlaybackQueue.songs.isEmpty() && MediaStoreQuery.restorePlaybackState(this)) {
            // Marked paused before loadSong(false), so the notification and widget show the
            // restored song as paused and updateNotification drops the foreground state.
            PlaybackQueue.isPaused = true;
            loadSong(false);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls through to the last branch, which only refreshes the notification.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play();
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_NEXT.equals(action)) {
            next();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_INIT_PLAYER.equals(action)) {
            Song song = currentSong();
            // Loads the current position, paused, only when it differs from the song the player
            // holds, so a repeated init does not restart preparation of the same song.
            if (song != null && song.getId() != loadedSongId) {
                loadSong(false);
            }
        } else if (ACTION_PLAY_SHUFFLE_WIDGET.equals(action)) {
            toggleShuffle();
        } else if (ACTION_PLAY_REPEAT_WIDGET.equals(action)) {
            toggleRepeat();
        } else {
            // A plain start (MainActivity, or the widget through startForegroundService) shows
            // the notification, which also puts the service in the foreground once.
            updateNotification();
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until the next
        // start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Progress must stop before handler is cleared, because progressTask reposts itself
        // through the static handler.
        handler.removeCallbacks(progressTask);
        handler = null;
        isRunning = false;
        isPrepared = false;
        isPreparing = false;
        // The shared queue state is left as paused, matching the released player.
        PlaybackQueue.isPaused = true;
        mediaPlayer.release();
        mediaSession.release();
        super.onDestroy();
    }

    /**
     * The player's position in milliseconds, 0 until a song is prepared.
     */
    public int getCurrentPosition() {
        return isPrepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * The player's audio session, for the equalizer panel and the visualizer. It stays the same
     * for every song, since the one player is reset rather than replaced.
     */
    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    private Song currentSong() {
        // An index outside the queue, including any index into an empty queue, gives null. Every
        // caller treats null as nothing to do.
        if (PlaybackQueue.currentIndex >= 0 && PlaybackQueue.currentIndex < PlaybackQueue.songs.size()) {
            return PlaybackQueue.songs.get(PlaybackQueue.currentIndex);
        }
        return null;
    }

    /**
     * Gives the current song to the player; it starts once prepared when playWhenPrepared is set.
     */
    private void loadSong(boolean playWhenPrepared) {
        Song song = currentSong();
        if (song == null) {
            return;
        }
        // Progress stops and isPrepared drops before the reset, so sendProgress reports nothing
        // until onPrepared runs.
        handler.removeCallbacks(progressTask);
        isPrepared = false;
        isPreparing = true;
        startWhenPrepared = playWhenPrepared;
        // Cleared so the history and resume point are saved again when this song first starts.
        songStarted = false;
        // Recorded before preparation, so play can see this song is already loading and only set
        // startWhenPrepared.
        loadedSongId = song.getId();
        mediaPlayer.reset();
        try {
            // setDataSource throws for a path that cannot be opened. The error path leaves
            // loadedSongId at -1, so the next play tries to load again.
            mediaPlayer.setDataSource(song.getPath());
            // prepareAsync returns at once; onPrepared or onError arrives later, and isPreparing
            // covers that gap.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            onPlaybackError(e.toString());
            return;
        }
        // Tells the activity the song changed before preparation finishes, so the UI shows the new
        // song while it loads.
        sendToActivity(11, null);
        updateNotification();
        updateWidget();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        isPreparing = false;
        isPrepared = true;
        // Clears the shared loading flag once the player is ready.
        PlaybackQueue.isLoading = false;
        // reset() clears looping, so the repeat-one state is set again for every song.
        mp.setLooping(PlaybackQueue.isRepeatAll && PlaybackQueue.isRepeatOne);
        if (startWhenPrepared) {
            startPlayer();
        } else {
            // A load without autostart still sends the position and duration, so the bar shows the
            // paused song's length.
            sendProgress();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A looping player (repeat one) does not complete, so this runs only in the other modes.
        // playNextSong loads and starts the following song; playback ends here only when it
        // returns false.
        if (!playNextSong()) {
            // The end of a queue that does not repeat: playback stops there.
            PlaybackQueue.isPaused = true;
            handler.removeCallbacks(progressTask);
            onStateChanged(13);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onPlaybackError("MediaPlayer error " + what + ", " + extra);
        // Handled, so onCompletion is not called as well.
        return true;
    }

    /**
     * The song cannot be played: the player stays paused on it and the user is told.
     */
    private void onPlaybackError(String error) {
        LogUtils.logError("PlaybackService", error);
        isPrepared = false;
        isPreparing = false;
        startWhenPrepared = false;
        // Clearing loadedSongId makes play reload the song instead of calling start on a player
        // that failed.
        loadedSongId = -1;
        PlaybackQueue.isPaused = true;
        handler.removeCallbacks(progressTask);
        ToastUtils.showToast(this, R.string.cannot_play_song, Toast.LENGTH_SHORT);
        onStateChanged(13);
    }

    private void play() {
        Song song = currentSong();
        if (song == null) {
            return;
        }
        PlaybackQueue.isPaused = false;
        // There are three cases. Another song, or nothing loaded or loading, means a reload with
        // autostart. A load already in progress only asks onPrepared to start. A prepared current
        // song simply resumes. For example, after an error loadedSongId is -1, so any song id
        // differs and the song is reloaded.
        if (song.getId() != loadedSongId || !(isPrepared || isPreparing)) {
            loadSong(true);
        } else if (isPreparing) {
            startWhenPrepared = true;
        } else {
            startPlayer();
        }
    }

    private void startPlayer() {
        mediaPlayer.start();
        PlaybackQueue.isPaused = false;
        // Only the first start after loadSong saves preferences, so resuming after a pause does
        // not push the song into the history again.
        if (!songStarted) {
            songStarted = true;
            saveSongPrefs(currentSong());
        }
        // Removing before posting keeps two progress tasks from running side by side.
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
        onStateChanged(12);
    }

    private void pause() {
        // Cleared so a pause during preparation stops onPrepared from starting the song.
        startWhenPrepared = false;
        // The player call is skipped when the player is not prepared or not playing; the flags and
        // UI are updated either way.
        if (isPrepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        PlaybackQueue.isPaused = true;
        handler.removeCallbacks(progressTask);
        onStateChanged(13);
    }

    private void stop() {
        pause();
        // stopForeground(true) removes the notification. The explicit cancel also clears one left
        // posted by an earlier stopForeground(false) from pause.
        stopForeground(true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        // stopSelf ends the started state, but onDestroy waits while a client such as MainActivity
        // is still bound.
        stopSelf();
    }

    private void next() {
        // With no current song, next and previous do nothing, so an empty queue never reaches
        // playAt.
        if (currentSong() != null) {
            playNextSong();
        }
    }

    private void previous() {
        if (currentSong() != null) {
            playAt(previousIndex());
        }
    }

    /**
     * Plays the song after the current one; false at the end of a queue that does not repeat.
     */
    private boolean playNextSong() {
        // Read before playAt moves currentIndex, so the id recorded for previous is that of the
        // song being left.
        long currentId = currentSong() != null ? currentSong().getId() : -1;
        int index = nextIndex();
        if (index == -1) {
            return false;
        }
        // Only shuffled moves are recorded; in order, previous just steps back one position.
        if (PlaybackQueue.isShuffle) {
            playedIds.add(currentId);
        }
        playAt(index);
        return true;
    }

    private void playAt(int index) {
        PlaybackQueue.currentIndex = index;
        // currentSongId is kept in step with currentIndex. The index must lie inside songs, which
        // nextIndex and previousIndex ensure for a non-empty queue.
        PlaybackQueue.currentSongId = PlaybackQueue.songs.get(index).getId();
        PlaybackQueue.isPaused = false;
        loadSong(true);
    }

    /**
     * toggleRepeat sets isRepeatAll alone for repeat all and both flags for repeat one (which the
     * player loops itself); either way the queue wraps around at its ends.
     */
    private static boolean isRepeating() {
        return PlaybackQueue.isRepeatAll || PlaybackQueue.isRepeatOne;
    }

    /**
     * Shuffling takes the next position from playOrder (rebuilt when it runs out and the queue
     * repeats), otherwise the following position. -1 at the end of a queue that does not repeat.
     */
    private int nextIndex() {
        int size = PlaybackQueue.songs.size();
        if (PlaybackQueue.isShuffle) {
            Integer index = takeFromPlayOrder();
            if (index != null) {
                return index;
            }
            if (!isRepeating()) {
                return -1;
            }
            PlaybackQueue.rebuildPlayOrder();
            index = takeFromPlayOrder();
            // If the rebuilt order yields nothing, the current position plays again.
            return index != null ? index : PlaybackQueue.currentIndex;
        }
        // Example: with 5 songs and currentIndex 4, 4 + 1 is not below 5, so the result is 0 when
        // repeating and -1 otherwise.
        if (PlaybackQueue.currentIndex + 1 < size) {
            return PlaybackQueue.currentIndex + 1;
        }
        return isRepeating() ? 0 : -1;
    }

    /**
     * Removes and returns the first playOrder position still inside the queue, or null.
     */
    private static Integer takeFromPlayOrder() {
        while (!PlaybackQueue.playOrder.isEmpty()) {
            // remove(0) with an int removes by position and takes the head of the list. Positions
            // outside the queue are dropped as the loop continues.
            int index = PlaybackQueue.playOrder.remove(0);
            if (index >= 0 && index < PlaybackQueue.songs.size()) {
                return index;
            }
        }
        return null;
    }

    /**
     * Shuffling goes back to the song last left by next, and the current one returns to the front
     * of playOrder; with none left the current song starts over. Otherwise the previous position,
     * wrapping to the last song when the queue repeats.
     */
    private int previousIndex() {
        if (PlaybackQueue.isShuffle) {
            while (!playedIds.isEmpty()) {
                // Most recent first: ids are taken from the end of the list, and an id that is no
                // longer in the queue is dropped before the one before it is tried.
                long id = playedIds.remove(playedIds.size() - 1);
                for (int i = 0; i < PlaybackQueue.songs.size(); i++) {
                    if (PlaybackQueue.songs.get(i).getId() == id) {
                        // Integer.valueOf makes remove drop the value i rather than the element at
                        // position i, so the song being returned to is not drawn again.
                        PlaybackQueue.playOrder.remove(Integer.valueOf(i));
                        // With the current position at the front, a following next comes back to
                        // the song being left.
                        PlaybackQueue.playOrder.add(0, PlaybackQueue.currentIndex);
                        return i;
                    }
                }
            }
            return PlaybackQueue.currentIndex;
        }
        if (PlaybackQueue.currentIndex > 0) {
            return PlaybackQueue.currentIndex - 1;
        }
        // Example: at position 0 of 5 songs the result is 4 when repeating; otherwise it stays 0
        // and the first song restarts.
        return isRepeating() ? PlaybackQueue.songs.size() - 1 : 0;
    }

    /**
     * The widget's shuffle button, as PlaySongFragment.toggleShuffle.
     */
    private void toggleShuffle() {
        PlaybackQueue.isShuffle = !PlaybackQueue.isShuffle;
        // Persisted under pref_shuffle, then the play order is rebuilt for the new mode.
        AppUtils.getPreferences(this).edit().putBoolean("pref_shuffle", PlaybackQueue.isShuffle).apply();
        PlaybackQueue.rebuildPlayOrder();
        sendToActivity(12, null);
        updateWidget();
    }

    /**
     * The widget's repeat button: the cycle and the preference pairing of
     * PlaySongFragment.toggleRepeat (none, repeat all, repeat one).
     */
    private void toggleRepeat() {
        // The cycle traced as (isRepeatAll, isRepeatOne): (false,false) becomes (true,false),
        // (true,false) becomes (true,true), and (true,true) becomes (false,false). A state with
        // isRepeatOne alone reaches (true,true) through the else branch.
        if (PlaybackQueue.isRepeatAll) {
            if (PlaybackQueue.isRepeatOne) {
                PlaybackQueue.isRepeatAll = false;
                PlaybackQueue.isRepeatOne = false;
            } else {
                PlaybackQueue.isRepeatAll = true;
                PlaybackQueue.isRepeatOne = true;
            }
        } else {
            PlaybackQueue.isRepeatAll = true;
        }
        SharedPreferences.Editor editor = AppUtils.getPreferences(this).edit();
        editor.putBoolean("pref_repeat_one", PlaybackQueue.isRepeatOne);
        editor.putBoolean("pref_repeat_all", PlaybackQueue.isRepeatAll);
        editor.apply();
        // The widget update sends 10 with the new pref_repeat_one, which sets the looping.
        sendToActivity(12, null);
        updateWidget();
    }

    /**
     * Saves the song to resume with restorePlaybackState, puts its id first in the history
     * (trimmed to pref_num_of_song_history) and marks music as the last played type.
     */
    private void saveSongPrefs(Song song) {
        SharedPreferences preferences = AppUtils.getPreferences(this);
        String songId = String.valueOf(song.getId());
        // The history holds 50 entries when the preference is missing.
        int maxNumOfSongHistory = preferences.getInt("pref_num_of_song_history", 50);
        // Example: song 7 with stored "3,7,9," and a limit of 3 gives "7,3,9,". The new id goes
        // first, its older copy is skipped, and appending stops once count reaches the limit.
        StringBuilder history = new StringBuilder(songId).append(',');
        int count = 1;
        // An empty stored string splits into one empty id, which the isEmpty check skips.
        for (String id : preferences.getString("pref_list_history", "").split(",")) {
            if (count >= maxNumOfSongHistory) {
                break;
            }
            if (!id.isEmpty() && !id.equals(songId)) {
                history.append(id).append(',');
                count++;
            }
        }
        // One apply writes the resume point and the history together.
        preferences.edit()
                .putLong("song_id", song.getId())
                .putInt("song_pos", PlaybackQueue.currentIndex)
                .putLong("song_list_id", PlaybackQueue.currentListId)
                .putInt("song_type", PlaybackQueue.playMode)
                .putString("path_folder", PlaybackQueue.currentPath)
                .putString("pref_list_history", history.toString())
                .putInt("pref_playing_type", 1)
                .apply();
        // apply updates the in-memory preferences at once, so the activity reading the history
        // after message 15 sees the new list.
        sendToActivity(15, null);
    }

    private void sendProgress() {
        if (isPrepared) {
            // Position and duration go as a long pair in milliseconds, e.g. {30000, 180000} at 30
            // seconds into a 3-minute song.
            sendToActivity(14, new long[]{mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()});
        }
    }

    private static void sendToActivity(int what, Object obj) {
        // Messages are dropped while MainActivity has no handler, so playback goes on without the
        // activity.
        if (MainActivity.mainHandler != null) {
            MainActivity.mainHandler.obtainMessage(what, obj).sendToTarget();
        }
    }

    private void onStateChanged(int what) {
        sendToActivity(what, null);
        updateNotification();
        updateWidget();
    }

    /**
     * Shows the notification of the current song; the service stays in the foreground only while
     * it plays.
     */
    private void updateNotification() {
        if (currentSong() == null) {
            return;
        }
        Notification notification = NotificationHelper.createNotification(this, mediaSession);
        // startForeground also posts the new notification on every update. When paused,
        // stopForeground(false) then detaches it, and the notification stays shown.
        startForeground(NOTIFICATION_ID, notification);
        if (PlaybackQueue.isPaused) {
            stopForeground(false);
        }
    }

    private void updateWidget() {
        // Rebuilds the views for every widget instance of MusicWidgetProvider.
        AppWidgetManager.getInstance(this).updateAppWidget(
                new ComponentName(this, MusicWidgetProvider.class),
                MusicWidgetProvider.buildRemoteViews(this));
    }

    /**
     * Holds the service weakly, like MainActivity.MainHandler; messages after it is gone are
     * ignored.
     */
    private static class ServiceHandler extends Handler {
        private final WeakReference<PlaybackService> serviceRef;

        ServiceHandler(PlaybackService service) {
            // Bound to the main looper, so messages and progressTask run on the main thread
            // whichever thread sends them.
            super(Looper.getMainLooper());
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            PlaybackService service = serviceRef.get();
            if (service == null) {
                return;
            }
            switch (msg.what) {
                case 7:
                    // arg1 is the seek bar's percentage.
                    if (isPrepared) {
                        MediaPlayer player = service.mediaPlayer;
                        player.seekTo(AppUtils.progressToTimer(msg.arg1, player.getDuration()));
                        // Progress restarts only while playing, since case 8 stopped it for the
                        // drag.
                        if (!PlaybackQueue.isPaused) {
                            removeCallbacks(service.progressTask);
                            post(service.progressTask);
                        }
                    }
                    break;

                case 8:
                    // No progress reaches the bar while the user drags it.
                    removeCallbacks(service.progressTask);
                    break;

                case 9:
                    // Resends the song change and, when prepared, the position, so the activity
                    // gets the full current state in one step.
                    sendToActivity(11, null);
                    service.sendProgress();
                    break;

                case 10:
                    // obj must be a Boolean; the cast unboxes it, so null would throw.
                    service.mediaPlayer.setLooping((Boolean) msg.obj);
                    break;
            }
        }
    }
}
