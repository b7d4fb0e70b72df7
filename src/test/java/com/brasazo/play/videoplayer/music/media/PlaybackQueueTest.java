/*
 * Checks how PlaybackQueue builds its shuffled play order from its static queue state. Each test
 * sets that state directly, and the @After method puts it back so later tests start from an empty,
 * unshuffled queue with no current song.
 */
package com.brasazo.play.videoplayer.music.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brasazo.play.videoplayer.music.model.Song;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlaybackQueueTest {
    @After
    public void clearQueue() {
        PlaybackQueue.songs = new ArrayList<>();
        PlaybackQueue.playOrder.clear();
        PlaybackQueue.isShuffle = false;
        // A currentIndex of -1 means no current song, the same value the last part of the test
        // uses to get every position back.
        PlaybackQueue.currentIndex = -1;
    }

    /** Shuffle on: a random order of the positions without the current one; shuffle off: empty. */
    @Test
    public void rebuildPlayOrderLeavesOutTheCurrentSong() {
        PlaybackQueue.songs = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            PlaybackQueue.songs.add(new Song(i + 10, "Song " + i, "Album", "Artist", "/m/" + i + ".mp3", 1, 1, 1000, 0));
        }
        PlaybackQueue.isShuffle = true;
        Set<List<Integer>> orders = new HashSet<>();
        // Each current position is tried 30 times; sorting a copy of playOrder must give 0..3
        // without that position, e.g. current 2 gives [0, 1, 3].
        for (int current : new int[]{2, 3, 0}) {
            PlaybackQueue.currentIndex = current;
            for (int i = 0; i < 30; i++) {
                PlaybackQueue.rebuildPlayOrder();
                List<Integer> order = new ArrayList<>(PlaybackQueue.playOrder);
                orders.add(order);
                order.sort(null);
                List<Integer> expected = new ArrayList<>(Arrays.asList(0, 1, 2, 3));
                expected.remove(Integer.valueOf(current));
                assertEquals(expected, order);
            }
        }
        assertTrue("the order is shuffled", orders.size() > 3);

        // With no current song (-1) nothing is left out, so all four positions appear.
        PlaybackQueue.currentIndex = -1;
        PlaybackQueue.rebuildPlayOrder();
        List<Integer> all = new ArrayList<>(PlaybackQueue.playOrder);
        all.sort(null);
        assertEquals(Arrays.asList(0, 1, 2, 3), all);

        // With shuffle off the play order is emptied rather than filled in queue order.
        PlaybackQueue.isShuffle = false;
        PlaybackQueue.rebuildPlayOrder();
        assertTrue(PlaybackQueue.playOrder.isEmpty());
    }
}
