/*
 * Drives the admin screen's QR pairing of a work printer through AppDriver, checking the results
 * against the server's request counts and verification codes. qrScanned picks the first row at
 * each group level until PrinterAtWorkFragment is on top, picks the first printer, waits for the
 * admin home prompt, then scans a code. pairingStarted also waits for the scan-success text, and
 * scanVerification scans the second code. The tests cover a full pairing with no repeated finish
 * request, a wrong verification code, an unknown printer code, and another printer's code.
 */
package com.pelrinex.android.view.admin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrinex.android.view.navigation.NavigationItemType;
import com.pelrinex.android.view.printer.work.PrinterAtWorkFragment;
import com.pelrinex.android.view.scanner.QrScannerFragment;
import com.pelrinex.print.R;
import com.pelrinex.start.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdminJobsTest {

    private static Fragment top(AdminActivity admin) {
        return admin.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static String info(AdminActivity admin) {
        return ((TextView) admin.findViewById(R.id.infoTextView)).getText().toString();
    }

    /** Signed in, Admin from the drawer, a work printer picked, a QR code scanned. */
    private static AdminActivity qrScanned(String endpointCode) throws Exception {
        // The camera permission is granted up front so that the QR scanner fragment can open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        AdminActivity admin = (AdminActivity) AppDriver.fromDrawer(AppDriver.signedIn(), NavigationItemType.ADMIN);
        AppDriver.click(admin, R.id.selectPrinterRow);
        // The wait needs the admin home to be gone and the list to have rows, so the loop below
        // never reads an empty list.
        AppDriver.waitFor("the printer groups", () -> !(top(admin) instanceof AdminHomeFragment)
                && admin.findViewById(R.id.listView) != null
                && ((ListView) admin.findViewById(R.id.listView)).getCount() > 0);
        // The number of group levels isn't fixed; each pass taps the first row until the work
        // printer list is on top.
        while (!(top(admin) instanceof PrinterAtWorkFragment)) {
            ListView groups = admin.findViewById(R.id.listView);
            groups.getAdapter().getView(0, null, groups).performClick();
            AppDriver.waitFor("the next level", () -> true);
        }
        AppDriver.waitFor("the work printers", () -> ((ListView) admin.findViewById(R.id.listView)).getCount() > 0);
        // The cached list is replaced once the server answers: tap after that, as a user would.
        AppDriver.settled(() -> AppDriver.api().getRequestCount());
        ListView printers = admin.findViewById(R.id.listView);
        // The first row's view is built through the adapter and clicked, as a tap on it would be.
        printers.getAdapter().getView(0, null, printers).performClick();
        // Both the fragment and the pairing prompt text have to match, which shows that the
        // printer choice was accepted.
        AppDriver.waitFor("the admin home", () -> top(admin) instanceof AdminHomeFragment
                && admin.getString(R.string.tap_to_start_pairing).equals(info(admin)));

        scanQrCode(admin, endpointCode);
        return admin;
    }

    private static void scanQrCode(AdminActivity admin, String endpointCode) throws Exception {
        AppDriver.click(admin, R.id.startPairing);
        AppDriver.waitFor("the QR scanner", () -> top(admin) instanceof QrScannerFragment);
        // The code is handed to whatever scanner fragment is on top at this point.
        AppDriver.showQrCode(top(admin), endpointCode);
    }

    private static AdminActivity pairingStarted(String endpointCode) throws Exception {
        AdminActivity admin = qrScanned(endpointCode);
        // The scan-success text means the server accepted the QR code and pairing has begun.
        AppDriver.waitFor("the QR code checked", () -> top(admin) instanceof AdminHomeFragment
                && admin.getString(R.string.qr_code_scan_success).equals(info(admin)));
        return admin;
    }

    private static void scanVerification(AdminActivity admin, String code) throws Exception {
        AppDriver.click(admin, R.id.confirmPairing);
        AppDriver.waitFor("the QR scanner", () -> top(admin) instanceof QrScannerFragment);
        AppDriver.showQrCode(top(admin), code);
    }

    @Test
    public void pairsAWorkPrinterByItsQrAndVerificationCodes() throws Exception {
        AdminActivity admin = pairingStarted("UQ-HQ-3F");
        // The matching verification code is read from AppDriver's API for the same QR code.
        scanVerification(admin, AppDriver.api().getPairingVerificationCode("UQ-HQ-3F"));
        AppDriver.waitFor("pairing finished", () -> admin.getString(R.string.uq_pair_success).equals(info(admin)));
        // Select printer again, backed out of without a choice: nothing of the pairing is sent again
        int finishes = AppDriver.api().getRequestCount("uq/pairing/finish");
        AppDriver.click(admin, R.id.selectPrinterRow);
        AppDriver.waitFor("the printer groups", () -> !(top(admin) instanceof AdminHomeFragment));
        // Backing out without choosing a printer has to return to the admin home with no printer.
        admin.onBackPressed();
        AppDriver.waitFor("the admin home, no printer", () -> top(admin) instanceof AdminHomeFragment
                && admin.getString(R.string.start_qr_pairing).equals(info(admin)));
        assertEquals(finishes, AppDriver.api().getRequestCount("uq/pairing/finish"));
    }

    @Test
    public void wrongVerificationCodeShowsTheServersMessage() throws Exception {
        AdminActivity admin = pairingStarted("UQ-HQ-3F");
        String right = AppDriver.api().getPairingVerificationCode("UQ-HQ-3F");
        // The code is chosen so it always differs from the right one: 000000, or 000001 when the
        // right code is 000000.
        scanVerification(admin, right.equals("000000") ? "000001" : "000000");
        // The server's code and message are shown as they are.
        AppDriver.waitFor("the error", () -> info(admin).equals("400.7 The verification code does not match"));
        // The confirm button stays visible so that the user can scan again.
        assertEquals(android.view.View.VISIBLE, admin.findViewById(R.id.confirmPairing).getVisibility());
    }

    @Test
    public void qrCodeOfNoPrinterOrAnotherPrinterShowsTheServersMessage() throws Exception {
        AdminActivity admin = qrScanned("UQ-NOWHERE");
        AppDriver.waitFor("the error", () -> top(admin) instanceof AdminHomeFragment
                && info(admin).equals("404.3 No printer with the code UQ-NOWHERE"));
        // An unknown QR code creates no verification code on the server.
        assertEquals(null, AppDriver.api().getPairingVerificationCode("UQ-NOWHERE"));

        // The chosen printer is the 3rd floor laser; the code is the warehouse printer's
        scanQrCode(admin, "UQ-WH-1F");
        AppDriver.waitFor("the refusal", () -> top(admin) instanceof AdminHomeFragment
                && info(admin).equals("409.2 The code UQ-WH-1F belongs to Warehouse mono laser, not the chosen printer"));
    }
}
