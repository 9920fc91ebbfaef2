/*
 * Tests what a signed-in session does: it builds the navigation drawer from the permissions, signs
 * out fully on request or on a 403, saves the settings screen, and rate-limits heartbeats. It also
 * re-registers the client after a push token refresh and answers the token content provider. Each
 * test starts from AppDriver.signedIn and often makes a fresh activity with signedInAgain after
 * changing state. Results are read from the drawer's adapter, from the API server's per-path
 * request counts, from SharedPreferences and from RealmStore. assertSignedOut holds the full list
 * of stores that sign-out must empty.
 */
package com.pelrinex.android.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrinex.android.view.admin.AdminActivity;
import com.pelrinex.android.view.fax.FaxActivity;
import com.pelrinex.android.view.help.HelpActivity;
import com.pelrinex.android.view.history.HistoryActivity;
import com.pelrinex.android.view.home.PrintActivity;
import com.pelrinex.android.view.settings.SettingsActivity;
import com.pelrinex.android.view.welcome.WelcomeActivity;
import com.pelrinex.android.view.zephyr.ZephyrActivity;
import com.pelrinex.print.R;
import com.pelrinex.print.api.ApiUrls;
import com.pelrinex.print.gcm.GcmTokenListenerService;
import com.pelrinex.print.models.ClientPermissions;
import com.pelrinex.print.models.User;
import com.pelrinex.print.models.UserStats;
import com.pelrinex.print.oauth.ClientSettingsStore;
import com.pelrinex.print.oauth.OAuthManager;
import com.pelrinex.print.store.RealmStore;
import com.pelrinex.print.util.FileSizeUtils;
import com.pelrinex.print.util.PermissionHelper;
import com.pelrinex.print.util.PreferenceUtils;
import com.google.gson.Gson;
import com.pelrinex.start.AppDriver;
import com.pelrinex.stubs.api.PrintApiStandIn;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AccountSessionJobsTest {

    /**
     * The preferences file that holds ACCESS_TOKEN and ACCESS_TOKEN_SECRET; it must be empty after
     * sign-out.
     */
    private static final String TOKENS = "BREEZY_TOKEN_DATA";

    @After
    public void settle() throws InterruptedException {
        AppDriver.settled(AppDriver.api()::getRequestCount);
    }

    @Test
    public void drawerShowsTheUserAndPermittedItemsEachOpeningItsScreen() throws Exception {
        Activity print = AppDriver.signedIn();
        String email = ClientSettingsStore.getLastUserEmail();
        ListView drawer = drawer(print);
        // Row 0 of the drawer is the signed-in user's email, not a screen.
        assertEquals(email, title(drawer, 0));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) titles.add(title(drawer, i));
        // With every permission granted there are nine rows: the email, seven screens, and
        // sign-out last.
        assertEquals(List.of(email, print.getString(R.string.title_section_print), print.getString(R.string.title_section_fax),
                print.getString(R.string.title_section_admin), print.getString(R.string.zephyr),
                print.getString(R.string.title_section_history), print.getString(R.string.title_section_settings),
                print.getString(R.string.title_section_help), print.getString(R.string.sign_out)), titles);

        // The order matches drawer rows 2 to 7. With i = 0 the click hits row 2 (fax); with i = 5
        // it hits row 7 (help). Row 1 (print) and the sign-out row are not clicked here.
        Class<?>[] screens = {FaxActivity.class, AdminActivity.class, ZephyrActivity.class, HistoryActivity.class,
                SettingsActivity.class, HelpActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // Clicking a row finishes its host, as asserted below, so each pass needs a new
            // signed-in activity.
            Activity host = AppDriver.signedInAgain();
            clickItem(host, 2 + i);
            assertEquals(screens[i].getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
            assertTrue(host.isFinishing());
        }
    }

    @Test
    public void drawerLeavesOutWhatThePermissionsDeny() throws Exception {
        AppDriver.signedIn();
        // Fax and uq_pairing are made invisible; compared with the full drawer, the expected list
        // loses the fax and admin rows.
        PermissionHelper.getInstance().updatePermissions(new Gson().fromJson("{\"print_targets\": {"
                + "\"home_printers\": {\"is_visible\": true, \"is_enabled\": true}, \"fax\": {\"is_visible\": false, \"is_enabled\": false}},"
                + "\"uq_pairing\": {\"is_visible\": false, \"is_enabled\": false}}", ClientPermissions.class));
        // The drawer is built when the activity is made, so a new activity is needed to see the
        // new permissions.
        Activity print = AppDriver.signedInAgain();
        ListView drawer = drawer(print);
        List<String> titles = new ArrayList<>();
        // Starts at 1 to skip the email row.
        for (int i = 1; i < drawer.getAdapter().getCount(); i++) titles.add(title(drawer, i));
        assertEquals(List.of(print.getString(R.string.title_section_print), print.getString(R.string.zephyr),
                print.getString(R.string.title_section_history), print.getString(R.string.title_section_settings),
                print.getString(R.string.title_section_help), print.getString(R.string.sign_out)), titles);
    }

    @Test
    public void signOutFromTheDrawerEndsOnWelcomeWithEverythingCleared() throws Exception {
        Activity print = AppDriver.signedIn();
        // The last row is sign-out.
        clickItem(print, drawer(print).getAdapter().getCount() - 1);
        // Runs the main-looper tasks due in the next 2.1 seconds, so delayed steps of sign-out
        // have fired before the queued activity is checked.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals(WelcomeActivity.class.getName(), shadowOf(print).getNextStartedActivity().getComponent().getClassName());
        assertSignedOut();
    }

    @Test
    public void revokedTokenAnswer403EndsOnWelcomeWithEverythingCleared() throws Exception {
        AppDriver.signedIn();
        // Revoking on the server makes the next authenticated request fail.
        AppDriver.api().revokeAccessTokens(ClientSettingsStore.getLastUserEmail());
        // Clearing the heartbeat timestamp makes the next screen send a heartbeat (the heartbeat
        // test shows this); sent with the revoked token, it gets the 403 that signs the user out.
        PreferenceUtils.clearPreferences("HeartbeatManagerSharedPreferencesName");
        Activity settings = AppDriver.start(new Intent(AppDriver.context(), SettingsActivity.class));
        AppDriver.waitFor("sign-out", () -> shadowOf(settings).peekNextStartedActivity() != null);
        assertEquals(WelcomeActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertSignedOut();
    }

    @Test
    public void settingsSaveProfileAndPasswordAndKeepPreferences() throws Exception {
        AppDriver.signedIn();
        String email = ClientSettingsStore.getLastUserEmail();
        // Built through a controller so the test can take the screen through pause, stop and
        // destroy itself.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        Activity settings = controller.get();
        AppDriver.type(settings, R.id.fragment_settings_account_first_name, "Ada");
        AppDriver.type(settings, R.id.fragment_settings_account_last_name, "Lovelace");
        AppDriver.type(settings, R.id.fragment_settings_account_old_password, "secret-1");
        AppDriver.type(settings, R.id.fragment_settings_account_new_password, "secret-2");
        AppDriver.type(settings, R.id.fragment_settings_account_confirm_new_password, "secret-2");
        AppDriver.type(settings, R.id.fragment_settings_preferences_file_size_input, "7.5");
        ((CheckBox) settings.findViewById(R.id.enable_file_size_warning)).setChecked(false);
        AppDriver.click(settings, R.id.fragment_settings_account_save_changes_button);
        AppDriver.waitFor("the update", () -> settings.getString(R.string.fragment_settings_user_information_update_success)
                .equals(AppDriver.snackbarText(settings)));
        // All four user-stat fields show "0", and the stats are also stored in Realm.
        for (int id : new int[] {R.id.fragment_settings_user_stats_color_print_job_count, R.id.fragment_settings_user_stats_color_page_count,
                R.id.fragment_settings_user_stats_mono_print_job_count, R.id.fragment_settings_user_stats_mono_page_count}) {
            assertEquals("0", text(settings, id));
        }
        assertTrue(RealmStore.getInstance().hasAny(UserStats.class));
        controller.pause().stop().destroy();

        Activity reopened = AppDriver.start(new Intent(AppDriver.context(), SettingsActivity.class));
        assertEquals("Ada", text(reopened, R.id.fragment_settings_account_first_name));
        assertEquals("Lovelace", text(reopened, R.id.fragment_settings_account_last_name));
        // The delta of 0 requires the stored limit to read back as exactly 7.5.
        assertEquals(7.5, Double.parseDouble(text(reopened, R.id.fragment_settings_preferences_file_size_input)), 0);
        assertFalse(((CheckBox) reopened.findViewById(R.id.enable_file_size_warning)).isChecked());
        // A cleared size field keeps the stored limit, and the warning choice is still saved
        ActivityController<SettingsActivity> cleared = Robolectric.buildActivity(SettingsActivity.class).setup();
        ((CheckBox) cleared.get().findViewById(R.id.enable_file_size_warning)).setChecked(true);
        AppDriver.type(cleared.get(), R.id.fragment_settings_preferences_file_size_input, "");
        cleared.pause().stop().destroy();
        // The emptied field did not overwrite the limit: it still reads 7.5, while the checkbox
        // change was kept.
        assertEquals(7.5, Double.parseDouble(FileSizeUtils.getWarningLimitInMb()), 0);
        assertTrue(FileSizeUtils.isFileSizeWarningEnabled());

        OAuthManager.getInstance().logout();
        // Signing in with the new password proves that the password change reached the server.
        assertEquals(PrintActivity.class, AppDriver.next(AppDriver.signIn(email, "secret-2")).getClass());
    }

    @Test
    public void heartbeatAtMostEveryFiveMinutesAndGetSettingsRefreshes() throws Exception {
        PrintApiStandIn api = AppDriver.api();
        AppDriver.signedIn();
        String email = ClientSettingsStore.getLastUserEmail();
        String settingsPath = "client/" + ApiUrls.getClientKey() + "/settings";
        // The returned count is the baseline of heartbeats already sent by sign-in.
        int beats = AppDriver.settled(() -> api.getRequestCount("client/heartbeat"));
        PreferenceUtils.clearPreferences("HeartbeatManagerSharedPreferencesName");
        AppDriver.start(new Intent(AppDriver.context(), SettingsActivity.class));
        // Exactly one more heartbeat must be sent, and its timestamp stored, before the next step.
        AppDriver.waitFor("a heartbeat", () -> api.getRequestCount("client/heartbeat") == beats + 1
                && PreferenceUtils.getPreference("HeartbeatManagerSharedPreferencesName", "HeartbeatManagerSharedPreferencesTimestampKey", 0L) > 0);
        AppDriver.start(new Intent(AppDriver.context(), SettingsActivity.class));
        AppDriver.idle();
        // A second start with a fresh timestamp sends no heartbeat, so the count stays at baseline
        // + 1.
        assertEquals(beats + 1, api.getRequestCount("client/heartbeat"));

        // The server turns zephyr off. Clearing the timestamp again lets the next start send a
        // heartbeat, and the test waits for the settings read that follows.
        api.changeClientSettings(email, "zephyr_visible", false);
        PreferenceUtils.clearPreferences("HeartbeatManagerSharedPreferencesName");
        int reads = api.getRequestCount(settingsPath);
        AppDriver.start(new Intent(AppDriver.context(), SettingsActivity.class));
        AppDriver.waitFor("GetSettings", () -> api.getRequestCount(settingsPath) > reads);
        AppDriver.settled(api::getRequestCount);
        // A new activity is built after the requests settle, so its drawer reflects the refreshed
        // settings and must have no zephyr row.
        ListView drawer = drawer(AppDriver.signedInAgain());
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) assertFalse(title(drawer, i).equals(AppDriver.context().getString(R.string.zephyr)));
    }

    @Test
    public void pushTokenRefreshRegistersTheClientAgain() throws Exception {
        PrintApiStandIn api = AppDriver.api();
        AppDriver.signedIn();
        int registrations = AppDriver.settled(() -> api.getRequestCount("client/register"));
        // With the stored push token cleared, the service's start is treated as a new token and
        // must register the client again.
        PreferenceUtils.clearPreferences("GCM_SHARED_PREFERENCES");
        // startCommand(0, 1) delivers an ordinary start with no flags and start id 1.
        Robolectric.buildService(GcmTokenListenerService.class).create().startCommand(0, 1);
        AppDriver.waitFor("registration", () -> api.getRequestCount("client/register") > registrations);
        // The new token is stored again, so the preference is no longer empty.
        assertFalse(PreferenceUtils.getPreference("GCM_SHARED_PREFERENCES", "GCM_SHARED_PREFERENCES_TOKEN", "").isEmpty());
    }

    @Test
    public void authenticationProviderAnswersTheStoredTokenSecretAndEmail() throws Exception {
        AppDriver.signedIn();
        // try-with-resources closes the cursor; the provider's first row must carry the same
        // token, secret and email the app stored.
        try (Cursor cursor = AppDriver.context().getContentResolver().query(Uri.parse("content://com.pelrinex.print"), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            String token = cursor.getString(cursor.getColumnIndex("token"));
            assertFalse(token.isEmpty());
            assertEquals(PreferenceUtils.getPreference(TOKENS, "ACCESS_TOKEN", ""), token);
            assertEquals(PreferenceUtils.getPreference(TOKENS, "ACCESS_TOKEN_SECRET", ""), cursor.getString(cursor.getColumnIndex("token_secret")));
            assertEquals(ClientSettingsStore.getLastUserEmail(), cursor.getString(cursor.getColumnIndex("email")));
        }
    }

    private static void assertSignedOut() {
        assertFalse(OAuthManager.isAuthenticated());
        for (String preferences : new String[] {TOKENS, "BREEZY_CLIENT_SHARED_PREFERENCES", "USER_SETTINGS", "GCM_SHARED_PREFERENCES"}) {
            // The file name is the assertion message, so a failure names the store that still
            // holds data; mode 0 is MODE_PRIVATE.
            assertTrue(preferences, AppDriver.context().getSharedPreferences(preferences, 0).getAll().isEmpty());
        }
        assertFalse(RealmStore.getInstance().hasAny(User.class));
        assertFalse(RealmStore.getInstance().hasAny(UserStats.class));
    }

    private static ListView drawer(Activity activity) {
        // The drawer is a platform fragment, not a support one, and its root view is the ListView
        // itself.
        return (ListView) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }

    private static String title(ListView drawer, int position) {
        // The row is built from the adapter with no convertView, so the title can be read without
        // laying out the list.
        return String.valueOf(((TextView) drawer.getAdapter().getView(position, null, drawer).findViewById(R.id.title)).getText());
    }

    private static void clickItem(Activity activity, int position) {
        ListView drawer = drawer(activity);
        // performClick on the adapter's row view fires only that view's own click listener, not
        // the ListView's item listener.
        drawer.getAdapter().getView(position, null, drawer).performClick();
        // Runs main-looper tasks due in the next 400 ms, so navigation that the click posts with a
        // delay happens before the caller checks.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    private static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }
}
