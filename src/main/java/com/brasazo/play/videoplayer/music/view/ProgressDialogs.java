/*
 * A static helper that builds and shows a modal spinner dialog in one call and returns it, so the
 * caller keeps the handle it needs to dismiss the dialog later.
 */
package com.brasazo.play.videoplayer.music.view;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogs {
    private ProgressDialogs() {
        //To disable instantiation
    }

    /**
     * Shows a spinner with the message that the user cannot cancel; the caller dismisses it.
     */
    public static ProgressDialog show(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
