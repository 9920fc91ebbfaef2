package com.pelrinex.android.view.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrinex.android.service.PrintService;
import com.pelrinex.android.view.document.SelectDocumentFragment;
import com.pelrinex.android.view.document.clipboard.ClipBoardFragment;
import com.pelrinex.android.view.jobResult.PrintJobSuccessFragment;
import com.pelrinex.android.view.printer.SelectPrinterFragment;
import com.pelrinex.android.view.printer.home.PrintAtHomeFragment;
import com.pelrinex.print.R;
import com.pelrinex.start.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrintJobsTest {

    private Activity print;

    @Before
    public void signIn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.CAMERA", "android.permission.ACCESS_FINE_LOCATION");
        print = AppDriver.signedIn();
    }

    private String text(int id) {
        TextView view = (TextView) print.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    private void pickClipboardText(String content) {
        ((ClipboardManager) print.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("clip", content));
        AppDriver.click(print, R.id.selectDocumentRow);
        AppDriver.waitForFragment(print, SelectDocumentFragment.class);
        AppDriver.click(print, R.id.clipboard);
        AppDriver.waitForFragment(print, ClipBoardFragment.class);
        AppDriver.waitFor("clipboard text", () -> content.equals(text(R.id.clipboardEditText)));
        AppDriver.click(print, R.id.clipboardPrintButton);
        AppDriver.waitFor("document on home", () -> "clipboard_content.txt".equals(text(R.id.documentNameText)));
    }

    private void pickHomePrinter(String name) {
        AppDriver.click(print, R.id.selectPrinterRow);
        AppDriver.waitForFragment(print, SelectPrinterFragment.class);
        AppDriver.click(print, R.id.printerAtHome);
        PrintAtHomeFragment home = AppDriver.waitForFragment(print, PrintAtHomeFragment.class);
        AppDriver.clickRow((ListView) home.getView().findViewById(R.id.listView), R.id.printerItemContainer, name);
        AppDriver.waitFor("printer on home", () -> name.equals(text(R.id.printerNameText)));
        AppDriver.waitFor("print options", () -> print.findViewById(R.id.printButton).isEnabled());
    }

    @Test
    public void clipboardTextBecomesTheDocument() throws Exception {
        pickClipboardText("Hello printer");
    }

    @Test
    public void printToACloudPrinterAtHome() throws Exception {
        AppDriver.hostService(PrintService.class);
        pickClipboardText("Cloud page");
        pickHomePrinter("Home inkjet");
        AppDriver.click(print, R.id.printButton);
        AppDriver.waitForFragment(print, PrintJobSuccessFragment.class);
        String last = AppDriver.api().getDocuments().get(AppDriver.api().getDocuments().size() - 1);
        assertTrue(last, last.startsWith("clipboard_content.txt|101|2|false|"));
        assertTrue(last, last.endsWith("|Cloud page"));
    }
}
