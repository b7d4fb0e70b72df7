/*
 * Launching without storing a last playing type, only with the media filled and permissions
 * granted, opens MainActivity on the video tabs. This differs from Screen.launch, which stores
 * music first.
 */
package com.brasazo.play.videoplayer.music.activity;

import static org.junit.Assert.assertTrue;

import com.brasazo.play.videoplayer.music.Host;
import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.Screen;
import com.brasazo.play.videoplayer.music.fragment.VideoTabsFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void launchShowsVideoTabs() throws Exception {
        Host.fillDefaults(folder.getRoot());
        // launchMain runs the service around setup, as it does for the music screens.
        MainActivity activity = Screen.launchMain().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof VideoTabsFragment);
    }
}
