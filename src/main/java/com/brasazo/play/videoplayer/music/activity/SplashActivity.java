/*
 * Lets the app start only once it can read the device's media. onCreate checks every permission
 * from getStoragePermissions and, if any is missing, asks for the whole set at once. Otherwise it
 * goes straight to openMain. The system's answer arrives in onRequestPermissionsResult, which
 * opens MainActivity only when every permission came back granted, and otherwise shows a toast and
 * closes. openMain passes on the launching intent's action and finishes this activity.
 */
package com.brasazo.play.videoplayer.music.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.media.AppUtils;

/**
 * The launcher activity. It asks for the storage permission the media queries need, then opens
 * MainActivity with the incoming action, so MainActivity.ACTION_EXPANDED_PANEL from the widget
 * opens the expanded player. Without the permission the app closes, since the music and video
 * lists cannot be read.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Request code checked in onRequestPermissionsResult; answers with any other code are ignored.
     */
    private static final int REQUEST_STORAGE = 1;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is replaced by the one AppUtils.applyLanguage returns before the
        // activity uses it, so its resources load from that context.
        super.attachBaseContext(AppUtils.applyLanguage(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getStoragePermissions();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // The full array is requested even when only one entry is missing. The return
                // makes openMain wait for the system's answer.
                ActivityCompat.requestPermissions(this, permissions, REQUEST_STORAGE);
                return;
            }
        }
        openMain();
    }

    /** API 33 split the storage permission into one per media type; the app reads audio and video. */
    private static String[] getStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_STORAGE) {
            return;
        }
        // An empty result means the request was cancelled, which counts as denied.
        boolean granted = grantResults.length > 0;
        // A single denial fails the whole request, so on API 33 and later both audio and video
        // must be granted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            openMain();
        } else {
            Toast.makeText(this, R.string.splash_permission_denied, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // The launching action is copied as it is, and it may be null for a plain launch.
        intent.setAction(getIntent().getAction());
        startActivity(intent);
        // Finishing takes this activity off the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }
}
