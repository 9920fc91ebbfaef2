/*
 * Runs whole Wi-Fi print jobs from the signed-in print screen. Each test starts a local
 * IppPrinterStub and points MdnsDiscovery at it through system properties. It picks clipboard text
 * as the document and a discovered printer, then starts PrintService and presses print. Results
 * are read from the printer's spool folder and last job attributes, from the result fragment
 * shown, and from the document states the API server recorded. HostWifiP2pManager supplies the
 * Wi-Fi Direct peers. The @After step undoes every server switch a test can change.
 */
package com.pelrinex.android.view.printer.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrinex.android.encoding.IppStatusUtil;
import com.pelrinex.android.service.PrintService;
import com.pelrinex.android.view.document.SelectDocumentFragment;
import com.pelrinex.android.view.document.clipboard.ClipBoardFragment;
import com.pelrinex.android.view.home.PrintHomeFragment;
import com.pelrinex.android.view.jobResult.JobErrorFragment;
import com.pelrinex.android.view.jobResult.PrintJobSuccessFragment;
import com.pelrinex.android.view.printer.SelectPrinterFragment;
import com.pelrinex.android.view.printer.wifi.discovery.MdnsDiscovery;
import com.pelrinex.android.view.printer.wifi.discovery.PrinterDiscovery;
import com.pelrinex.android.view.printer.wifi.p2p.WiFiDirectManager;
import com.pelrinex.print.R;
import com.pelrinex.start.AppDriver;
import com.pelrinex.stubs.printer.IppPrinterStub;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Wi-Fi printing from the launcher, against the IPP printer stand-in and the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWifiP2pManager.class)
public class WifiPrintingJobsTest {

    /**
     * A short text that stays below the size the API server gzips.
     */
    private static final String TEXT = "Quarterly figures, page one.";
    /** Above the size the API stand-in gzips a rendered file at, so the app inflates it. */
    private static final String LONG_TEXT = new String(new char[3000]).replace("\0", "Line of the annual report.\n");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private IppPrinterStub printer;
    private ServiceController<PrintService> service;

    @Before
    public void startPrinter() throws Exception {
        printer = new IppPrinterStub("Office Printer", 631, 0, folder.newFolder());
        printer.start();
        // Discovery reads the address and port from these properties; they are cleared again after
        // each test.
        System.setProperty(MdnsDiscovery.ADDRESS_PROPERTY, "127.0.0.1");
        System.setProperty(MdnsDiscovery.PORT_PROPERTY, String.valueOf(printer.getMdnsPort()));
        // Storage permissions are granted so the app can write and read the document file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        // Each test has a new application: the app's discovery singletons are made again for it
        ReflectionHelpers.setStaticField(WiFiDirectManager.class, "instance", null);
        ReflectionHelpers.setStaticField(PrinterDiscovery.class, "instance", null);
        // PEERS is static and would otherwise carry peers into the next test.
        HostWifiP2pManager.PEERS.clear();
    }

    @After
    public void stopPrinter() {
        if (service != null) {
            service.destroy();
        }
        printer.stop();
        // Puts back the server settings some tests change: rendering up, no push delivery, and
        // 20-second long polls.
        AppDriver.api().setRenderingEngineUp(true);
        AppDriver.api().setPushDelivery(false);
        AppDriver.api().setLongPollLimitMillis(20000);
        System.clearProperty(MdnsDiscovery.ADDRESS_PROPERTY);
        System.clearProperty(MdnsDiscovery.PORT_PROPERTY);
    }

