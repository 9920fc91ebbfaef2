/*
 * Drives FaxActivity from the navigation drawer of a signed-in app, one user step at a time:
 * opening the inbox, choosing a document, typing or picking a number, sending and swiping. The
 * same data is checked on both sides: what the screen shows, and what the server reports through
 * PrintApiService or AppDriver.api(). Time-bound behaviour, such as the progress screen, the undo
 * period and the contact result, is reached by advancing the main looper with ShadowLooper. Each
 * test opens the fax screen itself.
 */
package com.pelrinex.android.view.fax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrinex.android.view.navigation.NavigationItemType;
import com.pelrinex.android.service.PrintService;
import com.pelrinex.print.R;
import com.pelrinex.print.api.PrintApiService;
import com.pelrinex.print.models.FaxInboxDocument;
import com.pelrinex.print.models.FaxInboxResponse;
import com.pelrinex.print.task.ThreadDispatcher;
import com.pelrinex.print.task.ValueTask;
import com.pelrinex.start.AppDriver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sending a fax, and the fax inbox, from the drawer of a signed-in app. */
@RunWith(RobolectricTestRunner.class)
public class FaxJobsTest {

    @Test
    public void sendAnInboxFaxToATypedNumber() throws Exception {
        Activity fax = openFax();
        chooseInboxDocument(fax, 0);
        assertEquals("1 Page Fax Inbox Document", text(fax, R.id.documentNameText));
        openNumberPicker(fax);
        typeDigits(fax, "6502530000");
        // The number is formatted as it is typed: 6502530000 shows as (650) 253-0000.
        assertEquals("(650) 253-0000", text(fax, R.id.faxNumberInput));
        useNumber(fax);
        send(fax);
        // The main looper is advanced 250 ms so the progress screen is in place before it is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(fax.getString(R.string.faxing_progress_welcome_text), text(fax, R.id.printingProgressInfoText));
        // Sending starts PrintService.
        assertEquals(PrintService.class.getName(), shadowOf(fax.getApplication()).getNextStartedService().getComponent().getClassName());
        AppDriver.waitFor("the success screen", () -> shown(fax, R.id.faxNumber));
        // The success screen adds the +1 country prefix to the formatted number.
        assertEquals("+1 (650) 253-0000", text(fax, R.id.faxNumber));
    }

    @Test
    public void bothChosenUqDocumentsAreFaxed() throws Exception {
        Activity fax = openFax();
        AppDriver.click(fax, R.id.selectDocumentRow);
        AppDriver.waitFor("the document sources", () -> shown(fax, R.id.myUQ));
        AppDriver.click(fax, R.id.myUQ);
        AppDriver.waitFor("the UQ documents", () -> shown(fax, R.id.uqueue_list)
                && ((ListView) fax.findViewById(R.id.uqueue_list)).getCount() == 2);
        ListView documents = fax.findViewById(R.id.uqueue_list);
        // Two rows are clicked, so both UQ documents are selected before submitting.
        documents.performItemClick(null, 0, 0);
        documents.performItemClick(null, 1, 1);
        AppDriver.click(fax, R.id.uqueue_submit);
        openNumberPicker(fax);
        typeDigits(fax, "6502530000");
        useNumber(fax);
        // The document count is taken just before sending, so the check below counts only this
        // send.
        int sent = AppDriver.api().getDocuments().size();
        send(fax);
        AppDriver.waitFor("the success screen", () -> shown(fax, R.id.faxNumber));
        // Each chosen document reaches the server, which is two more in total.
        assertEquals(sent + 2, AppDriver.api().getDocuments().size());
    }

    @Test
    public void anInvalidNumberShowsTheCodesMessageAndIsNotUsed() throws Exception {
        Activity fax = openFax();
        openNumberPicker(fax);
        typeDigits(fax, "1234");
        // In the picker the send button confirms the number; for 1234 it has to refuse.
        AppDriver.click(fax, R.id.sendFaxButton);
        assertEquals(fax.getString(R.string.fax_number_not_valid), snackbarText(fax));
        // The picker stays open after the refusal.
        assertTrue(shown(fax, R.id.faxNumberInput));
    }

