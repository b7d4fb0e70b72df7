/*
 * Holds one video's media-store fields. The name and path can be replaced later, while the rest
 * stay as constructed. getTitle derives its text from the current name on each call, so renaming
 * also changes the title.
 */
package com.brasazo.play.videoplayer.music.model;

/**
 * A video row of the media store. The name is the file's display name with its extension, and the
 * title is that name without the extension.
 */
public class VideoItem {
    private long id;
    private String name;
    private String path;
    private long duration;
    /**
     * Stored as text; it is not split into width and height here.
     */
    private String resolution;
    private long dateAdded;

    public VideoItem(long id, String name, String path, long duration, long size, String resolution,
                     long dateAdded) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.duration = duration;
        this.resolution = resolution;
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

    /**
     * The name without its extension, so "clip.mp4" gives "clip". A name whose only dot is its
     * first character stays whole.
     */
    public String getTitle() {
        // lastIndexOf keeps inner dots, so "my.trip.mp4" gives "my.trip". A name with no dot gives
        // -1 and stays whole. A null name throws here.
        int dot = name.lastIndexOf(".");
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Duration in milliseconds.
     */
    public long getDuration() {
        return duration;
    }


    /**
     * Width x height as the media store gives it, or null when unknown.
     */
    public String getResolution() {
        return resolution;
    }

    public long getDateAdded() {
        return dateAdded;
    }
}
