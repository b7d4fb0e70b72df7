/*
 * Picks French from the settings language list and checks the app after it restarts. The music
 * screen, a freshly started video player and the settings page all show French text, while the
 * language row still names the choice as "French". The video player is started straight from an
 * intent for one of the default media files, which shows that the locale applies outside the main
 * activity as well.
 */
package com.brasazo.play.videoplayer.music.fragment;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.Screen;
import com.brasazo.play.videoplayer.music.exoplayer.VPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsLanguageTest extends Screen {

    @Test
    public void chosenLanguageShowsAfterRestart() throws Exception {
        launch();
        openSettings();
        content().requireView().findViewById(R.id.language).performClick();
        idle();
        ListView choices = ((AlertDialog) dialog()).getListView();
        // The list offers exactly two languages with French at position 1; performItemClick is
        // given that position and id directly, with no row view.
        assertEquals(2, choices.getCount());
        assertEquals("French", choices.getItemAtPosition(1));
        choices.performItemClick(null, 1, 1);
        idle();

        // The app starts again: the music screen, the video player and the settings rows read in French.
        restart();
        assertEquals("Musique", ((Toolbar) mainFragment().requireView().findViewById(R.id.toolbar)).getTitle());
        Intent video = new Intent(activity, VPlayerActivity.class)
                .putExtra("video_path", new File(folder.getRoot(), "Movies/Holiday Clip.mp4").getAbsolutePath());
        VPlayerActivity player = Robolectric.buildActivity(VPlayerActivity.class, video).setup().get();
        assertEquals("Tonalité", ((Button) player.findViewById(R.id.vplayer_btn_pitch)).getText().toString());

        openSettings();
        assertEquals("Votre avis", ((TextView) content().requireView().findViewById(R.id.feedback)).getText().toString());
        assertEquals("French", ((TextView) content().requireView().findViewById(R.id.language_summary)).getText().toString());
        // The activity's own configuration carries fr as its first locale, not only its translated
        // strings.
        assertEquals("fr", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    /**
     * Taps the navigation entry and runs pending work, so that content() then holds the settings
     * page.
     */
    private void openSettings() {
        activity.findViewById(R.id.nav_setting).performClick();
        idle();
    }
}
