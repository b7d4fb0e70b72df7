/*
 * Draws BAR_COUNT bars up from the bottom padding edge. While playing is set, onDraw posts another
 * redraw every FRAME_DELAY ms, which drives the animation. setPlaying is the only control, and the
 * animation stops at the first draw after it is set false.
 */
package com.brasazo.play.videoplayer.music.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.brasazo.play.videoplayer.music.R;

/**
 * A few vertical bars that rise and fall while playing and stand still, half high, when not.
 */
public class WaveBar extends View {
    private static final int BAR_COUNT = 4;
    private static final long FRAME_DELAY = 50;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Read in onDraw, both for the bar heights and to decide whether to schedule the next frame.
     */
    private boolean playing = false;

    public WaveBar(Context context) {
        this(context, null);
    }

    public WaveBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) return;

        // Bars and the gaps between them share the width equally.
        float slot = width / (BAR_COUNT * 2f - 1);
        long time = SystemClock.uptimeMillis();
        float bottom = getPaddingTop() + height;
        for (int i = 0; i < BAR_COUNT; i++) {
            float level = 0.5f;
            if (playing) {
                // Each bar swings on its own phase between 20% and 100% of the height.
                double phase = time / 180.0 + i * 1.7;
                // Dividing the time by 180 moves the phase one radian per 180 ms, so a full swing
                // takes about 1.13 s. The 1.7 offset for each bar keeps neighbouring bars out of
                // step.
                level = 0.6f + 0.4f * (float) Math.sin(phase);
            }
            // Bar i starts two slots in. With a width of 70 the slot is 70 / 7 = 10, so the bars
            // start at 0, 20, 40 and 60 past the left padding, each 10 wide.
            float left = getPaddingLeft() + i * slot * 2;
            canvas.drawRect(left, bottom - height * level, left + slot, bottom, paint);
        }
        if (playing) {
            // Posting from onDraw is what keeps the animation going. Once playing is false, no
            // further frame is posted.
            postInvalidateDelayed(FRAME_DELAY);
        }
    }
}
