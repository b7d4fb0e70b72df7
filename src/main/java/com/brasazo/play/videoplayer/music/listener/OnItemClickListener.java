/*
 * One method taking a position, so it can be written as a lambda.
 */
package com.brasazo.play.videoplayer.music.listener;

/**
 * Told the adapter position of a clicked list row.
 */
public interface OnItemClickListener {
    void onItemClick(int position);
}
