/*
 * Settings screen that shows the saved language and song-history count from the app's shared
 * preferences. Each can be changed through a single-choice dialog that writes the new value
 * straight back. onCreate loads the preferences and the count options before onViewCreated uses
 * them to fill the two summaries. Row clicks are routed through onClick by view id, and the
 * feedback, about and buy-pro rows hand off to other screens or dialogs. When the pro package is
 * installed the buy row is hidden and no banner loads; otherwise a banner ad is loaded into its
 * container.
 */
package com.brasazo.play.videoplayer.music.fragment;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bsoft.core.BannerAdLoader;
import com.bsoft.core.PackageUtils;
import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.media.AppUtils;
import com.brasazo.play.videoplayer.music.media.DialogUtils;
import com.brasazo.play.videoplayer.music.media.ToastUtils;

import java.util.Locale;

public class SettingsFragment extends Fragment implements View.OnClickListener {

    private final static int REQUEST_CODE = 1234;

    private TextView languageSummary;
    private TextView numOfSongText;

    private SharedPreferences preferences;
    /**
     * Display texts for the history-count choices. Each must parse as an int, because the chosen
     * one is stored through Integer.parseInt.
     */
    private String[] numOfSongOptions;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before the view exists, because onViewCreated reads both values right away.
        preferences = AppUtils.getPreferences(getActivity());
        numOfSongOptions = getResources().getStringArray(R.array.entries_num_of_songs);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupToolbar(view);
        initViews(view);