    @Test
    public void aCountryFromTheFlagDialogFormatsAndPrefixesTheNumber() throws Exception {
        Activity fax = openFax();
        openNumberPicker(fax);
        AppDriver.click(fax, R.id.countryFlagImageView);
        AppDriver.waitFor("the country dialog", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        android.widget.ListView countries = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.countryListView);
        // Row 0 is clicked, and the Germany label is passed to clickRow.
        AppDriver.clickRow(countries, 0, fax.getString(R.string.germany));
        AppDriver.waitFor("the German code", () -> "+49".equals(text(fax, R.id.countryCodeTextView)));
        // Picking a country closes the dialog.
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        typeDigits(fax, "030123456");
        assertEquals("030 123456", text(fax, R.id.faxNumberInput));
        useNumber(fax);
        // The leading 0 is dropped from the stored number: 030123456 becomes 30123456.
        assertEquals("30123456", text(fax, R.id.faxNumberText));
    }

    @Test
    public void aContactsNumberFillsCountryAndNumberOrShowsWhyNot() throws Exception {
        Activity fax = openFax();
        openNumberPicker(fax);
        // An international 0033 prefix sets the country to +33 and leaves 140000000 as the number.
        pickContact(fax, "0033 1 40 00 00 00");
        assertEquals("+33", text(fax, R.id.countryCodeTextView));
        assertEquals("140000000", text(fax, R.id.faxNumberInput));

        pickContact(fax, "+7 495 123-45-67");
        // The refused picks leave the country as it was: +33 after both.
        assertEquals(fax.getString(R.string.country_code_is_not_supported_by_breezy), snackbarText(fax));
        pickContact(fax, "not a number");
        assertEquals(fax.getString(R.string.fax_number_not_valid), snackbarText(fax));
        assertEquals("+33", text(fax, R.id.countryCodeTextView));
    }

