/*
 * Holds one album's id, title, artist, art path and song count. All of them are set once by the
 * constructor and only read afterwards; there are no setters.
 */
package com.brasazo.play.videoplayer.music.model;

/**
 * An album row of the media store.
 */
public class Album {
    private long id;
    private String title;
    private String artist;
    private String albumArt;
    /**
     * The number of songs as passed to the constructor; it is not recomputed from any song list.
     */
    private int numberOfSongs;

    public Album(long id, String title, String artist, String albumArt, int numberOfSongs, int year) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.albumArt = albumArt;
        this.numberOfSongs = numberOfSongs;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    /**
     * Path of the album art file, or null when the album has none.
     */
    public String getAlbumArt() {
        return albumArt;
    }

    public int getNumberOfSongs() {
        return numberOfSongs;
    }
}
