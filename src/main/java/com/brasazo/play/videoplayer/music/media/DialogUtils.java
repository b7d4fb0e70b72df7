/*
 * Builds AlertDialogs in the app's dialog style and holds the sleep timer's state in static fields
 * shared by every caller. The message and confirm dialogs share messageBuilder, and the input
 * dialog checks its text before closing. showTimerDialog marks the running choice and passes the
 * pick to startTimer. startTimer removes any pending task from the main-thread handler before
 * posting a new one; that task resets the state and pauses playback through PlaybackControls.
 */
package com.brasazo.play.videoplayer.music.media;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.controls.PlaybackControls;

/**
 * Message, confirm and text input dialogs, and the music sleep timer.
 */
public class DialogUtils {
    /**
     * Choices of the sleep timer in minutes; 0 turns the timer off.
     */
    private static final int[] TIMER_MINUTES = {0, 5, 10, 15, 30, 45, 60, 90, 120};
    /**
     * Static and on the main looper, so the timer task runs on the UI thread and outlives the
     * activity that set it.
     */
    private static final Handler timerHandler = new Handler(Looper.getMainLooper());
    /**
     * The pending pause task, kept so a new choice can remove it; null while no timer runs.
     */
    private static Runnable timerTask;
    /**
     * Index in TIMER_MINUTES of the running timer, 0 while none runs.
     */
    private static int timerChoice = 0;

    private DialogUtils() {
        //To disable instantiation
    }

    public interface OnPositiveListener {
        void onPositive();
    }

    public interface OnInputListener {
        void onInput(String text);
    }

    /**
     * A message with an OK button, which calls the listener when one is given.
     */
    public static void showMessageDialog(Context context, String title, String message,
                                         OnPositiveListener listener) {
        messageBuilder(context, title, message, listener).show();
    }

    /**
     * A question with OK and Cancel; only OK calls the listener.
     */
    public static void showConfirmDialog(Context context, String title, String message,
                                         OnPositiveListener listener) {
        // A null listener on Cancel still closes the dialog, as any AlertDialog button does, and
        // calls nothing.
        messageBuilder(context, title, message, listener)
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }

    private static AlertDialog.Builder messageBuilder(Context context, String title, String message,
                                                      OnPositiveListener listener) {
        return new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_btn_ok, (dialog, which) -> {
                    // Without a listener OK only closes the dialog.
                    if (listener != null) listener.onPositive();
                });
    }

    /**
     * A text field filled with text (may be null). OK with a blank field shows emptyMessage and
     * keeps the dialog open; otherwise the trimmed text goes to the listener.
     */
    public static void showInputDialog(Context context, String title, String text,
                                       String emptyMessage, OnInputListener listener) {
        EditText editText = new EditText(context);
        editText.setSingleLine(true);
        if (text != null) {
            editText.setText(text);
            // Puts the cursor after the prefilled text.
            editText.setSelection(text.length());
        }
        FrameLayout container = new FrameLayout(context);
        // 20 dp at the sides and 10 dp on top around the field.
        int padding = DisplayUtils.dpToPx(context, 20);
        container.setPadding(padding, padding / 2, padding, 0);
        container.addView(editText);

        AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setView(container)
                .setPositiveButton(R.string.dialog_btn_ok, null)
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
        // Set after show, so a blank entry does not close the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String input = editText.getText().toString().trim();
            if (TextUtils.isEmpty(input)) {
                ToastUtils.showToast(context, emptyMessage, Toast.LENGTH_SHORT);
                return;
            }
            // Closes first, so the listener can open another dialog or screen without this one in
            // the way.
            dialog.dismiss();
            listener.onInput(input);
        });
    }

    /**
     * The music sleep timer: after the chosen minutes the music pauses. A new choice replaces the
     * running timer, and "Off" cancels it.
     */
    public static void showTimerDialog(Activity activity) {
        // The application context keeps the pending task from holding the activity, which may be
        // gone when the timer fires.
        Context appContext = activity.getApplicationContext();
        String[] choices = new String[TIMER_MINUTES.length];
        choices[0] = activity.getString(R.string.timer_off);
        // Index 0 is the "off" label and the rest read as minutes, so list positions match
        // TIMER_MINUTES indexes.
        for (int i = 1; i < TIMER_MINUTES.length; i++) {
            choices[i] = TIMER_MINUTES[i] + " " + activity.getString(R.string.minutes);
        }
        new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.sleep_timer)
                .setSingleChoiceItems(choices, timerChoice, (dialog, which) -> {
                    startTimer(appContext, which);
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }

    private static void startTimer(Context context, int choice) {
        // Drops the earlier timer so only one pause is ever pending.
        if (timerTask != null) {
            timerHandler.removeCallbacks(timerTask);
            timerTask = null;
        }
        // Stored for 0 too, so the next dialog shows "off" checked.
        timerChoice = choice;
        if (choice == 0) {
            ToastUtils.showToast(context, R.string.msg_timer_off, Toast.LENGTH_SHORT);
            return;
        }
        timerTask = () -> {
            // Resets the state itself, so after firing the dialog shows "off" again.
            timerTask = null;
            timerChoice = 0;
            PlaybackControls.pause(context);
        };
        // 30 minutes gives 30 * 60 * 1000L = 1800000 ms; the long literal keeps the product in
        // long arithmetic.
        timerHandler.postDelayed(timerTask, TIMER_MINUTES[choice] * 60 * 1000L);
        ToastUtils.showToast(context, context.getString(R.string.msg_timer_set, TIMER_MINUTES[choice]),
                Toast.LENGTH_SHORT);
    }
}
