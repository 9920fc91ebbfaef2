package com.pelrinex.android.view.zephyr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrinex.android.view.navigation.NavigationItemType;
import com.pelrinex.print.R;
import com.pelrinex.start.AppDriver;
import com.pelrinex.stubs.zephyr.ZephyrDeviceStandIn;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ZephyrJobsTest {

    /** Signed in, Zephyr from the drawer, the device found, connected and its services read. */
    private static ZephyrActivity connected(ZephyrDeviceStandIn zephyr) throws Exception {
        ZephyrActivity screen = (ZephyrActivity) AppDriver.fromDrawer(AppDriver.signedIn(), NavigationItemType.ZEPHYR);
        // Waits for a listener on the factory-reset button, not for the screen itself, so the
        // tests only press buttons once services are known.
        AppDriver.waitFor("the device's services", () -> screen.findViewById(R.id.zephyr_factory_reset).hasOnClickListeners());
        return screen;
    }

    private static Dialog dialogWith(String what, int id) {
        // Needs a latest dialog that is showing and holds the given view, so an earlier dialog
        // still on screen doesn't satisfy a wait meant for the next one.
        AppDriver.waitFor(what, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void setupWritesWifiAndTokenToTheDevice() throws Exception {
        ZephyrDeviceStandIn zephyr = AppDriver.zephyrNearby("Breezy Z-0042", "2.0.0.0");
        ZephyrActivity screen = connected(zephyr);
        AppDriver.click(screen, R.id.zephyr_setup);

        Dialog networks = dialogWith("the Wi-Fi list", R.id.ssidListView);
        WifiManager wifi = (WifiManager) screen.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // It spins while scanning, and says so when a scan finds no network
        assertTrue(networks.findViewById(R.id.ssidProgressBar).isShown());
        // An empty scan result, once broadcast and idled, must show the no-networks text with its
        // exact string.
        shadowOf(wifi).setScanResults(Collections.emptyList());
        screen.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        AppDriver.idle();
        TextView none = networks.findViewById(R.id.noDataTextView);
        assertTrue(none.isShown() && none.getText().toString().equals(screen.getString(R.string.no_wifi_networks_found)));
        ScanResult home = new ScanResult();
        home.SSID = "Home-5G";
        home.BSSID = "aa:bb:cc:dd:ee:ff";
        home.level = -40;
        // A second broadcast, now with one network, fills the list, so row 0 is "Home-5G".
        shadowOf(wifi).setScanResults(Collections.singletonList(home));
        screen.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        AppDriver.idle();
        ListView list = networks.findViewById(R.id.ssidListView);
        AppDriver.clickRow(list, 0, "Home-5G");

        // Picking a network opens a password dialog; its positive button starts the write.
        Dialog password = dialogWith("the password dialog", R.id.passwordInput);
        ((EditText) password.findViewById(R.id.passwordInput)).setText("correct horse battery staple");
        password.findViewById(R.id.custom_dialog_positive).performClick();

        AppDriver.waitFor("setup finished", () -> screen.findViewById(R.id.bleConfigurationSuccessView).getVisibility() == View.VISIBLE);
        assertEquals("Home-5G", zephyr.getValue(ZephyrDeviceStandIn.SSID));
        assertEquals("correct horse battery staple", zephyr.getValue(ZephyrDeviceStandIn.PASSWORD));
        String token = zephyr.getValue(ZephyrDeviceStandIn.TOKEN);
        // The token must be an oauth_token and an oauth_token_secret, each 32 lowercase hex
        // digits; the token is the failure message.
        assertTrue(token, token.matches("oauth_token=[0-9a-f]{32}&oauth_token_secret=[0-9a-f]{32}"));
    }

    private static String snackbar(ZephyrActivity screen) {
        android.widget.TextView text = screen.findViewById(android.support.design.R.id.snackbar_text);
        // Gives "" when no snackbar is shown, so callers compare strings without a null check.
        return text == null ? "" : text.getText().toString();
    }

    @Test
    public void remoteSupportThenFactoryResetReachTheDevice() throws Exception {
        ZephyrDeviceStandIn zephyr = AppDriver.zephyrNearby("Breezy Z-0042", "2.1.0.0");
        ZephyrActivity screen = connected(zephyr);
        AppDriver.click(screen, R.id.zephyr_enable_remote_support);
        dialogWith("the remote support dialog", R.id.custom_dialog_positive).findViewById(R.id.custom_dialog_positive).performClick();
        // The remote-support dialog's positive button must make the device record "debug".
        AppDriver.waitFor("debug taken", () -> zephyr.getCommands().contains("debug"));

        // The device is let go after each command; Retry finds it again.
        AppDriver.waitFor("the disconnection", () -> !screen.findViewById(R.id.zephyr_factory_reset).hasOnClickListeners()
                && snackbar(screen).equals(screen.getString(R.string.zephyr_disconnected_try_again)));
        // Presses the snackbar's action (Retry) to find and connect the device again.
        screen.findViewById(android.support.design.R.id.snackbar_action).performClick();
        AppDriver.waitFor("the device again", () -> screen.findViewById(R.id.zephyr_factory_reset).hasOnClickListeners());
        AppDriver.click(screen, R.id.zephyr_factory_reset);
        dialogWith("the reset dialog", R.id.custom_dialog_positive).findViewById(R.id.custom_dialog_positive).performClick();
        // Exact list equality also proves reset came after debug and nothing else was sent.
        AppDriver.waitFor("reset taken", () -> zephyr.getCommands().equals(java.util.Arrays.asList("debug", "reset")));
    }

    @Test
    public void newerFirmwareShowsReleaseNotesAndUpdates() throws Exception {
        ZephyrDeviceStandIn zephyr = AppDriver.zephyrNearby("Breezy Z-0042", "2.0.0.0");
        ZephyrActivity screen = connected(zephyr);
        AppDriver.click(screen, R.id.zephyr_check_updates);
        Dialog update = dialogWith("the update dialog", R.id.zephyr_update_dialog_release_notes);
        android.widget.TextView notes = update.findViewById(R.id.zephyr_update_dialog_release_notes);
        AppDriver.waitFor("the release notes", () -> notes.getText().toString()
                .equals("2.1.0.0: reconnects to Wi-Fi after a router restart; faster setup."));
        update.findViewById(R.id.custom_dialog_positive).performClick();
        // Confirming the dialog must send "update" to the device.
        AppDriver.waitFor("update taken", () -> zephyr.getCommands().contains("update"));
    }

    @Test
    public void firmwareAsServedIsUpToDate() throws Exception {
        ZephyrDeviceStandIn zephyr = AppDriver.zephyrNearby("Breezy Z-0042", "2.1.0.0");
        ZephyrActivity screen = connected(zephyr);
        AppDriver.click(screen, R.id.zephyr_check_updates);
        // Also stops waiting if the update dialog appears, so a wrong outcome fails at the
        // assertion below and doesn't wait out the timeout.
        AppDriver.waitFor("the answer", () -> snackbar(screen).equals(screen.getString(R.string.zephyr_up_to_date))
                || ShadowDialog.getLatestDialog().findViewById(R.id.zephyr_update_dialog_release_notes) != null);
        assertEquals(screen.getString(R.string.zephyr_up_to_date), snackbar(screen));
    }

    @Test
    public void onlyDevicesNamedAsZephyrAreTakenUp() throws Exception {
        // The only nearby device is named "Kitchen speaker"; the scan must end with no device
        // found and setup stays without a listener.
        AppDriver.zephyrNearby("Kitchen speaker", "2.1.0.0");
        ZephyrActivity screen = (ZephyrActivity) AppDriver.fromDrawer(AppDriver.signedIn(), NavigationItemType.ZEPHYR);
        AppDriver.waitFor("the scan's end", () -> snackbar(screen).equals(screen.getString(R.string.no_ble_device_found)));
        assertEquals(false, screen.findViewById(R.id.zephyr_setup).hasOnClickListeners());
    }
}
