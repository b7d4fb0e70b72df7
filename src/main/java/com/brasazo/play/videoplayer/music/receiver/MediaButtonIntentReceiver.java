/*
 * Turns media button broadcasts into PlaybackControls calls, choosing between play and pause from
 * PlaybackQueue.isPaused. Headset hook presses are counted in static fields and settled later by
 * one delayed Runnable, while the other keys act as soon as they arrive.
 */
package com.brasazo.play.videoplayer.music.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

import com.brasazo.play.videoplayer.music.controls.PlaybackControls;
import com.brasazo.play.videoplayer.music.media.LogUtils;
import com.brasazo.play.videoplayer.music.media.PlaybackQueue;

/**
 * Play/pause, play, pause, next and previous keys act on their ACTION_DOWN. Headset hook handling
 * works like this: the first ACTION_DOWN schedules a check 500 ms later. One press in that window
 * toggles play and pause, and two or more skip to the next item. The counters are static, so
 * presses from separate broadcasts add up.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {
    /**
     * Gates scheduling: only the press that raises it to 1 posts the delayed check, and only that
     * check resets it.
     */
    static int pressCount = 0;
    /**
     * Read when the delayed check runs, so it includes every press made during the 500 ms window.
     */
    static int clickCount = 0;
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }

        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        if (keyEvent == null) {
            return;
        }

        int action = keyEvent.getAction();
        // Created on the thread running onReceive, so the delayed check runs on that thread's
        // looper.
        Handler handler = new Handler();
        int singleTime = 500;
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
            // Key-up events of the hook are ignored; only a key-down counts as a press.
            if (action == KeyEvent.ACTION_DOWN) {
                pressCount++;
                clickCount++;

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Single click
                        if (clickCount == 1) {
                            LogUtils.log("MediaSessionCompat", "single click");
                            if (PlaybackQueue.isPaused) {
                                PlaybackControls.play(context);
                            } else {
                                PlaybackControls.pause(context);
                            }
                        }

                        // Double click
                        if (clickCount >= 2) {
                            LogUtils.log("MediaSessionCompat", "double click");
                            PlaybackControls.next(context);
                        }

                        // Resetting both counters lets the next press open a new window.
                        pressCount = 0;
                        clickCount = 0;
                    }
                };

                if (pressCount == 1) {
                    LogUtils.log("MediaSessionCompat", "getKeyCode: " + keyEvent.getKeyCode());
                    handler.postDelayed(runnable, singleTime);
                }
            }
        } else if (action == KeyEvent.ACTION_DOWN) {
            // The other media keys act at once.
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (PlaybackQueue.isPaused) {
                        PlaybackControls.play(context);
                    } else {
                        PlaybackControls.pause(context);
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    PlaybackControls.play(context);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    PlaybackControls.pause(context);
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    PlaybackControls.next(context);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    PlaybackControls.previous(context);
                    break;
                default:
                    break;
            }
        }

        // Reached for every media button intent that carries a key event, hook or not, and stops
        // an ordered broadcast from reaching lower-priority receivers.
        abortBroadcast();
    }
}
