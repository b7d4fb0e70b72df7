/*
 * Dialog for picking a playback speed from 0.25x to 4.00x with a seek bar, step buttons and a
 * reset button. The seek bar position is the speed in percent minus 25, so positions 0 to 375
 * stand for 25% to 400%. Dragging only updates the label until the finger lifts. Lifting the
 * finger and each button press save the factor through PitchPreferences and pass it to the host,
 * which onAttach requires to implement OnSpeedChangedListener.
 */
package com.brasazo.play.videoplayer.music.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.media.PitchPreferences;

public class PlaybackSpeedDialog extends DialogFragment {

    public interface OnSpeedChangedListener {
        /**
         * Receives the speed as a multiplier, e.g. 1.25 for 125%.
         */
        void onSpeedChanged(float factor);
    }

    private OnSpeedChangedListener listener;

    public static PlaybackSpeedDialog newInstance() {
        return new PlaybackSpeedDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement the listener, or the dialog fails at attach time with
        // ClassCastException.
        if (context instanceof OnSpeedChangedListener) {
            listener = (OnSpeedChangedListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement PlaybackSpeedDialog.OnSpeedChangedListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_playback_speed, null);

        final TextView speedText = view.findViewById(R.id.text_speed);
        float currentSpeed = PitchPreferences.getSpeed(getContext());
        // %s prints the float as is, e.g. "1.0x" or "1.25x".
        speedText.setText(String.format("%sx", currentSpeed));

        final SeekBar speedSeekBar = view.findViewById(R.id.seek_bar_speed);
        speedSeekBar.setMax(375);
        // Example: a saved speed of 1.5 gives 150 - 25 = position 125.
        int progress = Math.round(currentSpeed * 100) - 25;
        speedSeekBar.setProgress(progress); // min value is 25%

        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the label changes here; saving waits for onStopTrackingTouch.
                float factor = (progress + 25) / 100f;
                speedText.setText(String.format("%sx", factor));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = speedSeekBar.getProgress();
                float factor = (progress + 25) / 100f;
                PitchPreferences.setSpeed(getContext(), factor);
                notifySpeedChanged(factor);
            }
        });

        view.findViewById(R.id.btn_increase_speed).setOnClickListener(v -> increaseSpeed(speedSeekBar, v));
        view.findViewById(R.id.btn_reduce_speed).setOnClickListener(v -> reduceSpeed(speedSeekBar, v));
        view.findViewById(R.id.btn_reset).setOnClickListener(v -> resetSpeed(speedSeekBar, v));

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setView(view);
        Dialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    private void increaseSpeed(SeekBar speedSeekBar, View v) {
        // Works in percent; at 400% or more there is no room to step up.
        int progress = speedSeekBar.getProgress() + 25;
        if (progress >= 400) {
            return;
        }

        // snap down to a multiple of 5
        if (progress % 5 != 0) {
            // Example: 123% snaps to 120% and then becomes 125%, while an exact 120% also becomes
            // 125%.
            progress -= (progress % 5);
        }
        //increase 5%
        progress += 5;

        if (progress > 400) {
            // Clamps to 400%.
            progress = 400;
        }

        // setProgress also fires onProgressChanged, which refreshes the label.
        speedSeekBar.setProgress(progress - 25);
        PitchPreferences.setSpeed(getContext(), progress / 100f);
        notifySpeedChanged(progress / 100f);
    }

    private void reduceSpeed(SeekBar speedSeekBar, View v) {
        int progress = speedSeekBar.getProgress() + 25;
        // At 25% or below there is no room to step down.
        if (progress <= 25) {
            return;
        }

        // snap down to a multiple of 5
        if (progress % 5 != 0) {
            // An off-grid value only snaps down, e.g. 123% to 120%, while an exact 120% drops to
            // 115%.
            progress -= (progress % 5);
        } else {//reduce 5%
            progress -= 5;
        }

        if (progress < 25) {
            progress = 25;
        }

        speedSeekBar.setProgress(progress - 25);
        PitchPreferences.setSpeed(getContext(), progress / 100f);
        notifySpeedChanged(progress / 100f);
    }

    private void resetSpeed(SeekBar speedSeekBar, View v) {
        // Position 75 stands for 100%, that is 1x.
        speedSeekBar.setProgress(75);
        PitchPreferences.setSpeed(getContext(), 1f);
        notifySpeedChanged(1f);
    }

    private void notifySpeedChanged(float factor) {
        // Stays null only if onAttach has not run.
        if (listener != null) {
            listener.onSpeedChanged(factor);
        }
    }
}
