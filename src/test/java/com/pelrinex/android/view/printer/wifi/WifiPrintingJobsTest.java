package com.pelrinex.android.view.printer.wifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrinex.android.service.PrintService;
import com.pelrinex.android.view.document.clipboard.ClipBoardFragment;
import com.pelrinex.android.view.document.SelectDocumentFragment;
import com.pelrinex.android.view.home.PrintHomeFragment;
import com.pelrinex.android.view.jobResult.PrintJobSuccessFragment;
import com.pelrinex.android.view.printer.SelectPrinterFragment;
import com.pelrinex.android.view.printer.wifi.discovery.MdnsDiscovery;
import com.pelrinex.print.R;
import com.pelrinex.start.AppDriver;
import com.pelrinex.stubs.printer.IppPrinterStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWifiP2pManager.class)
public class WifiPrintingJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private IppPrinterStub printer;

    @Before
    public void startPrinter() throws Exception {
        printer = new IppPrinterStub("Office Printer", 631, 0, folder.newFolder());
        printer.start();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        System.setProperty(MdnsDiscovery.ADDRESS_PROPERTY, "127.0.0.1");
        System.setProperty(MdnsDiscovery.PORT_PROPERTY, String.valueOf(printer.getMdnsPort()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
    }

    @After
    public void stopPrinter() {
        printer.stop();
        System.clearProperty(MdnsDiscovery.ADDRESS_PROPERTY);
        System.clearProperty(MdnsDiscovery.PORT_PROPERTY);
    }

    @Test
    public void printsTypedTextToThePrinterFoundByMdns() throws Exception {
        Activity print = AppDriver.signedIn();
        pickClipboardText(print, "Quarterly figures, page one.");
        pickWifiPrinter(print, "Office Printer");

        AppDriver.serveService(PrintService.class);
        AppDriver.click(print, R.id.printButton);
        AppDriver.waitForFragment(print, PrintJobSuccessFragment.class);

        File[] jobs = printer.getSpoolDir().listFiles();
        assertEquals(1, jobs.length);
        assertEquals("Quarterly figures, page one.", new String(Files.readAllBytes(jobs[0].toPath()), StandardCharsets.UTF_8));
    }

    /** The user copies the text, then picks the clipboard as the document. */
    private static void pickClipboardText(Activity print, String text) {
        ((android.content.ClipboardManager) print.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(android.content.ClipData.newPlainText("text", text));
        AppDriver.waitForFragment(print, PrintHomeFragment.class);
        AppDriver.click(print, R.id.selectDocumentRow);
        AppDriver.waitForFragment(print, SelectDocumentFragment.class);
        AppDriver.click(print, R.id.clipboard);
        AppDriver.waitForFragment(print, ClipBoardFragment.class);
        AppDriver.waitFor("the clipboard text", () -> text.contentEquals(((TextView) print.findViewById(R.id.clipboardEditText)).getText()));
        AppDriver.click(print, R.id.clipboardPrintButton);
        PrintHomeFragment home = AppDriver.waitForFragment(print, PrintHomeFragment.class);
        AppDriver.waitFor("the document on home", () -> home.getDocumentName().endsWith(".txt"));
    }

    private static void pickWifiPrinter(Activity print, String name) {
        AppDriver.click(print, R.id.selectPrinterRow);
        AppDriver.waitForFragment(print, SelectPrinterFragment.class);
        AppDriver.click(print, R.id.wifiPrinter);
        WifiPrintersFragment wifi = AppDriver.waitForFragment(print, WifiPrintersFragment.class);
        ListView list = wifi.getView().findViewById(R.id.listView);
        AppDriver.waitFor("the printer in the list", () -> row(list, name) >= 0);
        list.getAdapter().getView(row(list, name), null, list).performClick();
        PrintHomeFragment home = AppDriver.waitForFragment(print, PrintHomeFragment.class);
        AppDriver.waitFor("the printer on home", () -> name.equals(home.getPrinterName()));
    }

    private static int row(ListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.printerTitle);
            if (name.contentEquals(title.getText())) {
                return i;
            }
        }
        return -1;
    }
}
