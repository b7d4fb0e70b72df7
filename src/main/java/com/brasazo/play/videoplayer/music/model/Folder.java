/*
 * A mutable bean for a folder's path, display name and video count, filled through setters after
 * the no-argument constructor. compareTo orders folders by name alone.
 */
package com.brasazo.play.videoplayer.music.model;

/**
 * A folder holding videos, with the number of videos found in it. Folders sort by name, ignoring
 * case.
 */
public class Folder implements Comparable<Folder> {
    private String path;
    private String name;
    private int count;

    public Folder() {
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVideoCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public int compareTo(Folder other) {
        // A null name counts as empty, so unnamed folders sort first. Path and count are ignored,
        // so two folders with equal names compare as 0.
        return String.CASE_INSENSITIVE_ORDER.compare(name == null ? "" : name,
                other.name == null ? "" : other.name);
    }
}
