/*
 * Shows a video sleep timer dialog: a seek bar picks from 0 to 180 minutes, a switch starts or
 * stops the countdown, and plus and minus buttons step the bar by one minute. The timer state is
 * three shared-preference values: the enabled flag, the countdown in minutes and the start time in
 * milliseconds. onCreateDialog reads them to rebuild the view, onTimerToggled writes them, and
 * after each change the host is told through OnTimerChangedListener.
 */
package com.brasazo.play.videoplayer.music.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.DialogFragment;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.media.AppUtils;
import com.brasazo.play.videoplayer.music.view.MySwitch;

public class VideoTimerDialog extends DialogFragment {

    private OnTimerChangedListener listener;

    public interface OnTimerChangedListener {
        void onTimerChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other host makes attaching throw
        // ClassCastException.
        if (context instanceof OnTimerChangedListener) {
            listener = (OnTimerChangedListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement VideoTimerDialog.OnTimerChangedListener");
        }
    }

    @SuppressLint("SetTextI18n")
    @NonNull
    @Override
    @SuppressWarnings("ConstantConditions")
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        SharedPreferences sharedPreferences = AppUtils.getPreferences(getContext());
        boolean isTimerEnable =
                sharedPreferences.getBoolean("pref_enable_video_timer", false);
        int time = sharedPreferences.getInt("pref_video_time_countdown", 0);

        @SuppressLint("InflateParams")
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_video_timer, null);

        AppCompatSeekBar seekBar = view.findViewById(R.id.seek_bar_timer);
        seekBar.setMax(180);
        // Starts at 5 minutes, which is the value shown when no timer is running.
        seekBar.setProgress(5);

        TextView textView = view.findViewById(R.id.text_timer);
        MySwitch toggleButton = view.findViewById(R.id.btn_enable_timer);

        if (isTimerEnable) {
            // The switch is checked before its listener is attached, so restoring the state does
            // not write the preferences again or restart the countdown.
            toggleButton.setChecked(true);
            seekBar.setEnabled(false);
            long startTime = sharedPreferences.getLong("pref_video_start_timer", 0L);
            if (startTime > 0L)
                time = time - (int) (System.currentTimeMillis() - startTime) / (60 * 1000);

            if (time > 0) {
                seekBar.setProgress(time);
                textView.setText(getString(R.string.text_time_minute) + " " + time + " " + getString(R.string.minutes));
            } else {
                textView.setText(getString(R.string.text_time_minute) + " " + 5 + " " + getString(R.string.minutes));
                seekBar.setEnabled(true);
            }

        } else {
            textView.setText(getString(R.string.text_time_minute) + " " + 5 + " " + getString(R.string.minutes));
            seekBar.setEnabled(true);
        }

        // The switch can only be used with a positive time, so a zero-minute timer cannot be
        // started.
        if (seekBar.getProgress() > 0) {
            toggleButton.setEnabled(true);
        } else {
            toggleButton.setEnabled(false);
        }

        toggleButton.setOnCheckedChangeListener((buttonView, isChecked) ->
                onTimerToggled(seekBar, sharedPreferences, buttonView, isChecked));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each programmatic change from the plus and minus buttons also comes through
                // here, which keeps the label and the switch in step with the bar.
                if (progress > 0) {
                    toggleButton.setEnabled(true);
                    textView.setText(getString(R.string.text_time_minute) + " " + progress
                            + " " + getString(R.string.minutes));
                } else {
                    toggleButton.setEnabled(false);
                    textView.setText(R.string.msg_set_timer);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        view.findViewById(R.id.btn_add_one).setOnClickListener(v -> addOneMinute(seekBar, toggleButton, v));
        view.findViewById(R.id.btn_remove_one).setOnClickListener(v -> removeOneMinute(seekBar, toggleButton, v));

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setView(view);
        Dialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    private void onTimerToggled(AppCompatSeekBar seekBar, SharedPreferences sharedPreferences,
                                CompoundButton buttonView, boolean isChecked) {
        // The bar is locked while a timer runs, so the saved countdown cannot be changed under it.
        seekBar.setEnabled(!isChecked);

        int time = seekBar.getProgress();

        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (isChecked) {
            editor.putBoolean("pref_enable_video_timer", true);
            editor.putInt("pref_video_time_countdown", time);
            // The start time is stored with the countdown so that reopening the dialog can work
            // out the minutes left.
            editor.putLong("pref_video_start_timer", System.currentTimeMillis());
            editor.apply();
        } else {
            editor.putBoolean("pref_enable_video_timer", false);
            // Turning the switch off clears all three values, and the dialog then treats the timer
            // as off.
            editor.putLong("pref_video_start_timer", 0L);
            editor.putInt("pref_video_time_countdown", 0);
            editor.apply();
        }

        if (listener != null) {
            listener.onTimerChanged();
        }
    }

    private static void addOneMinute(AppCompatSeekBar seekBar, MySwitch toggleButton, View v) {
        int time = seekBar.getProgress();
        // Does nothing while a timer runs, and stops at the bar's 180-minute maximum.
        if (!toggleButton.isChecked() && time < 180) {
            seekBar.setProgress(time + 1);
        }
    }

    private static void removeOneMinute(AppCompatSeekBar seekBar, MySwitch toggleButton, View v) {
        int time = seekBar.getProgress();
        // Stops at 0; reaching 0 calls onProgressChanged, which disables the switch.
        if (!toggleButton.isChecked() && time > 0) {
            seekBar.setProgress(time - 1);
        }
    }
}
