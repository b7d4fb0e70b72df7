/*
 * Turns playback requests into intents started on PlaybackService; no player state lives here.
 * play, pause, next and previous only send an action. playShuffle first writes the shared
 * PlaybackQueue fields (list id, current index, current song id, paused flag) and then sends play,
 * so the service reads a queue that is already set. Callers must fill PlaybackQueue.songs before
 * playShuffle, and playShuffleFolder also sets the current path before delegating.
 */
package com.brasazo.play.videoplayer.music.controls;

import android.content.Context;
import android.content.Intent;

import com.brasazo.play.videoplayer.music.media.PlaybackQueue;
import com.brasazo.play.videoplayer.music.service.PlaybackService;

/**
 * Sends the playback commands to {@link PlaybackService} as intent actions. Callers set up
 * PlaybackQueue first; the service plays PlaybackQueue.songs[currentIndex].
 */
public class PlaybackControls {
    private PlaybackControls() {
        //To disable instantiation
    }

    /**
     * Plays the queue's current song, or resumes it when the service already holds it.
     */
    public static void play(Context context) {
        sendAction(context, PlaybackService.ACTION_PLAY);
    }

    public static void pause(Context context) {
        sendAction(context, PlaybackService.ACTION_PAUSE);
    }

    public static void next(Context context) {
        sendAction(context, PlaybackService.ACTION_NEXT);
    }

    public static void previous(Context context) {
        sendAction(context, PlaybackService.ACTION_PREVIOUS);
    }

    /**
     * Plays the queue, which the caller has just filled, in shuffled order. An empty playOrder is
     * rebuilt over the whole queue; a kept one (the same list id again) goes on where it was. The
     * song taken from it becomes the current one.
     */
    public static void playShuffle(Context context, long listId) {
        // With no songs nothing changes: the queue fields stay as they were and no action is sent.
        if (PlaybackQueue.songs.isEmpty()) {
            return;
        }
        PlaybackQueue.currentListId = listId;
        if (PlaybackQueue.playOrder.isEmpty()) {
            // No current index, so rebuildPlayOrder leaves no position out.
            PlaybackQueue.currentIndex = -1;
            PlaybackQueue.rebuildPlayOrder();
        }
        // Positions are taken off the front of playOrder until one falls inside songs, and
        // out-of-range ones are dropped. Because the taken entry is removed, the next call goes on
        // with the following one. If every entry is out of range, index stays 0 and the first song
        // plays.
        int index = 0;
        while (!PlaybackQueue.playOrder.isEmpty()) {
            int position = PlaybackQueue.playOrder.remove(0);
            if (position >= 0 && position < PlaybackQueue.songs.size()) {
                index = position;
                break;
            }
        }
        PlaybackQueue.currentIndex = index;
        // The song id is stored next to the index, taken from the song at the chosen position.
        PlaybackQueue.currentSongId = PlaybackQueue.songs.get(index).getId();
        PlaybackQueue.isPaused = false;
        play(context);
    }

    /**
     * Same as playShuffle, for the songs of one folder, which becomes the current path.
     */
    public static void playShuffleFolder(Context context, long listId, String folder) {
        PlaybackQueue.currentPath = folder;
        playShuffle(context, listId);
    }

    private static void sendAction(Context context, String action) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(action);
        // Each command is a separate start request that carries only the action set here; the song
        // to play comes from PlaybackQueue.
        context.startService(intent);
    }
}
