/*
 * Dialog for actions on one video. Cut is handled here by opening an external editor app, while
 * rename, delete, share and detail go to a VideoActionListener. Like the song and playlist
 * dialogs, it keeps its listener only in a field, so an instance rebuilt by the framework closes
 * itself in onActivityCreated.
 */
package com.brasazo.play.videoplayer.music.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.media.AppUtils;

/**
 * Dialog offering share, rename, delete, detail and cut actions for one video; every click ends
 * with dismiss().
 */
public class VideoActionDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Set only through newInstance. No arguments bundle is used because the dialog holds no other
     * state.
     */
    private VideoActionListener listener;

    public interface VideoActionListener {
        void onShareClicked();

        void onRenameClicked();

        void onDeleteClicked();

        void onDetailClicked();
    }

    public VideoActionDialog() {
    }

    public static VideoActionDialog newInstance(final VideoActionListener listener) {
        final VideoActionDialog dialog = new VideoActionDialog();
        dialog.listener = listener;
        return dialog;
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
        // All five action views use this dialog as their click handler. Unlike the song and
        // playlist dialogs, no negative button is added.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_choose_video_action, null);

        view.findViewById(R.id.action_cut).setOnClickListener(this);
        view.findViewById(R.id.action_rename).setOnClickListener(this);
        view.findViewById(R.id.action_delete).setOnClickListener(this);
        view.findViewById(R.id.action_share).setOnClickListener(this);
        view.findViewById(R.id.action_detail).setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_cut:
                // Cut needs no listener: it passes a fixed package name to AppUtils.openEditorApp
                // with the current context.
                AppUtils.openEditorApp(requireContext(),"com.editor.mp3.cutter.ringtone.video.maker.trimmer");
                break;

            case R.id.action_rename:
                // Each of these four cases forwards to the matching VideoActionListener method,
                // and together they cover the listener's whole interface.
                listener.onRenameClicked();
                break;

            case R.id.action_delete:
                listener.onDeleteClicked();
                break;

            case R.id.action_share:
                listener.onShareClicked();
                break;

            case R.id.action_detail:
                listener.onDetailClicked();
                break;
        }
        dismiss();
    }

}
