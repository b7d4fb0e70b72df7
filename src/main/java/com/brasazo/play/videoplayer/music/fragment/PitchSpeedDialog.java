/*
 * Shows a slider for playback pitch, reading and writing the stored value through PitchPreferences
 * and reporting committed values to the host activity. The slider runs from 0 to 30 in tenths, so
 * pitch ranges from 0.1 to 3.0. Dragging only updates the label; the value is saved and reported
 * when the touch ends or reset is pressed.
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

public class  PitchSpeedDialog extends DialogFragment {

    private OnPitchSpeedChangedListener listener;

    public static PitchSpeedDialog newInstance() {
        return new PitchSpeedDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener throws, so the dialog can only
        // be shown from such an activity.
        if (context instanceof OnPitchSpeedChangedListener) {
            listener = (OnPitchSpeedChangedListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement PitchSpeedDialog.OnPitchSpeedChangedListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = requireActivity().getLayoutInflater()
                .inflate(R.layout.dialog_pitch_speed, null);

        TextView speedText = dialogView.findViewById(R.id.text_speed);
        float pitch = PitchPreferences.getPitch(getContext());
        // The float is shown as is, e.g. "Pitch 1.5".
        speedText.setText(String.format("Pitch %s", pitch));

        SeekBar seekBar = dialogView.findViewById(R.id.seek_bar_speed);
        seekBar.setMax(30);
        // A stored pitch of 1.25 becomes progress 12 by truncation, and values above 3.0 are held
        // at the maximum of 30.
        seekBar.setProgress((int)(pitch * 10));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 is treated as 1 so pitch never reaches 0: 0 gives 0.1 and 15 gives
                // 1.5.
                if (progress == 0) {
                    progress = 1;
                }
                float newPitch = progress / 10.0f;
                speedText.setText(String.format("Pitch %s", newPitch));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saves and reports only when the finger is lifted, not on every step.
                int progress = seekBar.getProgress();
                if (progress == 0) {
                    progress = 1;
                }
                float newPitch = progress / 10.0f;
                PitchPreferences.setPitch(getContext(), newPitch);
                notifyPitchChanged(newPitch);
            }
        });

        dialogView.findViewById(R.id.btn_reset).setOnClickListener(view -> {
            resetPitch(seekBar, view);
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setView(dialogView);
        Dialog dialog = builder.create();

        // A transparent window background lets only the inflated layout's own background show.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return dialog;
    }

    private void resetPitch(SeekBar seekBar, View view) {
        // Moving the slider to 10 also refreshes the label through onProgressChanged when the
        // value changes; then 1.0 is saved and reported.
        seekBar.setProgress(10);
        PitchPreferences.setPitch(getContext(), 1.0f);
        notifyPitchChanged(1.0f);
    }

    private void notifyPitchChanged(float pitch) {
        if (listener != null) {
            listener.onPitchSpeedChanged(pitch);
        }
    }

    public interface OnPitchSpeedChangedListener {
        void onPitchSpeedChanged(float pitch);
    }
}