    @Test
    public void sentNumbersComeBackAsRecentNumbers() throws Exception {
        Activity fax = openFax();
        for (String number : new String[] {"2025550143", "6502530000", "4155550100"}) {
            // Each round sends inbox document 1 to the next number and starts a new job, so three
            // numbers are sent in all.
            chooseInboxDocument(fax, 1);
            openNumberPicker(fax);
            typeDigits(fax, number);
            useNumber(fax);
            send(fax);
            AppDriver.waitFor("the success screen", () -> shown(fax, R.id.startNewFaxJobButton));
            AppDriver.click(fax, R.id.startNewFaxJobButton);
            AppDriver.waitFor("home, cleared", () -> fax.getString(R.string.no_fax_number_selected).equals(text(fax, R.id.faxNumberText)));
        }

        openNumberPicker(fax);
        android.widget.ListView recent = fax.findViewById(R.id.selectFaxNumberListView);
        AppDriver.waitFor("the stand-in's recent numbers", () -> recent.getAdapter().getCount() == 3);
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            numbers.add(((TextView) recent.getAdapter().getView(i, null, recent).findViewById(R.id.faxNumber)).getText().toString());
        }
        // The recent numbers list the most recently sent first.
        assertEquals(List.of("+1 (415) 555-0100", "+1 (650) 253-0000", "+1 (202) 555-0143"), numbers);
        AppDriver.clickRow(recent, 0, "+1 (202) 555-0143");
        // Choosing a recent number fills in the national part and sets the country code
        // separately.
        AppDriver.waitFor("the number filled in", () -> "(202) 555-0143".equals(text(fax, R.id.faxNumberInput)));
        assertEquals("+1", text(fax, R.id.countryCodeTextView));
    }

    @Test
    public void aFailedFaxShowsTheErrorScreenAndItsActions() throws Exception {
        Activity fax = openFax();
        chooseInboxDocument(fax, 0);
        openNumberPicker(fax);
        typeDigits(fax, "6502530000");
        useNumber(fax);
        // The chosen fax is deleted meanwhile (as from another device), so the stand-in refuses the job.
        deleteAtStandIn(7001);
        send(fax);
        AppDriver.waitFor("the error screen", () -> shown(fax, R.id.tryAgainButton));
        // The server's code and message are shown on the error screen.
        assertEquals("404.5 No inbound fax 7001", text(fax, R.id.errorTextView));

        // The host has an email app.
        android.content.pm.ResolveInfo mailApp = new android.content.pm.ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        // The package manager is given a resolver for mailto sends, so the support button finds an
        // app to start.
        shadowOf(fax.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:")), mailApp);
        AppDriver.click(fax, R.id.contactBreezySupportButton);
        // The started activity carries the email intent inside EXTRA_INTENT, so the email intent
        // is read from there.
        Intent email = shadowOf(fax).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", email.getDataString());
        assertEquals("support@acme.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        AppDriver.click(fax, R.id.tryAgainButton);
        AppDriver.waitFor("home, cleared", () -> shown(fax, R.id.documentNameText));
        assertEquals(fax.getString(R.string.no_document_selected), text(fax, R.id.documentNameText));
        // Try again returns home with no document and no print running.
        assertFalse(PrintService.isPrintActive());
    }

    @Test
    public void inboxListsTheStandInsFaxesAndTappingOnePreviewsIt() throws Exception {
        Activity fax = openFax();
        RecyclerView list = openInbox(fax, 2);
        // The rows follow the server's order of the two faxes.
        assertEquals("From : +15145550987", ((TextView) list.getChildAt(0).findViewById(R.id.faxInboxSender)).getText().toString());
        assertEquals("From : +33140000000", ((TextView) list.getChildAt(1).findViewById(R.id.faxInboxSender)).getText().toString());
        // A width above zero means the date was actually laid out.
        assertTrue(list.getChildAt(1).findViewById(R.id.faxInboxDate).getWidth() > 0);
        list.getChildAt(1).performClick();
        // Robolectric can't run PdfRenderer: the fax is followed until the renderer is handed the stand-in's PDF.
        Throwable rendering = org.junit.Assert.assertThrows(Throwable.class, () -> AppDriver.waitFor("the renderer", () -> false));
        // The stack trace has to pass through the PdfRenderer constructor, which shows that the
        // preview was started.
        assertTrue(android.util.Log.getStackTraceString(rendering).contains("at android.graphics.pdf.PdfRenderer.<init>"));
        assertEquals(View.VISIBLE, fax.findViewById(R.id.previewFragmentContainer).getVisibility());
        assertTrue(shown(fax, R.id.documentPage));
        // The preview file is cached under the fax's document id and has to start like a PDF.
        java.io.File pdf = new java.io.File(com.pelrinex.print.util.FileUtils.getBreezyCacheDir(), "preview_file_document_id_7002.pdf");
        assertTrue(new String(java.nio.file.Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
    }

    @Test
    public void swipeDeleteReachesTheStandInOnlyWhenNotUndone() throws Exception {
        Activity fax = openFax();
        RecyclerView list = openInbox(fax, 2);
        swipe(list, list.getChildAt(0));
        // A swiped row is removed from the list at once, before the server is told.
        assertEquals(1, list.getAdapter().getItemCount());
        AppDriver.waitFor("the undo snackbar", () -> snackbarText(fax) != null);
        assertEquals("1 " + fax.getString(R.string.deleted_items), snackbarText(fax));
        // Undo puts the row back.
        AppDriver.click(fax, R.id.snackbar_action);
        assertEquals(2, list.getAdapter().getItemCount());
        waitOutUndo();
        // Once the undo period is over, the undone fax is still on the server.
        assertEquals(List.of(7001, 7002), standInFaxIds());

        // This time the undo is not tapped, so the delete is sent once the period ends.
        swipe(list, list.getChildAt(0));
        waitOutUndo();
        AppDriver.waitFor("the delete at the stand-in", () -> standInFaxIds().equals(List.of(7002)));
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void multiSelectDeleteRemovesTheSelectedFaxes() throws Exception {
        Activity fax = openFax();
        RecyclerView list = openInbox(fax, 2);
        // A long click starts selection mode with that row selected, and later taps add rows to
        // it.
        list.getChildAt(0).performLongClick();
        AppDriver.idle();
        assertEquals("1 Item Selected", text(fax, android.support.v7.appcompat.R.id.action_bar_title));
        list.getChildAt(1).performClick();
        AppDriver.idle();
        assertEquals("2 Items Selected", text(fax, android.support.v7.appcompat.R.id.action_bar_title));
        AppDriver.click(fax, R.id.action_delete);
        assertEquals(0, list.getAdapter().getItemCount());
        // Right after the delete the server still has both faxes; the deletes go out only after
        // the undo period.
        assertEquals(List.of(7001, 7002), standInFaxIds());
        waitOutUndo();
        AppDriver.waitFor("the deletes at the stand-in", () -> standInFaxIds().isEmpty());
    }

    @Test
    public void theNewFaxBadgeShowsUntilTheInboxIsSeen() throws Exception {
        Activity print = AppDriver.signedIn();
        // A push message is delivered before the fax screen opens, so the badge has something to
        // show.
        AppDriver.push(java.util.Map.of("action_code", "6", "message", "New fax", "document_id", "7002", "document_name", "Fax"));
        Activity fax = AppDriver.fromDrawer(print, NavigationItemType.FAX);
        AppDriver.waitFor("the badge", () -> shown(fax, R.id.newFaxLabel));
        openInbox(fax, 2);
        fax.onBackPressed();
        AppDriver.waitFor("home again", () -> shown(fax, R.id.selectDocumentRow));
        // Opening the inbox and coming back is enough to clear the badge.
        AppDriver.waitFor("the badge to go", () -> !shown(fax, R.id.newFaxLabel));
    }

    // --- steps a user takes ---

    private static Activity openFax() throws Exception {
        Activity fax = AppDriver.fromDrawer(AppDriver.signedIn(), NavigationItemType.FAX);
        assertEquals(FaxActivity.class, fax.getClass());
        return fax;
    }

    private static RecyclerView openInbox(Activity fax, int count) {
        AppDriver.click(fax, R.id.action_inbox);
        // The wait holds until exactly count rows are laid out, so callers can index rows 0 to
        // count - 1.
        AppDriver.waitFor("the inbox", () -> shown(fax, R.id.faxInboxRecyclerView)
                && ((RecyclerView) fax.findViewById(R.id.faxInboxRecyclerView)).getChildCount() == count);
        return fax.findViewById(R.id.faxInboxRecyclerView);
    }

    private static void chooseInboxDocument(Activity fax, int position) {
        AppDriver.click(fax, R.id.selectDocumentRow);
        AppDriver.waitFor("the document sources", () -> shown(fax, R.id.faxInbox));
        AppDriver.click(fax, R.id.faxInbox);
        AppDriver.waitFor("the inbox", () -> shown(fax, R.id.faxInboxRecyclerView)
                && ((RecyclerView) fax.findViewById(R.id.faxInboxRecyclerView)).getChildCount() > position);
        ((RecyclerView) fax.findViewById(R.id.faxInboxRecyclerView)).getChildAt(position).performClick();
        // Done once home shows a document name other than the no-document text.
        AppDriver.waitFor("home with the document", () -> shown(fax, R.id.documentNameText)
                && !fax.getString(R.string.no_document_selected).equals(text(fax, R.id.documentNameText)));
    }

    private static void openNumberPicker(Activity fax) {
        AppDriver.click(fax, R.id.selectFaxNumberRow);
        AppDriver.waitFor("the number picker", () -> shown(fax, R.id.faxNumberInput));
    }

    /** One digit at a time, as a keyboard gives them. */
    private static void typeDigits(Activity fax, String digits) {
        // The input is fetched through AppDriver.reachable before typing.
        EditText input = (EditText) AppDriver.reachable(fax.findViewById(R.id.faxNumberInput), fax, R.id.faxNumberInput);
        for (char c : digits.toCharArray()) {
            // Each digit is appended on its own, so the formatter sees every keystroke as it would
            // from a keyboard.
            input.append(String.valueOf(c));
        }
    }

    private static void useNumber(Activity fax) {
        AppDriver.click(fax, R.id.sendFaxButton);
        // The same send button id confirms the number in the picker; the wait ends once home shows
        // a chosen number.
        AppDriver.waitFor("home with the number", () -> shown(fax, R.id.faxNumberText)
                && !fax.getString(R.string.no_fax_number_selected).equals(text(fax, R.id.faxNumberText)));
    }

    private static void send(Activity fax) {
        // PrintService is served before the click, so the send it starts is actually handled.
        AppDriver.serveService(PrintService.class);
        AppDriver.waitFor("the send button", () -> shown(fax, R.id.sendFaxButton)
                && fax.findViewById(R.id.fax_and_preview_button_container).getHeight() > 0);
        AppDriver.click(fax, R.id.sendFaxButton);
    }

    /** The contacts app is the host's part: it answers the pick with a phone row of its provider. */
    private static void pickContact(Activity fax, String number) {
        AppDriver.click(fax, R.id.contactImageView);
        // Waits until the activity has asked for a result, then takes the pick request so it can
        // be answered.
        AppDriver.waitFor("the contact picker", () -> shadowOf(fax).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(fax).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        android.net.Uri row = ContactsHost.add(number);
        // The result carries the provider row's URI, just as the contacts picker hands it back.
        shadowOf(fax).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(row));
        AppDriver.idle();
        // The main looper is advanced another 600 ms after idling, so the number and any snackbar
        // are in place when the caller reads them.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private static void swipe(RecyclerView list, View item) {
        long t = android.os.SystemClock.uptimeMillis();
        float y = item.getTop() + item.getHeight() / 2f;
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 10 ms apart, each a tenth of the row width further right. For a 400 px
            // row, x runs 50, 90 … 410.
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, 10 + i * item.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 110, android.view.MotionEvent.ACTION_UP, 10 + item.getWidth(), y, 0));
        // Idling one second lets the swipe animation finish and the adapter remove the row.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** The undo period is six seconds of the app's clock. */
    private static void waitOutUndo() {
        // Seven seconds clears the six-second undo period with one second to spare.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(7, java.util.concurrent.TimeUnit.SECONDS);
    }

    // --- what the screen and the stand-in show ---

    private static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        // isShown also requires every ancestor to be visible, not just the view itself.
        return view != null && view.isShown();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String snackbarText(Activity activity) {
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        // Null means no snackbar is showing.
        return text == null ? null : text.getText().toString();
    }

    private static List<Integer> standInFaxIds() {
        AtomicReference<FaxInboxResponse> result = new AtomicReference<>();
        // The callback runs on the main thread, so waitFor below can see the result it sets.
        PrintApiService.getInstance().loadFaxInbox(new ValueTask<FaxInboxResponse>(ThreadDispatcher.ThreadMode.MAIN_THREAD) {
            @Override
            public void onSuccess(FaxInboxResponse response) {
                result.set(response);
            }

            @Override
            public void onError(Exception error) {
                // Any load error fails the test instead of leaving waitFor polling.
                throw new AssertionError(error);
            }

            @Override
            public void onCancelled() {
            }
        });
        AppDriver.waitFor("the stand-in's inbox", () -> result.get() != null);
        List<Integer> ids = new ArrayList<>();
        // The ids are collected in the order the server returns them, which the list comparisons
        // rely on.
        for (FaxInboxDocument document : result.get().getFaxes()) {
            ids.add(document.getDocumentId());
        }
        return ids;
    }

    private static void deleteAtStandIn(int id) {
        // A one-element array lets the anonymous callback set a flag that waitFor reads.
        boolean[] done = {false};
        PrintApiService.getInstance().deleteInboundFaxAsync(id, new com.pelrinex.print.task.CallbackTask(ThreadDispatcher.ThreadMode.MAIN_THREAD) {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onError(Exception err) {
                throw new AssertionError(err);
            }

            @Override
            public void onFinished() {
            }
        });
        AppDriver.waitFor("the stand-in's delete", () -> done[0]);
    }
}
