/*
 * Turns a file into a content uri for sharing. The authority is built from the running app's
 * package name, so it has to match the FileProvider declared in the manifest.
 */
package com.brasazo.play.videoplayer.music.media;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileUriUtil {
    private FileUriUtil() {
        //To disable instantiation
    }

    /**
     * A content uri for the file that other apps can be granted to read, served by the manifest's
     * FileProvider (authority "&lt;package name&gt;.provider").
     */
    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }
}
