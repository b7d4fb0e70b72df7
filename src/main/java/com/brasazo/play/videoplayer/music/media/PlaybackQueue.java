package com.brasazo.play.videoplayer.music.media;

import com.brasazo.play.videoplayer.music.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaybackQueue {
    public static List<Song> songs = new ArrayList<>();
    public  static  List<Integer> playOrder = new ArrayList<>(); // New List to hold shuffled indexes
    public static long currentListId = -1;
    public static long currentSongId = -1;
    public static int currentIndex = -1;
    public static int playMode = 0;
    public static String currentPath = null;
    public static boolean isLoading = false;
    public static boolean isPaused = true;
    public static boolean isShuffle = false;
    public static boolean isRepeatOne = false;
    public static boolean isRepeatAll = false;
    public static boolean isMuted = false;

    /**
     * For a song about to leave the queue at position: its playOrder entry goes, and the positions
     * after it move down by one, as the songs do.
     */
    public static void removeFromPlayOrder(int position) {
        playOrder.remove(Integer.valueOf(position));
        for (int j = 0; j < playOrder.size(); j++) {
            int pos = playOrder.get(j);
            if (pos > position) playOrder.set(j, pos - 1);
        }
    }

    /**
     * With shuffle on, playOrder becomes a random order of song positions with the current one
     * left out, so it is not picked again. With shuffle off it is left empty. Four songs with
     * currentIndex 2 give some order of 0, 1 and 3.
     */
    public static void rebuildPlayOrder() {
        if (isShuffle) {
            playOrder.clear();

            // Add each position then shuffle
            for (int i = 0; i < songs.size(); ++i) {
                playOrder.add(i);
            }

            Collections.shuffle(playOrder);

            // Don't include current index
            if (currentIndex != -1) {
                // Integer.valueOf makes this remove by value; a plain int would remove by
                // position.
                playOrder.remove(Integer.valueOf(currentIndex));
            }
        } else {
            playOrder.clear();
        }
    }
}
