/*
 * One method taking a position, kept apart from the row click callback.
 */
package com.brasazo.play.videoplayer.music.listener;

/**
 * Told the adapter position of the row whose "more" button was clicked.
 */
public interface OnMoreClickListener {
    void onClick(int position);
}
