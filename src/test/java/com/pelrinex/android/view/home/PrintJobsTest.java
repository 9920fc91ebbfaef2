/*
 * Robolectric tests of the print home flow, each driven through AppDriver from a session that
 * signIn opens after granting storage, camera and location permissions. A test picks a document
 * (clipboard, UQ, fax inbox, stored file, gallery image or web page), then a printer (home, work
 * groups or search, recently used, partner map or QR code). It may then print and check what
 * reached the server through AppDriver.api(). The helpers build on one another in that order
 * (pickClipboardText, then pickHomePrinter or pickWorkPrinter, then printAndStartANewJob), and all
 * of them read views from the shared print activity. Tests that press the home print button start
 * PrintService with AppDriver.serveService first.
 */
package com.pelrinex.android.view.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelrinex.android.service.PrintService;
import com.pelrinex.android.view.document.SelectDocumentFragment;
import com.pelrinex.android.view.document.clipboard.ClipBoardFragment;
import com.pelrinex.android.view.document.uqueue.UQueueFragment;
import com.pelrinex.android.view.document.website.PrintWebsiteFragment;
import com.pelrinex.android.view.fax.inbox.FaxInboxFragment;
import com.pelrinex.android.view.jobResult.JobErrorFragment;
import com.pelrinex.android.view.jobResult.PrintJobSuccessFragment;
import com.pelrinex.android.view.preview.PreviewFragment;
import com.pelrinex.android.view.printer.SelectPrinterFragment;
import com.pelrinex.android.view.printer.home.PrintAtHomeFragment;
import com.pelrinex.android.view.printer.network.PrinterNetworkFragment;
import com.pelrinex.android.view.printer.recent.RecentPrintersFragment;
import com.pelrinex.android.view.scanner.QrScannerFragment;
import com.pelrinex.android.view.printer.work.PrinterAtWorkFragment;
import com.pelrinex.android.view.printer.work.PrinterGroupsFragment;
import com.pelrinex.print.R;
import com.pelrinex.print.util.FileSizeUtils;
import com.pelrinex.print.util.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import com.pelrinex.start.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrintJobsTest {

    /**
     * The activity every helper reads from; noHomePrinterOffersTheHomeConnectorEmail replaces it
     * with the activity reached after registering a new account.
     */
    private Activity print;

    @Before
    public void signIn() throws Exception {
        // Granted on the application before sign-in, so the flows reach storage, the camera and
        // location without a runtime permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.CAMERA", "android.permission.ACCESS_FINE_LOCATION");
        print = AppDriver.signedIn();
    }

    private String text(int id) {
        // Returns null when the view is not in the current layout, so waitFor lambdas can poll for
        // a screen that has not appeared yet.
        TextView view = (TextView) print.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    private void pickClipboardText(String content) {
        ((ClipboardManager) print.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("clip", content));
        // The clip is in place before the clipboard screen opens; each later step waits for the
        // next fragment before clicking, and the screen must fill its edit text with exactly that
        // content.
        AppDriver.click(print, R.id.selectDocumentRow);
        AppDriver.waitForFragment(print, SelectDocumentFragment.class);
        AppDriver.click(print, R.id.clipboard);
        AppDriver.waitForFragment(print, ClipBoardFragment.class);
        AppDriver.waitFor("clipboard text", () -> content.equals(text(R.id.clipboardEditText)));
        AppDriver.click(print, R.id.clipboardPrintButton);
        // A clipboard document shows on home as clipboard_content.txt whatever text it holds.
        AppDriver.waitFor("document on home", () -> "clipboard_content.txt".equals(text(R.id.documentNameText)));
    }

    private void pickHomePrinter(String name) {
        AppDriver.click(print, R.id.selectPrinterRow);
        AppDriver.waitForFragment(print, SelectPrinterFragment.class);
        AppDriver.click(print, R.id.printerAtHome);
        PrintAtHomeFragment home = AppDriver.waitForFragment(print, PrintAtHomeFragment.class);
        // The row to tap is found by the printer name shown in it.
        AppDriver.clickRow((ListView) home.getView().findViewById(R.id.listView), R.id.printerItemContainer, name);
        AppDriver.waitFor("printer on home", () -> name.equals(text(R.id.printerNameText)));
        // The helper ends with the print options open, ready for the print button.
        AppDriver.printOptionsOpen(print);
    }

    /** A finished job on the home inkjet, then back to print home for the next one. */
    private void printFirstJobAndStartANewOne() {
        pickClipboardText("First");
        pickHomePrinter("Home inkjet");
        printAndStartANewJob();
    }

    private void printAndStartANewJob() {
        // Waiting for the success screen ensures the job has finished before a new one is started.
        AppDriver.click(print, R.id.printButton);
        AppDriver.waitForFragment(print, PrintJobSuccessFragment.class);
        AppDriver.click(print, R.id.startNewJobButton);
        // Home is recognised by its document row appearing again.
        AppDriver.waitFor("home again", () -> print.findViewById(R.id.selectDocumentRow) != null);
    }

    @Test
    public void clipboardTextBecomesTheDocument() throws Exception {
        // Before any pick, home shows the no-document text.
        assertEquals(print.getString(R.string.no_document_selected), text(R.id.documentNameText));
        pickClipboardText("Hello printer");
    }

    @Test
    public void noHomePrinterOffersTheHomeConnectorEmail() throws Exception {
        // Home printers are listed to the accounts of the domain that set them up (the stand-in's data): a new account elsewhere has none
        com.pelrinex.print.oauth.OAuthManager.getInstance().logout();
        // A fresh address in another domain, so the new account sees no home printers.
        String email = AppDriver.newEmail("example.org");
        Activity login = AppDriver.register(email, "secret-1", "secret-1");
        // Registration is done once the login activity has started its next activity, which
        // becomes the print screen for the rest of the test.
        AppDriver.waitFor("registration", () -> shadowOf(login).peekNextStartedActivity() != null);
        print = AppDriver.next(login);
        AppDriver.click(print, R.id.selectPrinterRow);
        AppDriver.waitForFragment(print, SelectPrinterFragment.class);
        AppDriver.click(print, R.id.printerAtHome);
        AppDriver.waitFor("Home Connector offer", () -> print.findViewById(R.id.downloadHomeConnectorView).isShown());
        AppDriver.click(print, R.id.downloadHomeConnectorView);
        AppDriver.waitFor("confirmation", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Confirming the dialog has the server mail the connector to the user's address.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        // A sent email is recognised by its first line, the To header with the new address.
        AppDriver.waitFor("email sent", () -> AppDriver.api().getSentEmails().stream().anyMatch(m -> m.startsWith("To: " + email + "\n")));
        // String.valueOf turns a missing toast text into "null" so that contains can still be
        // called while no toast has shown.
        AppDriver.waitFor("sent toast", () -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).contains(email));
    }

    @Test
    public void uqDocumentsGoAsOneDocument() throws Exception {
        AppDriver.click(print, R.id.selectDocumentRow);
        AppDriver.waitForFragment(print, SelectDocumentFragment.class);
        AppDriver.click(print, R.id.myUQ);
        UQueueFragment uq = AppDriver.waitForFragment(print, UQueueFragment.class);
        ListView list = (ListView) uq.getView().findViewById(R.id.uqueue_list);
        AppDriver.waitFor("UQ documents", () -> list.getCount() == 2);
        // Submit stays disabled while no queued document is chosen.
        assertFalse(print.findViewById(R.id.uqueue_submit).isEnabled());
        // Both queued documents are chosen by position; no row view is passed.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        AppDriver.click(print, R.id.uqueue_submit);
        // Several UQ documents go as one, so home shows the multiple-selection text rather than a
        // file name.
        AppDriver.waitFor("document on home", () -> print.getString(R.string.multiple_uq_documents_selected)
                .equals(text(R.id.documentNameText)));
    }

    @Test
    public void faxInboxItemBecomesTheDocument() throws Exception {
        AppDriver.click(print, R.id.selectDocumentRow);
        AppDriver.waitForFragment(print, SelectDocumentFragment.class);
        AppDriver.click(print, R.id.faxInbox);
        FaxInboxFragment inbox = AppDriver.waitForFragment(print, FaxInboxFragment.class);
        AppDriver.clickRecyclerRow((RecyclerView) inbox.getView().findViewById(R.id.faxInboxRecyclerView), 0, "+33140000000");
        AppDriver.waitFor("document on home", () -> "1 Page Fax Inbox Document".equals(text(R.id.documentNameText)));
    }

    @Test
    public void clipboardFileOverTheSizeLimitAsksFirst() throws Exception {
        // The limit is given in mebibytes: 4 / 1048576 is four bytes, which the dialog prints as 4
        // B, and the 22-byte clip below exceeds it.
        FileSizeUtils.setFileSizeWarningLimit(4 / 1048576d);
        ((ClipboardManager) print.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("clip", "Longer than four bytes"));
        AppDriver.click(print, R.id.selectDocumentRow);
        AppDriver.waitForFragment(print, SelectDocumentFragment.class);
        AppDriver.click(print, R.id.clipboard);
        AppDriver.waitForFragment(print, ClipBoardFragment.class);
        // The clipboard screen fills its edit text after opening, so the print tap waits for any
        // text.
        AppDriver.waitFor("clipboard text", () -> text(R.id.clipboardEditText).length() > 0);
        AppDriver.click(print, R.id.clipboardPrintButton);
        AppDriver.waitFor("size dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        String said = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.infoTextView)).getText().toString();
        assertTrue(said, said.startsWith("This file is larger than 4 B. "));
        // Declining keeps the document off home and leaves the clipboard screen resumed.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_negative).performClick();
        AppDriver.waitFor("dialog gone", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppDriver.waitForFragment(print, ClipBoardFragment.class).isResumed());

        // A second tap asks again, and accepting this time lets the oversized document reach home.
        AppDriver.click(print, R.id.clipboardPrintButton);
        AppDriver.waitFor("size dialog", () -> ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        AppDriver.waitFor("document on home", () -> "clipboard_content.txt".equals(text(R.id.documentNameText)));
    }

    /** The host's documents app: it answers ACTION_GET_CONTENT / ACTION_PICK with a content URI of a file it holds. */
    private Intent documentsApp(Intent query, String fileName, byte[] content) throws Exception {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.files";
        info.activityInfo.name = "com.example.files.PickActivity";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "com.example.files";
        info.nonLocalizedLabel = "Files";
        // The entry is registered for exactly the query intent the screen will send, and earlier
        // started activities are cleared so that answerPick sees only the pick request.
        shadowOf(print.getPackageManager()).addResolveInfoForIntent(query, info);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(print.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.files", info.activityInfo.name));
        // FileProvider keeps its roots in a static cache, and Robolectric gives each test a new data folder
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // The file goes into the app's cache dir and is shared through the app's own FileProvider
        // authority, the package name plus ".fileprovider", so the returned intent carries a
        // content URI as a picking app's would.
        File file = new File(FileUtils.getAppCacheDir(), fileName);
        Files.write(file.toPath(), content);
        return new Intent().setData(FileProvider.getUriForFile(print, print.getPackageName() + ".fileprovider", file));
    }

    private void answerPick(Intent result) {
        // Waits for the pick to be started for a result, then answers it with RESULT_OK and the
        // prepared intent; idle lets the screen handle the result before the caller checks home.
        AppDriver.waitFor("document app started", () -> shadowOf(print).peekNextStartedActivityForResult() != null);
        shadowOf(print).receiveResult(shadowOf(print).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        AppDriver.idle();
    }

    @Test
    public void storedDocumentThroughTheProviderGrid() throws Exception {
        // The provider grid asks for any openable type with ACTION_GET_CONTENT, so the Files entry
        // is registered for that intent.
        Intent result = documentsApp(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE),
                "minutes.txt", "Meeting minutes".getBytes(StandardCharsets.UTF_8));
        AppDriver.click(print, R.id.selectDocumentRow);
        AppDriver.waitForFragment(print, SelectDocumentFragment.class);
        AppDriver.click(print, R.id.storedDocument);
        AppDriver.waitFor("provider grid", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The stored-document chooser is a dialog holding a GridView of apps; find digs the grid
        // out of the dialog's decor view, and the Files entry registered above is tapped.
        AppDriver.clickRow(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class), 0, "Files");
        answerPick(result);
        AppDriver.waitFor("document on home", () -> "minutes.txt".equals(text(R.id.documentNameText)));
    }

    @Test
    public void galleryImageBecomesTheDocumentAndPreviews() throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A 40 by 30 black PNG written with the JVM's ImageIO; the width of 40 is checked again on
        // the decoded preview bitmap.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        // The gallery button sends ACTION_PICK on the images content URI, so the entry is
        // registered for that intent.
        Intent result = documentsApp(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*"),
                "holiday.png", png.toByteArray());
        AppDriver.click(print, R.id.selectDocumentRow);
        AppDriver.waitForFragment(print, SelectDocumentFragment.class);
        AppDriver.click(print, R.id.image);
        AppDriver.click(print, R.id.imageBrowseGallery);
        answerPick(result);
        AppDriver.waitFor("document on home", () -> "holiday.png".equals(text(R.id.documentNameText)));
        pickHomePrinter("Home inkjet");
        AppDriver.click(print, R.id.previewButton);
        AppDriver.waitForFragment(print, PreviewFragment.class);
        android.widget.ImageView page = (android.widget.ImageView) print.findViewById(R.id.documentPage);
        AppDriver.waitFor("image preview", () -> page.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        assertEquals(40, ((android.graphics.drawable.BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
        assertFalse(print.findViewById(R.id.textPreviewTextView).isShown());
        // The image preview shows no download progress and no next-page button.
        assertFalse(print.findViewById(R.id.downloadProgressBar).isShown() || print.findViewById(R.id.nextButton).isShown());
    }

    /**
     * Depth-first search in child order that returns the view itself or its first descendant of
     * the type, or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void workPrinterThroughLocationGroupsWithFavouriteStar() throws Exception {
        // With inactive printers shown (a setting the server pushes), work printers are listed in selection mode
        String settings = "client/" + com.pelrinex.print.api.ApiUrls.getClientKey() + "/settings";
        int reads = AppDriver.settled(() -> AppDriver.api().getRequestCount(settings));
        AppDriver.api().changeClientSettings(com.pelrinex.print.oauth.ClientSettingsStore.getLastUserEmail(), "inactive_printers_visible", true);
        // The push makes the app fetch its settings again, which the next wait sees as a higher
        // read count.
        AppDriver.push(java.util.Map.of("action_code", "1"));
        AppDriver.waitFor("the settings", () -> AppDriver.api().getRequestCount(settings) > reads);
        AppDriver.waitFor("inactive printers shown", com.pelrinex.print.oauth.ClientSettingsStore::isInactivePrintersVisible);
        // Passing true also stars the chosen printer on, off and on again before it is picked.
        pickWorkPrinter(true);
    }

    @Test
    public void workPrintersOfALocationFilteredFromTheToolbar() throws Exception {
        ListView printers = openWorkLocation();
        // The filter item appears only once the printer screen has added it to the options menu.
        AppDriver.waitFor("filter icon", () -> shadowOf(print).getOptionsMenu().findItem(R.id.action_printer_filter) != null);
        assertTrue(shadowOf(print).getOptionsMenu().performIdentifierAction(R.id.action_printer_filter, 0));
        AppDriver.waitFor("search bar", () -> print.findViewById(R.id.historyViewSearchBar).isShown());
        print.findViewById(R.id.historyViewSearchBar).requestFocus();
        // Only this location's printers are searched: the warehouse's mono laser is not found here
        AppDriver.type(print, R.id.historyViewSearchBar, "mono");
        // Both an empty adapter and the no-result text are required.
        AppDriver.waitFor("no result", () -> printers.getAdapter().getCount() == 0 && print.findViewById(R.id.noSearchResultTextView).isShown());
        AppDriver.type(print, R.id.historyViewSearchBar, "laser");
        AppDriver.waitFor("one result", () -> printers.getAdapter().getCount() == 1);
        AppDriver.clickRow(printers, R.id.printerItemContainer, "3rd floor colour laser");
        AppDriver.waitFor("printer on home", () -> "3rd floor colour laser".equals(text(R.id.printerNameText)));
    }

    /** Print at work, Head office, floor 3: the location's printer list once loaded. */
    private ListView openWorkLocation() throws InterruptedException {
        AppDriver.click(print, R.id.selectPrinterRow);
        AppDriver.waitForFragment(print, SelectPrinterFragment.class);
        AppDriver.click(print, R.id.printerAtWork);
        PrinterGroupsFragment groups = AppDriver.waitForFragment(print, PrinterGroupsFragment.class);
        ListView groupList = (ListView) groups.getView().findViewById(R.id.listView);
        AppDriver.waitFor("groups loaded", () -> !((SwipeRefreshLayout) groups.getView().findViewById(R.id.swipe_container)).isRefreshing());
        // Both taps go to the same list, which shows the sub-groups of Head office after the
        // first.
        AppDriver.clickRow(groupList, 0, "Head office");
        AppDriver.clickRow(groupList, 0, "3");
        PrinterAtWorkFragment work = AppDriver.waitForFragment(print, PrinterAtWorkFragment.class);
        ListView printers = (ListView) work.getView().findViewById(R.id.listView);
        // The swipe refresh spinner stopping marks the end of the first load.
        AppDriver.waitFor("printers loaded", () -> !((SwipeRefreshLayout) work.getView().findViewById(R.id.swipe_container)).isRefreshing());
        // Cached printers show at once (no spinner); the fetch that replaces them must answer first
        AppDriver.settled(AppDriver.api()::getRequestCount);
        return printers;
    }

    private void pickWorkPrinter(boolean star) throws InterruptedException {
        ListView printers = openWorkLocation();
        if (star) {
            // Starring happens on the loaded list before the pick; the settle below then waits out
            // the reloads it caused.
            starOnOffAndOnAgain(printers, "3rd floor colour laser", 201);
        }
        // The list is replaced whenever the server answers: tap once it has, as a user would.
        AppDriver.settled(() -> AppDriver.api().getRequestCount());
        AppDriver.clickRow(printers, R.id.printerItemContainer, "3rd floor colour laser");
        AppDriver.waitFor("printer on home", () -> "3rd floor colour laser".equals(text(R.id.printerNameText)));
    }

    /** The star on, off (the user has no favourite left), then on again: each tap reaches the stand-in. */
    private void starOnOffAndOnAgain(ListView printers, String name, int printerId) throws InterruptedException {
        String email = com.pelrinex.print.oauth.ClientSettingsStore.getLastUserEmail();
        // Each entry is the favourite state expected on the server after one tap of the star.
        for (boolean favourite : new boolean[] {true, false, true}) {
            // The favourites fetch count is taken before the tap, so the wait below sees only the
            // reload that the tap causes.
            int reloads = AppDriver.api().getRequestCount("user/printer/favorites");
            AppDriver.clickRow(printers, R.id.favoriteIcon, name);
            // The list reloads the favourites once the server has the change
            AppDriver.waitFor("favourites reloaded", () -> AppDriver.api().getRequestCount("user/printer/favorites") > reloads);
            AppDriver.settled(() -> AppDriver.api().getRequestCount());
            // Checked only after all requests have settled, so the server's favourite set reflects
            // the tap.
            assertEquals(favourite, AppDriver.api().getFavorites(email).contains(printerId));
        }
    }

    /** The user's position, as the host's location service reports it. */
    private void hostLocation(double latitude, double longitude) {
        LocationManager manager = (LocationManager) print.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled before the fix is simulated, so the fix reaches listeners on
        // that provider; it is stamped with the current time.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
    }

    /**
     * Linear search of the map's markers by title; a null result serves as the check that a marker
     * is absent.
     */
    private static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) return marker;
        }
        return null;
    }

    @Test
    public void partnerPrinterOnTheMapNearTheUserThenWhereTheMapMoves() throws Exception {
        AppDriver.serveService(PrintService.class);
        hostLocation(45.5075, -73.554);
        pickClipboardText("Boarding pass");
        AppDriver.click(print, R.id.selectPrinterRow);
        AppDriver.waitForFragment(print, SelectPrinterFragment.class);
        AppDriver.click(print, R.id.breezyPrintNetwork);
        PrinterNetworkFragment network = AppDriver.waitForFragment(print, PrinterNetworkFragment.class);
        // getMapAsync hands the map to a callback, so a one-slot array carries it out of the
        // lambda.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) network.getView().findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        AppDriver.waitFor("copy shop marker", () -> map[0] != null && marker(map[0], "Copy shop Old Port") != null);
        // Near the user's position the airport printer is not on the map; it appears only after
        // the camera moves.
        assertNull(marker(map[0], "Airport lounge"));

        map[0].moveCamera(CameraUpdateFactory.newLatLng(new LatLng(45.4706, -73.7408)));
        AppDriver.waitFor("airport marker", () -> marker(map[0], "Airport lounge") != null);
        // A marker click opens its info window, and a click on the window chooses the printer;
        // idle after each lets its handler run before the next step.
        map[0].clickMarker(marker(map[0], "Airport lounge"));
        AppDriver.idle();
        map[0].clickInfoWindow(marker(map[0], "Airport lounge"));
        AppDriver.idle();
        AppDriver.click(print, R.id.network_printers_print_button);
        AppDriver.waitFor("terms", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The terms are checked by their opening words once the dialog text has loaded, then
        // accepted.
        AppDriver.waitFor("terms text", () -> ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tosTextView))
                .getText().toString().startsWith("Partner printers are run by third parties"));
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        AppDriver.waitFor("printer on home", () -> "Airport lounge printer".equals(text(R.id.printerNameText)));
        AppDriver.printOptionsOpen(print);
        AppDriver.click(print, R.id.printButton);
        AppDriver.waitForFragment(print, PrintJobSuccessFragment.class);
        // A partner printer job shows a release code on the success screen.
        assertTrue(print.findViewById(R.id.releaseCodeContainer).isShown());
        String last = AppDriver.api().getDocuments().get(AppDriver.api().getDocuments().size() - 1);
        // The server's last record is pipe-separated: file name, 302, 2, false, a six-digit field,
        // then the document text.
        assertTrue(last, last.matches("clipboard_content.txt\\|302\\|2\\|false\\|\\d{6}\\|Boarding pass"));
    }

    /** A camera frame (NV21) holding a QR code of the text, as the host's camera delivers it. */
    private static byte[] qrFrame(String text, int size) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        // NV21 holds a full-size luma plane followed by interleaved chroma at half resolution in
        // each direction, so size * size * 3 / 2 bytes; for 240 that is 86400.
        byte[] frame = new byte[size * size * 3 / 2];
        // 128 is neutral chroma, leaving the image grey wherever luma is not written.
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Dark QR modules become luma 0 and light ones 255, row by row into the luma
                // plane.
                frame[y * size + x] = matrix.get(x, y) ? 0 : (byte) 255;
            }
        }
        return frame;
    }

    @Test
    public void printerByQrCodeFromTheCamera() throws Exception {
        pickClipboardText("Scanned");
        AppDriver.click(print, R.id.selectPrinterRow);
        AppDriver.waitForFragment(print, SelectPrinterFragment.class);
        AppDriver.click(print, R.id.scanQrCode);
        QrScannerFragment scanner = AppDriver.waitForFragment(print, QrScannerFragment.class);
        // The scanner's Camera sits in a private field; reflection reaches it so the shadow can
        // feed it preview frames.
        java.lang.reflect.Field field = QrScannerFragment.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        Camera.Parameters parameters = camera.getParameters();
        // The preview size is set to 240 by 240 to match the frames fed below.
        parameters.setPreviewSize(240, 240);
        camera.setParameters(parameters);
        // A frame without a code leaves the scanner open.
        shadowOf(camera).invokePreviewCallback(new byte[240 * 240 * 3 / 2]);
        assertTrue(scanner.isResumed());
        shadowOf(camera).invokePreviewCallback(qrFrame("UQ-HQ-3F", 240));
        // The code stands on home until the printer's details load with a document selected
        AppDriver.waitFor("printer on home", () -> "3rd floor colour laser".equals(text(R.id.printerNameText)));
        AppDriver.printOptionsOpen(print);
    }

    @Test
    public void printOptionsReachTheJobAndSaveAsDefault() throws Exception {
        AppDriver.serveService(PrintService.class);
        pickClipboardText("Options page");
        pickWorkPrinter(false);
        AppDriver.printOptionsOpen(print);
        // The printer's settings (landscape) are bound a second after they arrive; the layout's own icons show before
        AppDriver.waitFor("options bound", () -> "R.drawable.ic_landscape".equals(print.findViewById(R.id.orientationIcon).getTag()));
        // Each option cycles through the two choices printer 201 allows, back to the bound one, then on to the other
        for (int id : new int[] {R.id.colorIcon, R.id.printingSideIcon, R.id.orientationIcon, R.id.coverPageIcon}) {
            // The tag names the icon's drawable. Three clicks move an option off the bound choice,
            // back to it, then off again, so each option ends on the choice the printer did not
            // bind; orientation, for example, goes landscape, other, landscape, other.
            Object bound = print.findViewById(id).getTag();
            AppDriver.click(print, id);
            assertFalse(bound.equals(print.findViewById(id).getTag()));
            AppDriver.click(print, id);
            assertEquals(bound, print.findViewById(id).getTag());
            AppDriver.click(print, id);
        }
        // Plus, plus, minus is a net one extra copy, and the job is checked for two copies.
        for (int id : new int[] {R.id.plusButton, R.id.plusButton, R.id.minusButton}) {
            AppDriver.click(print, id);
        }
        // Advanced finishing: 4 pages per sheet and A4 from the printer's capabilities; its collation is greyed out
        AppDriver.click(print, R.id.advancedFinishingOptions);
        android.app.Dialog advanced = ShadowDialog.getLatestDialog();
        // Greyed-out collation shows as gray text.
        assertEquals(android.graphics.Color.GRAY, ((TextView) advanced.findViewById(R.id.collationText)).getCurrentTextColor());
        ListView details = (ListView) advanced.findViewById(R.id.detailListView);
        for (Object[] detail : new Object[][] {{R.id.pagesPerSheet, "4"}, {R.id.pageSize, "A4"}}) {
            // For each pair: open the detail, tap the radio row with that label, then confirm the
            // detail; the positive button after the loop closes the advanced dialog itself.
            advanced.findViewById((Integer) detail[0]).performClick();
            AppDriver.clickRow(details, R.id.radioBox, (String) detail[1]);
            advanced.findViewById(R.id.custom_dialog_positive).performClick();
            AppDriver.idle();
        }
        advanced.findViewById(R.id.custom_dialog_positive).performClick();
        AppDriver.click(print, R.id.pagesText);
        android.app.Dialog pages = ShadowDialog.getLatestDialog();
        // The pages dialog opens on all pages; a custom range of 1-2 is then chosen and confirmed.
        assertTrue(((android.widget.RadioButton) pages.findViewById(R.id.allPagesRadioButton)).isChecked());
        ((android.widget.RadioButton) pages.findViewById(R.id.customPagesRadioButton)).setChecked(true);
        ((TextView) pages.findViewById(R.id.customPagesInput)).setText("1-2");
        pages.findViewById(R.id.custom_dialog_positive).performClick();
        AppDriver.waitFor("page range", () -> "1-2".equals(text(R.id.pagesText)));
        // The save-as-default id is on a container, so find locates the CompoundButton inside it.
        find(print.findViewById(R.id.printingOptionsSaveAsDefault), android.widget.CompoundButton.class).setChecked(true);
        AppDriver.click(print, R.id.printButton);
        AppDriver.waitForFragment(print, PrintJobSuccessFragment.class);
        String options = AppDriver.api().getPrintOptions(201);
        // Every choice reaches the job, and the same options are saved as the printer's default
        for (String expected : new String[] {"\"color\":1,", "\"duplexing\":2,", "\"orientation\":2,", "\"include_coverpage\":true,",
                "\"pages_per_sheet\":4,", "\"page_size\":2,", "\"number_of_copies\":2", "\"page_range\":\"1-2\""}) {
            // split with limit -1 keeps trailing empty strings, so the number of pieces minus one
            // counts every occurrence, including one at the very end: "aXbX" split on X gives
            // three pieces, two occurrences. Each fragment must appear twice, once in the job and
            // once in the saved defaults.
            assertEquals(options, 2, options.split(java.util.regex.Pattern.quote(expected), -1).length - 1);
        }
        // The text from the sixth character up to " saved=" must equal the text after those seven
        // characters, so the job's options and the saved defaults match in full.
        assertEquals(options, options.substring(5, options.indexOf(" saved=")), options.substring(options.indexOf(" saved=") + 7));
    }

    @Test
    public void previewATextFile() throws Exception {
        pickClipboardText("Preview me");
        pickHomePrinter("Home inkjet");
        AppDriver.click(print, R.id.previewButton);
        AppDriver.waitForFragment(print, PreviewFragment.class);
        // The preview shows the clipboard text itself, compared with surrounding whitespace
        // trimmed.
        AppDriver.waitFor("text preview", () -> "Preview me".equals(text(R.id.textPreviewTextView).trim()));
        assertFalse(print.findViewById(R.id.downloadProgressBar).isShown() || print.findViewById(R.id.nextButton).isShown());
    }

    @Test
    public void styledClipboardTextGoesToThePdfHandler() throws Exception {
        ((ClipboardManager) print.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newHtmlText("clip", "Styled", "<b>Styled</b>"));
        AppDriver.click(print, R.id.selectDocumentRow);
        AppDriver.waitForFragment(print, SelectDocumentFragment.class);
        AppDriver.click(print, R.id.clipboard);
        AppDriver.waitForFragment(print, ClipBoardFragment.class);
        AppDriver.waitFor("clipboard text", () -> "Styled".equals(text(R.id.clipboardEditText)));
        ((com.pelrinex.android.base.BaseActivity) print).getToolbar().getClipboardViewToolbar().toggleStyleSwitchCheckState(true);
        AppDriver.idle();
        // With the style switch on, the clip is shown in a WebView.
        assertTrue(print.findViewById(R.id.clipboardWebView).isShown());
        // WebView's print adapter reaches PdfPrintHandler, whose callbacks dexmaker builds as dex classes:
        // a JVM host cannot load them, so the job stops here (README)
        AssertionError stop = org.junit.Assert.assertThrows(AssertionError.class,
                () -> AppDriver.click(print, R.id.clipboardPrintButton));
        // Matching the proxy class name ties the failure to that point, so any other assertion
        // error still fails the test.
        assertTrue(stop.getMessage(), stop.getMessage().contains("LayoutResultCallback_Proxy"));
    }

    @Test
    public void webPageFromTheAddressBarGoesToThePdfHandler() throws Exception {
        AppDriver.click(print, R.id.selectDocumentRow);
        AppDriver.waitForFragment(print, SelectDocumentFragment.class);
        AppDriver.click(print, R.id.website);
        PrintWebsiteFragment site = AppDriver.waitForFragment(print, PrintWebsiteFragment.class);
        android.webkit.WebView web = site.getView().findViewById(R.id.webView);
        // Nothing to cancel and nothing loading until a page starts
        assertFalse(print.findViewById(R.id.cancelButton).isShown() || site.getView().findViewById(R.id.progressBar).isShown());
        // Robolectric's WebView loads no page: its client is told of a page load, as the host's would be
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        View button = site.getView().findViewById(R.id.printButton);
        AppDriver.waitFor("print button slid out", () -> !button.isEnabled());
        AppDriver.type(print, R.id.addressBarInput, "example.org");
        ((TextView) print.findViewById(R.id.addressBarInput)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertEquals("http://example.org", shadowOf(web).getLastLoadedUrl());
        // The print button is enabled again once the typed address has loaded.
        AppDriver.waitFor("page loaded", button::isEnabled);
        // As for styled clipboard text, the job stops at PdfPrintHandler's dexmaker callbacks (README)
        AssertionError stop = org.junit.Assert.assertThrows(AssertionError.class, () -> {
            button.performClick();
            AppDriver.idle();
        });
        assertTrue(stop.getMessage(), stop.getMessage().contains("LayoutResultCallback_Proxy"));
    }

    @Test
    public void theKeyboardsGoKeyLoadsTheTypedAddress() throws Exception {
        AppDriver.click(print, R.id.selectDocumentRow);
        AppDriver.waitForFragment(print, SelectDocumentFragment.class);
        AppDriver.click(print, R.id.website);
        PrintWebsiteFragment site = AppDriver.waitForFragment(print, PrintWebsiteFragment.class);
        TextView address = (TextView) AppDriver.reachable(print.findViewById(R.id.addressBarInput), print, R.id.addressBarInput);
        address.requestFocus();
        // The action key is simulated with the action id taken from the bar's imeOptions:
        // IME_MASK_ACTION (0xff) keeps only the low action bits and drops any flags above them.
        AppDriver.type(print, R.id.addressBarInput, "example.org");
        // The keyboard's action key sends the action the focused bar asks for
        address.onEditorAction(address.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
        assertEquals("http://example.org", shadowOf((android.webkit.WebView) site.getView().findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void recentPrinterAfterAPrintThenAGoneFileEndsOnTheErrorScreen() throws Exception {
        AppDriver.serveService(PrintService.class);
        // The first job leaves Home inkjet among the recently used printers.
        printFirstJobAndStartANewOne();

        pickClipboardText("Second");
        ListView printers = openRecentPrinters();
        // Every recent row's date must have three word characters, hh:mm with AM or PM, then date
        // groups of two, two and four digits.
        for (int i = 0; i < printers.getAdapter().getCount(); i++) {
            // getView with a null convertView builds each row straight from the adapter, including
            // rows that are off screen.
            String date = ((TextView) printers.getAdapter().getView(i, null, printers).findViewById(R.id.recent_printer_date)).getText().toString();
            assertTrue(date, date.matches("\\w{3} \\d{2}:\\d{2} [AP]M, \\d{2}-\\d{2}-\\d{4}"));
        }
        AppDriver.clickRow(printers, R.id.printerItemContainer, "Home inkjet");
        AppDriver.waitFor("printer on home", () -> "Home inkjet".equals(text(R.id.printerNameText)));
        AppDriver.printOptionsOpen(print);
        // The clipboard folder is removed after the document was chosen, so the print finds its
        // file gone and ends on the error screen with a try-again button.
        FileUtils.deleteRecursively(FileUtils.getBreezyClipboardDir());
        AppDriver.click(print, R.id.printButton);
        AppDriver.waitForFragment(print, JobErrorFragment.class);
        assertTrue(print.findViewById(R.id.tryAgainButton).isShown());
    }

    @Test
    public void recentWorkPrinterIsStarredOnOffAndOnAgain() throws Exception {
        AppDriver.serveService(PrintService.class);
        pickClipboardText("Floor plan");
        pickWorkPrinter(false);
        AppDriver.printOptionsOpen(print);
        printAndStartANewJob();
        starOnOffAndOnAgain(openRecentPrinters(), "3rd floor colour laser", 201);
    }

    /** Select printer, recently used: the list once it has rows. */
    private ListView openRecentPrinters() {
        AppDriver.click(print, R.id.selectPrinterRow);
        AppDriver.waitForFragment(print, SelectPrinterFragment.class);
        AppDriver.click(print, R.id.recentlyUsedPrinters);
        RecentPrintersFragment recent = AppDriver.waitForFragment(print, RecentPrintersFragment.class);
        ListView printers = (ListView) recent.getView().findViewById(R.id.listView);
        // The adapter is null until the screen sets it, hence the null check before counting.
        AppDriver.waitFor("recent printers", () -> printers.getAdapter() != null && printers.getAdapter().getCount() > 0);
        return printers;
    }

    @Test
    public void cancelOfACloudJobReachesTheServer() throws Exception {
        AppDriver.serveService(PrintService.class);
        // A job printed before: the cancel must reach only the new one
        printFirstJobAndStartANewOne();
        pickClipboardText("Never mind");
        pickHomePrinter("Home inkjet");
        // The number of document submissions so far, so that the wait below sees the new job's
        // request.
        int submitted = AppDriver.api().getRequestCount("document");
        // The server holds its answer to a submission for 1.5 s, keeping the job in progress while
        // cancel is pressed.
        AppDriver.api().setSubmitHoldMillis(1500);
        try {
            AppDriver.click(print, R.id.printButton);
            AppDriver.waitForFragment(print, com.pelrinex.android.view.progress.PrintFaxProgressFragment.class);
            AppDriver.waitFor("job submitted", () -> AppDriver.api().getRequestCount("document") > submitted);
            // The job's answer is held: the cancel from the progress toolbar goes to the server as soon as it comes
            AppDriver.click(print, R.id.printingProgressCancelButton);
            AppDriver.waitFor("home again", () -> print.findViewById(R.id.selectDocumentRow) != null);
            // The cancelled job's record has true in its fourth field, where printed jobs carry
            // false.
            AppDriver.waitFor("cancel on the server", () -> AppDriver.api().getDocuments().stream()
                    .anyMatch(d -> d.matches("clipboard_content.txt\\|101\\|\\d+\\|true\\|.*")));
            // The held answer still reaches the app: it is let in before the next test starts
            long answered = System.currentTimeMillis() + 1500;
            AppDriver.waitFor("the held answer", () -> System.currentTimeMillis() > answered);
        } finally {
            // Reset in finally, so a failure leaves no hold for later tests.
            AppDriver.api().setSubmitHoldMillis(0);
        }
        // The first job's record is still there and not cancelled.
        assertTrue(AppDriver.api().getDocuments().stream().anyMatch(d -> d.endsWith("|false|null|First")));
        // The service reports no job in progress after the cancel.
        assertFalse(PrintService.isPrintActive());
    }

    @Test
    public void workPrinterBySearch() throws Exception {
        AppDriver.click(print, R.id.selectPrinterRow);
        AppDriver.waitForFragment(print, SelectPrinterFragment.class);
        AppDriver.click(print, R.id.printerAtWork);
        PrinterGroupsFragment groups = AppDriver.waitForFragment(print, PrinterGroupsFragment.class);
        AppDriver.waitFor("groups loaded", () -> !((SwipeRefreshLayout) groups.getView().findViewById(R.id.swipe_container)).isRefreshing());
        // The options menu may not exist yet, hence the null check.
        AppDriver.waitFor("search icon", () -> shadowOf(print).getOptionsMenu() != null
                && shadowOf(print).getOptionsMenu().findItem(R.id.action_printer_filter) != null);
        assertTrue(shadowOf(print).getOptionsMenu().performIdentifierAction(R.id.action_printer_filter, 0));
        AppDriver.waitFor("search bar", () -> print.findViewById(R.id.historyViewSearchBar).isShown());
        print.findViewById(R.id.historyViewSearchBar).requestFocus();
        AppDriver.type(print, R.id.historyViewSearchBar, "mono");
        ListView list = (ListView) groups.getView().findViewById(R.id.listView);
        // Unlike the filter inside one location, this search covers every group, so the warehouse
        // printer is found.
        AppDriver.waitFor("one result", () -> list.getAdapter().getCount() == 1);
        AppDriver.clickRow(list, R.id.printerItemContainer, "Warehouse mono laser");
        AppDriver.waitFor("printer on home", () -> "Warehouse mono laser".equals(text(R.id.printerNameText)));
    }

    @Test
    public void printToACloudPrinterAtHome() throws Exception {
        AppDriver.serveService(PrintService.class);
        pickClipboardText("Cloud page");
        pickHomePrinter("Home inkjet");
        AppDriver.click(print, R.id.printButton);
        AppDriver.waitForFragment(print, PrintJobSuccessFragment.class);
        // The server asks for text gzipped: the app compressed it before encrypting, the stand-in unpacked it to the original
        byte[] gzipped = Files.readAllBytes(new File(FileUtils.getBreezyCompressDir(), "clipboard_content.txt").toPath());
        // A gzip stream starts with the bytes 0x1f and 0x8b.
        assertTrue(gzipped[0] == (byte) 0x1f && gzipped[1] == (byte) 0x8b);
        String last = AppDriver.api().getDocuments().get(AppDriver.api().getDocuments().size() - 1);
        // Printer 101 and the text at the end tie the record to this job.
        assertTrue(last, last.startsWith("clipboard_content.txt|101|2|false|"));
        assertTrue(last, last.endsWith("|Cloud page"));
        // Left on all pages, the job carries no page range
        assertFalse(AppDriver.api().getPrintOptions(101), AppDriver.api().getPrintOptions(101).contains("page_range"));
        // The finished job leaves a notification behind.
        assertFalse(shadowOf((android.app.NotificationManager) print.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
    }
}