    @Test
    public void printsCopiedTextToThePrinterFoundByMdns() throws Exception {
        Activity print = AppDriver.signedIn();
        pickClipboardText(print, LONG_TEXT);
        openWifiPrinters(print);
        pickPrinter(print, "Office Printer");
        // The printer's defaults are bound (monochrome), then the user picks colour, landscape, two-sided and two copies
        AppDriver.waitFor("options bound", () -> "R.drawable.ic_bw".equals(print.findViewById(R.id.colorIcon).getTag()));
        // Each icon is clicked once, and plusButton raises copies from 1 to 2.
        for (int id : new int[] {R.id.colorIcon, R.id.orientationIcon, R.id.printingSideIcon, R.id.plusButton}) {
            AppDriver.click(print, id);
        }

        printAndWait(print, PrintJobSuccessFragment.class);

        // Exactly one job is spooled, and its bytes match the long text in full. LONG_TEXT is 3000
        // lines of 27 characters, or 81,000, so it is gzipped on the server and must be inflated
        // by the app.
        File[] jobs = printer.getSpoolDir().listFiles();
        assertEquals(1, jobs.length);
        assertEquals(LONG_TEXT, new String(Files.readAllBytes(jobs[0].toPath()), StandardCharsets.UTF_8));
        // The choices reach the printer as the job's attributes
        java.util.Map<String, java.util.List<String>> attributes = printer.getLastJobAttributes();
        // Attribute values are lists, so String.valueOf gives a bracketed form such as "[2]".
        assertEquals("[2]", String.valueOf(attributes.get("copies")));
        assertEquals("[color]", String.valueOf(attributes.get("print-color-mode")));
        assertEquals("[4]", String.valueOf(attributes.get("orientation-requested")));
        // Only the prefix is checked, so either two-sided variant passes.
        assertTrue(String.valueOf(attributes.get("sides")), String.valueOf(attributes.get("sides")).startsWith("[two-sided-"));
        assertEquals("Office Printer", ((TextView) print.findViewById(R.id.printerTitle)).getText().toString());
        assertEquals("completed", lastState());
    }

