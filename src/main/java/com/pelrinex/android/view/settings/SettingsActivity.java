package com.pelrinex.android.view.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelrinex.android.base.BaseActivity;
import com.pelrinex.android.view.navigation.NavigationItemType;
import com.pelrinex.print.R;

/**
 * Settings screen: account, preferences and user stats, all in one SettingsFragment.
 */
public class SettingsActivity extends BaseActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        // Becomes the root of a fresh task, like the other drawer screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        replaceFragmentIfPresent(new SettingsFragment(), R.id.fragmentContainer, true);
    }

    @Override
    public NavigationItemType getNavigationItem() {
        return NavigationItemType.SETTINGS;
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.title_section_settings);
    }
}
