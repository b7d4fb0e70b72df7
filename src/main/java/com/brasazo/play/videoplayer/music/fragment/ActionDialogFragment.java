/*
 * Builds an action menu as an AlertDialog. Shuffle, play next and add to queue always get click
 * handlers, while the album art, rename and delete buttons are either wired or hidden by the type
 * that onCreate reads from the arguments. Each click is forwarded to the ActionListener set by
 * newInstance, and then the dialog dismisses itself. The listener lives only in a field, not in
 * the arguments, so it lasts only as long as this instance. The framework runs onCreate before
 * onCreateDialog, so the type is known before the buttons are chosen.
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

public class ActionDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Argument key under which newInstance stores the int list type that onCreate reads back.
     */
    private static final String KEY_TYPE = "isPlaylist";

    /**
     * List types chosen by callers; any value other than TYPE_ALBUM or TYPE_PLAYLIST falls to the
     * default branch in onCreateDialog, which shows only the three queue actions.
     */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_ALBUM = 1;
    public static final int TYPE_PLAYLIST = 2;
    /**
     * Receives the button callbacks; it is set only by newInstance, so it is null in an instance
     * the system recreates with the default constructor.
     */
    private ActionListener listener;

    /**
     * Stays TYPE_DEFAULT when the dialog is built by the one-argument newInstance, which sets no
     * arguments.
     */
    private int listType = TYPE_DEFAULT;

    public interface ActionListener {
        void changeAlbumArt();
        void rename();
        void delete();
        void shuffle();
        void playNext();
        void addToQueue();
    }

    /**
     * With no arguments, onCreate keeps TYPE_DEFAULT, so only shuffle, play next and add to queue
     * appear.
     */
    public static ActionDialogFragment newInstance(ActionListener listener) {
        final ActionDialogFragment fragment = new ActionDialogFragment();
        fragment.listener = listener;
        return fragment;
    }

    /**
     * The type goes into the arguments for onCreate to read, while the listener is held directly
     * on the instance.
     */
    public static ActionDialogFragment newInstance(int type, ActionListener listener) {
        final Bundle arguments = new Bundle();
        arguments.putInt(KEY_TYPE, type);
        final ActionDialogFragment fragment = new ActionDialogFragment();
        fragment.setArguments(arguments);
        fragment.listener = listener;
        return fragment;
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getInt returns 0, which is TYPE_DEFAULT, when the key is missing.
        if (getArguments() != null) {
            listType = getArguments().getInt(KEY_TYPE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A dialog that the system restores has no listener, so it closes at once rather than
        // offer buttons that do nothing.
        if (listener == null) {
            dismiss();
        }
        // Sets the window's enter and exit animation style; this is skipped when the dialog has no
        // window.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().getAttributes().windowAnimations
                    = R.style.DialogAnimation;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because AlertDialog supplies the container through setView.
        View content = requireActivity().getLayoutInflater()
                .inflate(R.layout.dialog_choose_action_2, null);
        content.findViewById(R.id.btn_shuffle).setOnClickListener(this);
        content.findViewById(R.id.btn_play_next).setOnClickListener(this);
        content.findViewById(R.id.btn_add_to_queue).setOnClickListener(this);

        // Example: TYPE_PLAYLIST wires rename and delete and hides album art, while TYPE_ALBUM
        // does the reverse, wiring album art and hiding rename and delete.
        switch (listType) {
            case TYPE_ALBUM:
                content.findViewById(R.id.btn_change_album_art).setOnClickListener(this);
                content.findViewById(R.id.btn_rename).setVisibility(View.GONE);
                content.findViewById(R.id.btn_delete).setVisibility(View.GONE);
                break;
            case TYPE_PLAYLIST:
                content.findViewById(R.id.btn_change_album_art).setVisibility(View.GONE);
                content.findViewById(R.id.btn_rename).setOnClickListener(this);
                content.findViewById(R.id.btn_delete).setOnClickListener(this);
                break;
            default:
                content.findViewById(R.id.btn_change_album_art).setVisibility(View.GONE);
                content.findViewById(R.id.btn_rename).setVisibility(View.GONE);
                content.findViewById(R.id.btn_delete).setVisibility(View.GONE);
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(
                requireActivity(), R.style.AppCompatAlertDialogStyle);
        // Cancel has a null listener, so it closes the dialog without calling the ActionListener.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(content);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // Without a listener a click does nothing and the dialog stays open.
        if (listener == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.btn_shuffle:
                listener.shuffle();
                break;
            case R.id.btn_play_next:
                listener.playNext();
                break;
            case R.id.btn_add_to_queue:
                listener.addToQueue();
                break;
            case R.id.btn_change_album_art:
                listener.changeAlbumArt();
                break;
            case R.id.btn_rename:
                listener.rename();
                break;
            case R.id.btn_delete:
                listener.delete();
                break;
            default:
                break;
        }

        // Reached after every click that gets past the listener check, whichever button it was.
        dismiss();
    }
}
