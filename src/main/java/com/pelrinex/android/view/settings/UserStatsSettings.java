package com.pelrinex.android.view.settings;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelrinex.android.base.BaseFragment;
import com.pelrinex.print.R;
import com.pelrinex.print.api.PrintApiService;
import com.pelrinex.print.models.UserStats;
import com.pelrinex.print.store.RealmStore;
import com.pelrinex.print.task.ThreadDispatcher;
import com.pelrinex.print.task.ValueTask;
import com.pelrinex.print.util.UiHelper;
import com.pelrinex.print.view.custom.MaterialProgressBar;

/**
 * Shows print job and page counts, first from the locally stored copy and then from the API.
 */
public class UserStatsSettings {

    private Context context;
    private BaseFragment fragment;
    private MaterialProgressBar loader;
    private TextView colorJobCountView;
    private TextView colorPageCountView;
    private TextView monoJobCountView;
    private TextView monoPageCountView;

    /**
     * Package-private. Views are looked up once here, so the fragment's view must already exist.
     */
    UserStatsSettings(BaseFragment fragment) {
        this.context = fragment.getActivity();
        this.fragment = fragment;

        // Stat views
        this.colorJobCountView = (TextView) fragment.getView().findViewById(R.id.fragment_settings_user_stats_color_print_job_count);
        this.colorPageCountView = (TextView) fragment.getView().findViewById(R.id.fragment_settings_user_stats_color_page_count);
        this.monoJobCountView = (TextView) fragment.getView().findViewById(R.id.fragment_settings_user_stats_mono_print_job_count);
        this.monoPageCountView = (TextView) fragment.getView().findViewById(R.id.fragment_settings_user_stats_mono_page_count);
        this.loader = (MaterialProgressBar) fragment.getView().findViewById(R.id.fragment_settings_user_stats_loader);
    }

    /**
     * Fetch the user stats from the API and display to the user.
     */
    public void refreshUserStats() {

        // Display loading progress
        loader.setVisibility(View.VISIBLE);

        // Fetch cached stats from a previous request
        UserStats cachedStats = getCachedUserStats();

        /*
         * If we have cached stats, show them right away.
         */
        showUserStats(cachedStats);

        // Fetch the user stats from the API
        PrintApiService.getInstance().loadUserStats(new ValueTask<UserStats>(ThreadDispatcher.ThreadMode.MAIN_THREAD) {

            // Caches before showing, so the next refresh can display these values while it waits.
            @Override
            public void onSuccess(UserStats userStats) {

                // Cache the user stats so we have something to show during the next request
                cacheUserStats(userStats);

                // Display the stats
                showUserStats(userStats);
            }

            @Override
            public void onError(Exception error) {
                // Only the error path uses the fragment, for its view and the snackbar.
                if (fragment == null || !fragment.isAttachedToActivity()) {
                    return;
                }

                // Show an error
                UiHelper.showErrorSnackbar(fragment.getView(), context.getString(R.string.fragment_settings_user_stats_error_message));
            }

            @Override
            public void onCancelled() {
                // The loader is shown at the start of refreshUserStats and hidden only here.
                loader.setVisibility(View.GONE);
            }
        });
    }

    /**
     * On a first run nothing may be stored. showUserStats ignores null, so the views keep their
     * layout text until the API answers.
     */
    private UserStats getCachedUserStats() {
        return RealmStore.getInstance().findFirst(UserStats.class);
    }

    private void cacheUserStats(UserStats stats) {

        // A null response is not stored, so the previously cached copy stays.
        if (stats == null) {
            return;
        }

        // Cache the user stats as a convenience; UserStats has no primary key, so the one stored copy is replaced
        RealmStore.getInstance().replace(stats);
    }

    private void showUserStats(UserStats stats) {

        if (stats == null) {
            return;
        }

        // Update views
        this.colorJobCountView.setText(Integer.toString(stats.getColorPrintJobCount()));
        this.colorPageCountView.setText(Integer.toString(stats.getColorPrintPageCount()));
        this.monoJobCountView.setText(Integer.toString(stats.getMonoPrintJobCount()));
        this.monoPageCountView.setText(Integer.toString(stats.getMonoPrintPageCount()));
    }
}
