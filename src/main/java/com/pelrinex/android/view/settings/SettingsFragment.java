package com.pelrinex.android.view.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrinex.android.base.BaseFragment;
import com.pelrinex.print.R;

/**
 * Holds the account, preferences and user stats sections. They look their views up through
 * getView(), so they are built in onActivityCreated, once the view exists.
 */
public class SettingsFragment extends BaseFragment {

    private AccountSettings accountSettings;
    private PreferencesSettings preferencesSettings;
    private UserStatsSettings userStatsSettings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        accountSettings = new AccountSettings(this);
        preferencesSettings = new PreferencesSettings(this);
        userStatsSettings = new UserStatsSettings(this);

        accountSettings.refreshAccountFields();
        preferencesSettings.loadPreferences();
        userStatsSettings.refreshUserStats();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Preferences have no save button; they are kept whenever the screen is left.
        if (preferencesSettings != null) {
            preferencesSettings.savePreferences();
        }
    }

    @Override
    public String getFragmentTitle() {
        return getString(R.string.title_section_settings);
    }

    @Override
    public boolean usesBackArrow() {
        return false;
    }

    @Override
    public boolean isPortraitOnly() {
        return false;
    }
}