    @Test
    public void wifiDirectPeerIsListedAndConnects() throws Exception {
        Activity print = AppDriver.signedIn();
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceName = "Lobby Printer";
        peer.deviceAddress = "02:11:22:33:44:55";
        peer.primaryDeviceType = "3-0050F204-1";
        peer.status = WifiP2pDevice.AVAILABLE;
        // Added before the peers-changed broadcast, so the app's requestPeers call reports this
        // device.
        HostWifiP2pManager.PEERS.add(peer);
        Context app = AppDriver.context();
        // Sent sticky so receivers registered later still get the enabled state.
        app.sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));

        openWifiPrinters(print);
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        ListView list = AppDriver.waitForFragment(print, WifiPrintersFragment.class).getView().findViewById(R.id.listView);
        AppDriver.clickRow(list, 0, "Lobby Printer");

        // The host forms the group: the printer owns it at this machine's address
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        // The connection info is set for the app's own channel, read through reflection from
        // WiFiDirectManager; the broadcast below then reports the connection as up.
        shadowOf((WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE)).setConnectionInfo(
                ReflectionHelpers.getField(WiFiDirectManager.getInstance(), "channel"), info);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, connected));

        PrintHomeFragment home = AppDriver.waitForFragment(print, PrintHomeFragment.class);
        // Once the connection is up, the home screen shows the peer as the chosen printer.
        AppDriver.waitFor("the peer on home", () -> "Lobby Printer".equals(home.getPrinterName()));
    }

    @Test
    public void printerThatRefusesTheJobEndsOnItsIppStatus() throws Exception {
        Activity print = AppDriver.signedIn();
        pickClipboardText(print, TEXT);
        openWifiPrinters(print);
        pickPrinter(print, "Office Printer");
        // The printer refuses only after it has been picked, so discovery and the options still
        // worked.
        printer.setAcceptingJobs(false);

        printAndWait(print, JobErrorFragment.class);

        // The error text is the app's description of the IPP status the refused job ends with.
        assertEquals(IppStatusUtil.getStatusDescription((short) 0x0506), errorText(print));
        assertEquals(0, printer.getSpoolDir().listFiles().length);
        // The failed state reaches the server after the error screen shows, so the test waits for
        // it.
        AppDriver.waitFor("the failure reported", () -> "failed".equals(lastState()));
    }

    @Test
    public void renderThatNeverComesTimesOut() throws Exception {
        Activity print = AppDriver.signedIn();
        pickClipboardText(print, TEXT);
        openWifiPrinters(print);
        pickPrinter(print, "Office Printer");
        // With rendering down and long polls ending after 50 ms, no rendered file ever arrives and
        // the job must end on the timeout message.
        AppDriver.api().setRenderingEngineUp(false);
        AppDriver.api().setLongPollLimitMillis(50);

        printAndWait(print, JobErrorFragment.class);

        assertEquals(print.getString(R.string.wifi_print_rendering_timed_out_error_message), errorText(print));
        assertEquals(0, printer.getSpoolDir().listFiles().length);
    }

    @Test
    public void renderTheServerCannotMakeEndsOnItsReason() throws Exception {
        // Set before discovery, so the printer announces only JPEG and the server cannot render
        // text to any accepted format.
        printer.setDocumentFormats("image/jpeg");
        Activity print = AppDriver.signedIn();
        pickClipboardText(print, TEXT);
        openWifiPrinters(print);
        pickPrinter(print, "Office Printer");

        printAndWait(print, JobErrorFragment.class);

        // The text shown is the server's reason for the failed render.
        assertEquals("The printer accepts none of the formats text/plain renders to", errorText(print));
        assertEquals(0, printer.getSpoolDir().listFiles().length);
        assertEquals("failed", lastState());
    }

    /** The rendered file's message comes by push instead of SQS; the job's SQS polls then end unanswered. */
    @Test
    public void renderedFileMessageByPushIsPrinted() throws Exception {
        Activity print = AppDriver.signedIn();
        pickClipboardText(print, TEXT);
        openWifiPrinters(print);
        pickPrinter(print, "Office Printer");
        AppDriver.api().setPushDelivery(true);
        service = AppDriver.serveService(PrintService.class);
        AppDriver.click(print, R.id.printButton);
        List<java.util.Map<String, String>> pushed = new java.util.ArrayList<>();
        // addAll returns true only once at least one message was taken, which ends the wait.
        AppDriver.waitFor("the push", () -> pushed.addAll(AppDriver.api().takePushMessages()));
        // Only the first pushed message is delivered to the app.
        AppDriver.push(pushed.get(0));
        AppDriver.waitForFragment(print, PrintJobSuccessFragment.class);
        assertEquals(TEXT, new String(Files.readAllBytes(printer.getSpoolDir().listFiles()[0].toPath()), StandardCharsets.UTF_8));

        // A limit of 0 ends the job's remaining polls at once, so the requests can settle before
        // the final state is read.
        AppDriver.api().setLongPollLimitMillis(0);
        AppDriver.settled(() -> AppDriver.api().getRequestCount());
        assertEquals("completed", lastState());
        assertEquals(print.getString(R.string.print_job_success_notification), shadowOf((android.app.NotificationManager)
                print.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0).extras.getString("android.text"));
    }

    private static String lastState() {
        // The last entry of this document's state list is the newest; an empty list makes get(-1)
        // throw.
        List<String> states = AppDriver.api().getDocumentStates("clipboard_content.txt");
        return states.get(states.size() - 1);
    }

    private static String errorText(Activity print) {
        return ((TextView) print.findViewById(R.id.errorTextView)).getText().toString();
    }

    private void printAndWait(Activity print, Class<? extends android.support.v4.app.Fragment> result) {
        // The service is started fresh for each print, and the field lets @After destroy it.
        service = AppDriver.serveService(PrintService.class);
        AppDriver.click(print, R.id.printButton);
        AppDriver.waitForFragment(print, result);
    }

    /** The user copies the text, then picks the clipboard as the document and prints it as text. */
    private static void pickClipboardText(Activity print, String text) {
        ((ClipboardManager) print.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text", text));
        AppDriver.waitForFragment(print, PrintHomeFragment.class);
        AppDriver.click(print, R.id.selectDocumentRow);
        AppDriver.waitForFragment(print, SelectDocumentFragment.class);
        AppDriver.click(print, R.id.clipboard);
        AppDriver.waitForFragment(print, ClipBoardFragment.class);
        // The test waits until the clipboard screen's edit field holds the copied text before
        // pressing print.
        AppDriver.waitFor("the clipboard text", () -> text.contentEquals(((TextView) print.findViewById(R.id.clipboardEditText)).getText()));
        AppDriver.click(print, R.id.clipboardPrintButton);
        PrintHomeFragment home = AppDriver.waitForFragment(print, PrintHomeFragment.class);
        // The document is ready once the home screen names a .txt file.
        AppDriver.waitFor("the document on home", () -> home.getDocumentName().endsWith(".txt"));
    }

    private static void openWifiPrinters(Activity print) {
        AppDriver.click(print, R.id.selectPrinterRow);
        AppDriver.waitForFragment(print, SelectPrinterFragment.class);
        AppDriver.click(print, R.id.wifiPrinter);
        AppDriver.waitForFragment(print, WifiPrintersFragment.class);
    }

    private static void pickPrinter(Activity print, String name) {
        ListView list = AppDriver.waitForFragment(print, WifiPrintersFragment.class).getView().findViewById(R.id.listView);
        // Clicks row 0 and checks that it carries the expected printer name.
        AppDriver.clickRow(list, 0, name);
        PrintHomeFragment home = AppDriver.waitForFragment(print, PrintHomeFragment.class);
        // Waits for the home screen to show the picked printer, then opens the print options the
        // tests click.
        AppDriver.waitFor("the printer on home", () -> name.equals(home.getPrinterName()));
        AppDriver.printOptionsOpen(print);
    }
}
