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
        AppDriver.waitFor("the device's services", () -> screen.findViewById(R.id.zephyr_factory_reset).hasOnClickListeners());
        return screen;
    }

    private static Dialog dialogWith(String what, int id) {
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
        ScanResult home = new ScanResult();
        home.SSID = "Home-5G";
        home.BSSID = "aa:bb:cc:dd:ee:ff";
        home.level = -40;
        shadowOf((WifiManager) screen.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .setScanResults(Collections.singletonList(home));
        screen.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        AppDriver.idle();
        ListView list = networks.findViewById(R.id.ssidListView);
        list.getAdapter().getView(0, null, list).performClick();

        Dialog password = dialogWith("the password dialog", R.id.passwordInput);
        ((EditText) password.findViewById(R.id.passwordInput)).setText("correct horse battery staple");
        password.findViewById(R.id.custom_dialog_positive).performClick();

        AppDriver.waitFor("setup finished", () -> screen.findViewById(R.id.bleConfigurationSuccessView).getVisibility() == View.VISIBLE);
        assertEquals("Home-5G", zephyr.getValue(ZephyrDeviceStandIn.SSID));
        assertEquals("correct horse battery staple", zephyr.getValue(ZephyrDeviceStandIn.PASSWORD));
        String token = zephyr.getValue(ZephyrDeviceStandIn.TOKEN);
        assertTrue(token, token.matches("oauth_token=[0-9a-f]{32}&oauth_token_secret=[0-9a-f]{32}"));
    }
}
