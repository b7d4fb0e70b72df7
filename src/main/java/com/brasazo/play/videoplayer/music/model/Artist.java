/*
 * Holds one artist's id, name and song count. They are set once by the constructor and exposed
 * only through getters.
 */
package com.brasazo.play.videoplayer.music.model;

/**
 * An artist row of the media store.
 */
public class Artist {
    private long id;
    private String name;
    private int songCount;

    public Artist(long id, String name, int songCount, int albumCount) {
        this.id = id;
        this.name = name;
        this.songCount = songCount;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSongCount() {
        return songCount;
    }
}
