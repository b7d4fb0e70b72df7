/*
 * Dialog listing actions for one song (play next, add to queue, add to playlist, ringtone, cut,
 * send, details, rename and delete), each passed to a SongActionListener, after which the dialog
 * dismisses itself. Two flags from the arguments hide actions: songInQueue hides play-next and
 * add-to-queue, and songInActivity hides rename and delete. The listener is set only by
 * newInstance, so a dialog rebuilt by the framework has none and closes itself.
 */
package com.brasazo.play.videoplayer.music.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brasazo.play.videoplayer.music.R;

public class SongActionDialog extends DialogFragment implements View.OnClickListener {

    /**
     * These must match the literal keys that newInstance writes, "song_in_queue" and
     * "song_in_activity", because onCreate reads through these constants.
     */
    private static final String KEY_SONG_IN_QUEUE = "song_in_queue";
    private static final String KEY_SONG_IN_ACTIVITY = "song_in_activity";

    /**
     * Read from the arguments in onCreate, which runs before onCreateDialog uses them.
     */
    private boolean songInQueue;
    private boolean songInActivity;
    private String title;

    public interface SongActionListener {
        void onPlayNextClicked();

        void onAddToQueueClicked();

        void onAddToPlaylistClicked();

        void onSetAsRingtoneClicked();

        void onCutClicked();

        void onSendClicked();

        void onDetailsClicked();

        void onRenameClicked();

        void onDeleteClicked();
    }

    private SongActionListener listener;

    public SongActionDialog() {
    }

    /**
     * This overload leaves song_in_activity unset. Bundle.getBoolean returns false for a missing
     * key, so rename and delete stay visible.
     */
    public static SongActionDialog newInstance(String title, boolean songInQueue, final SongActionListener listener) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean("song_in_queue", songInQueue);

        SongActionDialog dialog = new SongActionDialog();
        dialog.setArguments(args);
        // Kept only in this field, not in the arguments, so a recreated dialog has a null listener
        // and closes itself in onActivityCreated.
        dialog.listener = listener;
        return dialog;
    }

    /**
     * Use this overload with songInActivity true to hide rename and delete.
     */
    public static SongActionDialog newInstance(String title, boolean songInQueue, boolean songInActivity, final SongActionListener listener) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean("song_in_queue", songInQueue);
        args.putBoolean("song_in_activity", songInActivity);

        SongActionDialog dialog = new SongActionDialog();
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        title = getArguments().getString("title");
        songInQueue = getArguments().getBoolean(KEY_SONG_IN_QUEUE);
        songInActivity = getArguments().getBoolean(KEY_SONG_IN_ACTIVITY);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A dialog that the system restores has no listener, so it closes at once rather than
        // offer buttons that do nothing.
        if (listener == null) {
            dismiss();
        }

        if (getDialog().getWindow() != null) {
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the view is handed to AlertDialog.Builder.setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_choose_action, null);

        // Hidden buttons still get click listeners below, but with visibility GONE they cannot be
        // tapped. With songInQueue true and songInActivity false, seven of the nine actions stay
        // visible.
        if (songInQueue) {
            view.findViewById(R.id.btn_play_next).setVisibility(View.GONE);
            view.findViewById(R.id.btn_add_to_queue).setVisibility(View.GONE);
        }

        if (songInActivity) {
            view.findViewById(R.id.btn_rename).setVisibility(View.GONE);
            view.findViewById(R.id.btn_delete).setVisibility(View.GONE);
        }

        view.findViewById(R.id.btn_play_next).setOnClickListener(this);
        view.findViewById(R.id.btn_add_to_queue).setOnClickListener(this);
        view.findViewById(R.id.btn_add_to_playlist).setOnClickListener(this);
        view.findViewById(R.id.btn_set_as_ringtone).setOnClickListener(this);
        view.findViewById(R.id.btn_send).setOnClickListener(this);
        view.findViewById(R.id.btn_details).setOnClickListener(this);
        view.findViewById(R.id.btn_rename).setOnClickListener(this);
        view.findViewById(R.id.btn_delete).setOnClickListener(this);
        view.findViewById(R.id.btn_cut).setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // With no listener, a click only reaches dismiss() below, whatever button it came from.
        if (listener != null) {
            // Each id maps to one listener method. An id not listed here calls nothing but still
            // reaches dismiss.
            switch (v.getId()) {
                case R.id.btn_play_next:
                    listener.onPlayNextClicked();
                    break;

                case R.id.btn_add_to_queue:
                    listener.onAddToQueueClicked();
                    break;

                case R.id.btn_add_to_playlist:
                    listener.onAddToPlaylistClicked();
                    break;

                case R.id.btn_set_as_ringtone:
                    listener.onSetAsRingtoneClicked();
                    break;

                case R.id.btn_send:
                    listener.onSendClicked();
                    break;

                case R.id.btn_details:
                    listener.onDetailsClicked();
                    break;

                case R.id.btn_rename:
                    listener.onRenameClicked();
                    break;

                case R.id.btn_delete:
                    listener.onDeleteClicked();
                    break;

                case R.id.btn_cut:
                    listener.onCutClicked();
                    break;
            }
        }
        dismiss();
    }


}
