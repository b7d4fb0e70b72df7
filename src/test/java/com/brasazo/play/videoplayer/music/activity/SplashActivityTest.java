/*
 * Covers SplashActivity's two routes: with permissions granted it forwards the launch action to
 * MainActivity and finishes; without them it asks for permissions and finishes when they are
 * denied.
 */
package com.brasazo.play.videoplayer.music.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.brasazo.play.videoplayer.music.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launchReachesMainActivityWithTheWidgetAction() {
        Host.grantPermissions();
        // The action the splash is started with has to reappear on the intent that opens
        // MainActivity.
        Intent launch = new Intent(MainActivity.ACTION_EXPANDED_PANEL);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MainActivity.ACTION_EXPANDED_PANEL, next.getAction());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutPermissionItAsksAndClosesWhenDenied() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With nothing granted, Robolectric records the permission request as a started activity
        // with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(splash).getNextStartedActivity().getAction());
        int requestCode = shadowOf(splash).getLastRequestedPermission().requestCode;
        // A denial given as one DENIED result with an empty permission array; no activity may
        // follow.
        splash.onRequestPermissionsResult(requestCode, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }
}
