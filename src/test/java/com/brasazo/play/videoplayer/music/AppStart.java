/*
 * Prepares the host, starts the app through its splash screen, then captures the first screen. The
 * test seeds preferences, permissions, media and services before any activity is built, so the
 * activities find that state when they set up. The intent the splash activity starts is used to
 * build the main activity. The main looper is then drained so that queued work appears before the
 * screen is drawn. presetPreferences turns the prefs property into typed entries, and printTexts
 * walks the view tree for visible text.
 */
package com.brasazo.play.videoplayer.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brasazo.play.videoplayer.music.activity.MainActivity;
import com.brasazo.play.videoplayer.music.activity.SplashActivity;
import com.brasazo.play.videoplayer.music.media.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start command (see README): runs the app in its host, Robolectric, as a launcher would start
 * it, then writes the first screen to target/start-screen.png and prints its visible texts.
 * Properties: media (the folder of media files), action (the launch intent's action) and prefs
 * (app preferences the device already holds, as name=value pairs split by commas; a value ending
 * in L is a long, true/false a boolean, digits an int, anything else a string).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        String media = System.getProperty("media", "");
        // With no media property, a default folder under target is made; otherwise the given
        // folder is used as is.
        File dir = media.isEmpty() ? Host.makeDefaultMedia(new File("target/start-media")) : new File(media);
        presetPreferences(System.getProperty("prefs", ""));
        Host.grantPermissions();
        Host.fill(dir);
        Host.runServices();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String action = System.getProperty("action", "");
        if (!action.isEmpty()) launch.setAction(action);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Passing the splash activity's own started intent gives MainActivity the same action and
        // extras that the splash chose.
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Services run again once main exists; the looper then runs a second of posted work and
        // whatever is already due.
        Host.runServices();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        View root = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, set by the configured screen
        // qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath() + "; its texts:");
        printTexts(root);
    }

    private static void presetPreferences(String prefs) {
        SharedPreferences.Editor editor = AppUtils.getPreferences(RuntimeEnvironment.getApplication()).edit();
        // An empty prefs string splits into one piece with no '=', which is skipped, so nothing
        // but an empty commit happens.
        for (String pair : prefs.split(",")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String name = pair.substring(0, eq).trim();
            String value = pair.substring(eq + 1).trim();
            // The L test runs before the plain-digits test, e.g. last=12L stores long 12 while
            // count=5 stores int 5; digits too large for the type throw NumberFormatException.
            if (value.matches("-?\\d+L")) {
                editor.putLong(name, Long.parseLong(value.substring(0, value.length() - 1)));
            } else if (value.matches("-?\\d+")) {
                editor.putInt(name, Integer.parseInt(value));
            } else if (value.equals("true") || value.equals("false")) {
                editor.putBoolean(name, Boolean.parseBoolean(value));
            } else {
                editor.putString(name, value);
            }
        }
        // commit writes synchronously, so the values are stored before the first activity is
        // built.
        editor.commit();
    }

    private static void printTexts(View view) {
        // A hidden or off-screen view skips its whole subtree; groups recurse in child order, so
        // texts print in tree order.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
