package com.brasazo.play.videoplayer.music.fragment;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsLanguageTest extends Screen {

    @Test
    public void chosenLanguageShowsAfterRestart() throws Exception {
        launch();
        openSettings();
        content().requireView().findViewById(R.id.language).performClick();
        idle();
        ListView choices = ((AlertDialog) dialog()).getListView();
        assertEquals("German", choices.getItemAtPosition(2));
        choices.performItemClick(null, 2, 2);
        idle();

        // The app starts again.
        restart();
        openSettings();
        assertEquals("German", ((TextView) content().requireView().findViewById(R.id.language_summary)).getText().toString());
        assertEquals("de", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    private void openSettings() {
        activity.findViewById(R.id.nav_setting).performClick();
        idle();
    }
}
