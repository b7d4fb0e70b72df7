/*
 * Shows a live spectrum of the playing audio. onResume, setUserVisibleHint and a granted
 * permission all call bindVisualizer. bindVisualizer drops any old Visualizer, builds one on the
 * audio session of MainActivity's PlaybackService, and forwards each FFT capture to
 * BarsView.setFft, which stores 32 levels and redraws. onPause and the failure path release the
 * Visualizer. onDestroyView clears barsView, so captures that arrive after the view is gone are
 * ignored.
 */
package com.brasazo.play.videoplayer.music.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.activity.MainActivity;
import com.brasazo.play.videoplayer.music.media.LogUtils;
import com.brasazo.play.videoplayer.music.service.PlaybackService;

/**
 * PlaySongFragment's left page: bars of the playing audio's spectrum, from a Visualizer on the
 * player's audio session. The Visualizer is attached while the page is resumed.
 */
public class VisualizerFragment extends Fragment {
    /**
     * Only matched in onRequestPermissionsResult, to tell this fragment's RECORD_AUDIO request
     * from others.
     */
    private static final int REQUEST_RECORD_AUDIO = 21;
    /**
     * In milliHertz, so about ten frames a second; every device allows at least 20000.
     */
    private static final int CAPTURE_RATE = 10000;
    /**
     * Bytes per FFT capture; Visualizer accepts only powers of two in its supported range. 256
     * bytes carry 128 bins, of which BarsView draws bins 1 to 32, the lowest quarter.
     */
    private static final int CAPTURE_SIZE = 256;

    /**
     * Null before onViewCreated and after onDestroyView; every use checks it.
     */
    private BarsView barsView;
    /**
     * Non-null only while attached to the session; every bind and release sets it.
     */
    private Visualizer visualizer;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_visualizer, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        barsView = view.findViewById(R.id.visualizer_bars);
    }

    @Override
    public void onResume() {
        super.onResume();
        bindVisualizer();
    }

    /**
     * The pager tells the page when it is swiped to; the service may have connected since the
     * last resume.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            bindVisualizer();
        }
    }

    @Override
    public void onPause() {
        releaseVisualizer();
        super.onPause();
    }

    /**
     * (Re)attaches the Visualizer to the player's audio session. Nothing shows until MainActivity
     * is bound to the service, or when the device gives no Visualizer (it needs RECORD_AUDIO,
     * which is asked for once the page is on screen).
     */
    public void bindVisualizer() {
        // Releasing first means repeated binds from onResume and setUserVisibleHint never leave
        // two Visualizers on the session.
        releaseVisualizer();
        // No view yet or already destroyed, or hosted by another activity that has no service to
        // ask.
        if (barsView == null || !(getActivity() instanceof MainActivity)) {
            return;
        }
        PlaybackService service = ((MainActivity) getActivity()).getPlaybackService();
        // Not bound yet; a later resume or swipe to this page tries again.
        if (service == null) {
            return;
        }
        try {
            // Creating or configuring a Visualizer throws a RuntimeException when the session
            // cannot be captured, for example without RECORD_AUDIO; the catch below handles all of
            // them.
            visualizer = new Visualizer(service.getAudioSessionId());
            visualizer.setCaptureSize(CAPTURE_SIZE);
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                }

                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
                    // Captures can still arrive after onDestroyView cleared the view.
                    if (barsView != null) {
                        barsView.setFft(fft);
                    }
                }
            }, CAPTURE_RATE, false, true);
            // Enabled only after setCaptureSize, because Visualizer allows the capture size to
            // change only while disabled.
            visualizer.setEnabled(true);
        } catch (RuntimeException e) {
            LogUtils.log("VisualizerFragment", e.toString());
            releaseVisualizer();
            // Asks only while the page is on screen and the permission is missing. A device that
            // fails even with the grant just logs, without prompting again and again.
            if (getUserVisibleHint() && ContextCompat.checkSelfPermission(requireContext(),
                    Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The isResumed check keeps a late grant from attaching a Visualizer after onPause has
        // released it.
        if (requestCode == REQUEST_RECORD_AUDIO && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && isResumed()) {
            bindVisualizer();
        }
    }

    private void releaseVisualizer() {
        if (visualizer != null) {
            // Capture is stopped before release, so no more callbacks are delivered during
            // teardown.
            visualizer.setEnabled(false);
            visualizer.release();
            visualizer = null;
        }
    }

    @Override
    public void onDestroyView() {
        // From here on onFftDataCapture skips the view, and bindVisualizer returns early.
        barsView = null;
        super.onDestroyView();
    }

    /**
     * Draws one bar per low FFT bin, its height the bin's magnitude.
     */
    public static class BarsView extends View {
        /**
         * Bars 0 to 31 read FFT bytes 2 to 65, well inside a 256-byte capture.
         */
        private static final int BAR_COUNT = 32;
        private final Paint paint = new Paint();
        /**
         * Fractions of the height from 0 to 1, one per bar; all 0 until the first capture.
         */
        private final float[] levels = new float[BAR_COUNT];

        public BarsView(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        }

        /**
         * fft holds the DC and Nyquist values first, then a real and an imaginary byte per bin,
         * so bar i takes bin i + 1. A magnitude of 128 or more fills the height.
         */
        void setFft(byte[] fft) {
            for (int i = 0; i < BAR_COUNT; i++) {
                // Bar 0 reads bytes 2 and 3 (bin 1), bar 31 reads bytes 64 and 65 (bin 32).
                int k = 2 * (i + 1);
                // A capture too short for this bin draws the bar empty instead of reading past the
                // array.
                if (k + 1 >= fft.length) {
                    levels[i] = 0;
                    continue;
                }
                // Bytes are signed, from -128 to 127. A real part of 60 and an imaginary part of
                // 80 give a magnitude of 100, so the bar fills 100 / 128 ≈ 0.78 of the height.
                levels[i] = Math.min(1f, (float) Math.hypot(fft[k], fft[k + 1]) / 128f);
            }
            // Requests a redraw through onDraw.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float barWidth = getWidth() / (float) BAR_COUNT;
            // With a width of 320, each slot is 10 wide and the bar runs from 2.5 to 7.5 within
            // it, leaving half the slot as gap.
            float gap = barWidth / 4;
            for (int i = 0; i < BAR_COUNT; i++) {
                // Level 1 gives a top of 0, a full bar; level 0 gives a top equal to the height,
                // no bar.
                float top = getHeight() * (1 - levels[i]);
                canvas.drawRect(i * barWidth + gap, top, (i + 1) * barWidth - gap, getHeight(), paint);
            }
        }
    }
}