        // Both summaries are filled after initViews, which binds the text views they write to.
        showLanguage();
        showNumOfSongs();
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.menu_setting);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
    }

    private void onBackClicked(View view) {
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    private void initViews(View view) {
        languageSummary = view.findViewById(R.id.language_summary);
        numOfSongText = view.findViewById(R.id.num_of_song);

        view.findViewById(R.id.language).setOnClickListener(this);
        view.findViewById(R.id.num_of_song_history).setOnClickListener(this);
        view.findViewById(R.id.feedback).setOnClickListener(this);
        view.findViewById(R.id.about).setOnClickListener(this);
        view.findViewById(R.id.enable_lock_screen).setOnClickListener(this);

        // The pro check decides both things at once: whether the buy row and its divider show, and
        // whether a banner ad loads.
        if (PackageUtils.isPackageInstalled("com.brasazo.play.videoplayer.music.pro", requireContext())) {
            view.findViewById(R.id.buy_pro).setVisibility(View.GONE);
            view.findViewById(R.id.divider_buy_pro).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.buy_pro).setOnClickListener(this);
            FrameLayout bannerContainer = view.findViewById(R.id.admob_banner);
            BannerAdLoader.create(requireContext(), bannerContainer).setAdUnitId(getString(R.string.banner_ad_id)).load();
        }
    }

    /**
     * Read saved language preferences and display to summary.
     */
    private void showLanguage() {
        try {
            // get preferences value
            String lang = preferences.getString("pref_language", null);
            // The stored code is turned into a display name. For example, a saved "fr" shows the
            // language's name in the current default locale, such as "French" under an English
            // default. Any exception is only logged, and the summary stays unchanged.
            if (lang != null) {
                // Set current language is language saved
                Locale locale = new Locale(lang);
                languageSummary.setText(locale.getDisplayLanguage());
            } else {
                // saved language is empty, use system language
                lang = Locale.getDefault().getLanguage();
                Locale locale = new Locale(lang);
                languageSummary.setText(locale.getDisplayLanguage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read saved num of song history and display to summary.
     */
    private void showNumOfSongs() {
        // set default songs is 50
        int num = preferences.getInt("pref_num_of_song_history", 50);
        // The default 50 is shown when nothing has been saved. chooseNumOfSongs later finds the
        // checked option by matching this text.
        numOfSongText.setText(String.valueOf(num));
    }


    @Override
    public void onClick(View view) {
        // Dispatch is by clicked view id. Ids without a case fall to default and do nothing.
        switch (view.getId()) {
            case R.id.language:
                chooseLanguage();
                break;

            case R.id.num_of_song_history:
                chooseNumOfSongs();
                break;

            case R.id.feedback:
                // Hands the app name and a support contact to AppUtils.sendFeedback.
                AppUtils.sendFeedback(requireActivity(), getString(R.string.app_name),
                        "support@app.example");
                break;

            case R.id.about:
                try {
                    // Reads this app's own version name for the about text. A
                    // NameNotFoundException is only logged, and no dialog shows.
                    PackageInfo pInfo =
                            requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0);
                    String version = pInfo.versionName;
                    String content = getString(R.string.msg_about) + ": " + version;
                    DialogUtils.showMessageDialog(getActivity(), getString(R.string.menu_about),
                            content, null);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                break;

            case R.id.buy_pro:
                AppUtils.openStore(requireContext(), "com.brasazo.play.videoplayer.music.pro");
                break;

            default:
                break;
        }
    }

    /**
     * Show a dialog to select number of songs history
     */
    private void chooseNumOfSongs() {
        // Preselects the option whose text equals the shown number, ignoring case. If none
        // matches, for example a stored 75 that is not among the options, the first option is
        // checked.
        String shownNum = numOfSongText.getText().toString();
        int checkedItem = 0;
        for (int i = 0; i < numOfSongOptions.length; i++) {
            if (numOfSongOptions[i].equalsIgnoreCase(shownNum)) {
                checkedItem = i;
                break;
            }
        }

        AlertDialog dialog = new AlertDialog
                .Builder(requireActivity(), R.style.AppCompatAlertDialogStyle).setSingleChoiceItems(R.array.entries_num_of_songs,
                checkedItem, this::onNumOfSongsSelected).setNegativeButton(R.string.dialog_btn_cancel, null).create();

        // The window can be null, so the custom animation is applied only when it exists, before
        // showing.
        if(dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }

        dialog.show();
    }

    private void onNumOfSongsSelected(DialogInterface dialog, int which) {
        // A choice is saved and shown at once, with no confirm step.
        numOfSongText.setText(numOfSongOptions[which]);
        preferences.edit().putInt("pref_num_of_song_history", Integer.parseInt(numOfSongOptions[which])).apply();
        dialog.dismiss();
    }

    /**
     * Show a dialog to choose the app language
     */
    private void chooseLanguage() {
        try {
            // get saved preferences
            String lang = preferences
                    .getString("pref_language", null);

            if (lang == null) {
                // if preferences haven't yet set, get system language
                lang = Locale.getDefault().getLanguage();
            }

            // get all language and display
            String[] languages = getResources()
                    .getStringArray(R.array.entries_list_language);
            // Display names are built in the same order as the codes, so a dialog index maps back
            // to a code.
            String[] languageNames = new String[languages.length];
            int checkedItem = 0;
            for (int i = 0; i < languages.length; i++) {
                languageNames[i] = new Locale(languages[i]).getDisplayLanguage();

                // check item which is saved
                if (lang.equalsIgnoreCase(languages[i])) {
                    // The loop does not break, so the last matching code wins. If none matches,
                    // the first entry stays checked.
                    checkedItem = i;
                }
            }

            AlertDialog dialog = new AlertDialog.
                    Builder(requireActivity(), R.style.AppCompatAlertDialogStyle).setSingleChoiceItems(languageNames, checkedItem,
                    (DialogInterface tempDialog, int which) -> {
                        onLanguageSelected(languages, languageNames, tempDialog, which);
                    }).setNegativeButton(R.string.dialog_btn_cancel, null).create();

            if(dialog.getWindow() != null) {
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            }

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onLanguageSelected(String[] languages, String[] languageNames, DialogInterface dialog, int which) {
        // just save preferences and change view
        preferences
                .edit().putString("pref_language", languages[which]).apply();

        // The new language takes effect only after a restart, which the toast tells the user.
        languageSummary.setText(languageNames[which]);

        ToastUtils.showToast(getActivity(), R.string.restart_to_apply_change,
                Toast.LENGTH_SHORT);

        dialog.dismiss();
    }

    @Override
    public void onDestroy() {
        // Only delegates to the superclass; the fragment has nothing of its own to release.
        super.onDestroy();
    }
}
