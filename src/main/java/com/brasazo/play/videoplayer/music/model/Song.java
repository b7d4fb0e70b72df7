/*
 * Holds one song's media-store fields and orders songs by a key chosen through shared static
 * fields. Every comparison during a sort uses whatever sortBy and sortOrder hold at that moment.
 * Only the title and path can change after construction.
 */
package com.brasazo.play.videoplayer.music.model;

/**
 * A song row of the media store. The natural order follows the static sortBy and sortOrder, which
 * MediaStoreQuery and SongListFragment set from preferences right before sorting.
 */
public class Song implements Comparable<Song> {
    /**
     * 0 sorts by title, 1 by the date the song was added.
     */
    public static int sortBy = 0;
    /**
     * 0 sorts ascending, 1 descending.
     */
    public static int sortOrder = 0;

    /**
     * PlaybackService compares this id to tell a resumed song from a new one, and stores it in the
     * history.
     */
    private long id;
    private String title;
    private String album;
    private String artist;
    private String path;
    private long albumId;
    private long artistId;
    private long duration;
    private long dateAdded;

    public Song(long id, String title, String album, String artist, String path, long albumId,
                long artistId, long duration, long dateAdded) {
        this.id = id;
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.path = path;
        this.albumId = albumId;
        this.artistId = artistId;
        this.duration = duration;
        this.dateAdded = dateAdded;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getAlbumId() {
        return albumId;
    }

    public long getArtistId() {
        return artistId;
    }

    /**
     * Duration in milliseconds, as the media store reports it.
     */
    public long getDuration() {
        return duration;
    }

    /**
     * Seconds since the epoch, as the media store reports it.
     */
    public long getDateAdded() {
        return dateAdded;
    }

    @Override
    public int compareTo(Song other) {
        int result;
        // Any sortBy other than 1 falls back to ordering by title.
        if (sortBy == 1) {
            // Long.compare avoids the overflow that subtracting two dates could cause.
            result = Long.compare(dateAdded, other.dateAdded);
        } else {
            // Titles compare ignoring case, so "abc" and "Abd" sort together.
            result = String.CASE_INSENSITIVE_ORDER.compare(title == null ? "" : title,
                    other.title == null ? "" : other.title);
        }
        // Negation reverses the order for descending. With titles "a" and "b" the result is
        // negative, and it becomes positive when sortOrder is 1, so "b" comes first. Any value
        // other than 1 means ascending.
        return sortOrder == 1 ? -result : result;
    }
}
