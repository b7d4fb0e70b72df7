/*
 * Holds one playlist's id, name, member count and added date. Only the name can change after
 * construction, through setName.
 */
package com.brasazo.play.videoplayer.music.model;

/**
 * A playlist row of the media store with the number of its members.
 */
public class Playlist {
    private long id;
    private String name;
    private int songCount;
    /**
     * Kept exactly as given to the constructor; no unit conversion happens here.
     */
    private long dateAdded;

    public Playlist(long id, String name, int songCount, long dateAdded) {
        this.id = id;
        this.name = name;
        this.songCount = songCount;
        this.dateAdded = dateAdded;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSongCount() {
        return songCount;
    }

    public long getDateAdded() {
        return dateAdded;
    }
}
