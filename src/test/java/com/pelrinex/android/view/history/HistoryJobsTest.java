/*
 * Robolectric tests of the History screen. Each test submits print jobs straight through
 * PrintApiService, using a callback that records the returned UploadDetails. It then opens History
 * from the drawer once the list has the expected number of rows, taps rows to expand them, and
 * reads their status and release code. Rows run newest first, so a card's position is the reverse
 * of submission order. The third test drives the toolbar search: filtering shrinks the adapter, a
 * miss shows the no-result text, and back closes the bar and restores every row.
 */
package com.pelrinex.android.view.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrinex.android.view.navigation.NavigationItemType;
import com.pelrinex.print.R;
import com.pelrinex.print.api.PrintApiService;
import com.pelrinex.print.models.PrintJobStatus;
import com.pelrinex.print.models.PrintRequest;
import com.pelrinex.print.models.UploadDetails;
import com.pelrinex.print.task.ThreadDispatcher;
import com.pelrinex.print.task.ValueTask;
import com.pelrinex.start.AppDriver;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The history of documents printed through the stand-in, from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {

    @Test
    public void historyShowsHowJobsOfHeldDocumentsEndedAndACardExpandsToItsStatus() throws Exception {
        // Documents the server holds: inbound faxes to a partner and a work printer, one for a printer
        // taking no format the server renders to, and a UQ document faxed
        Activity print = AppDriver.signedIn();
        // Only the first submission's release code is kept; as the oldest of the three jobs it is
        // checked on the card at row next + 2.
        releaseCodes[0] = submit(new PrintRequest(301, 7001, null)).getReleaseCode();
        submit(new PrintRequest(202, 7002, null));
        submit(new PrintRequest(7001, null, true, new String[] {"image/urf"}));
        // The posted status adds the UQ document's entry, which is why four rows are awaited next.
        PrintApiService.getInstance().postJobStatus(new PrintJobStatus.PrintJobStatusBuilder()
                .withMessageType(PrintJobStatus.MessageType.ClientSelectedUQEndpoint).withFaxNumber("16502530000").withSuccess(true).build(), 8001);
        ListView list = history(print, 4).findViewById(R.id.historyListView);
        // Newest first: the UQ document dates from its upload, so it comes first or last
        int uq = "Quarterly report.txt".equals(text(row(list, 0), R.id.historyDocumentName)) ? 0 : 3, next = uq == 0 ? 1 : 0;
        assertEquals("Quarterly report.txt", text(row(list, uq), R.id.historyDocumentName));
        assertEquals("Fax from +15145550987.pdf", text(row(list, next), R.id.historyDocumentName));
        assertEquals("Fax from +33140000000.pdf", text(row(list, next + 1), R.id.historyDocumentName));

        // Row next + 2 is the first submission, whose release code was kept; its card also shows
        // the partner endpoint warning.
        expand(list, next + 2);
        assertEquals("Success", text(row(list, next + 2), R.id.historyStatus));
        assertEquals(releaseCodes[0], text(row(list, next + 2), R.id.historyReleaseCode));
        assertTrue(row(list, next + 2).findViewById(R.id.partnerEndpointWarningMessage).isShown());

        expand(list, next + 1);
        assertEquals("Success", text(row(list, next + 1), R.id.historyStatus));
        assertFalse(row(list, next + 1).findViewById(R.id.historyReleaseCode).isShown());
        expand(list, next);
        // Row next is the third submission, which ends as failed.
        assertEquals("Failed", text(row(list, next), R.id.historyStatus));
        expand(list, uq);
        assertEquals("Success", text(row(list, uq), R.id.historyStatus));
    }

    @Test
    public void aJobWithNoPrinterYetReadsAsUploaded() throws Exception {
        // The cast to Integer selects the three-argument constructor overload for a null printer.
        Activity history = historyOf(new PrintRequest((Integer) null, 7001, null));
        ListView list = history.findViewById(R.id.historyListView);
        expand(list, 0);
        assertEquals(history.getString(R.string.recent_documents_status_uq_document_uploaded), text(list.getChildAt(0), R.id.historyStatus));
    }

    @Test
    public void searchFiltersTheListAndClosingItRestoresIt() throws Exception {
        Activity history = historyOf(new PrintRequest(301, 7001, null), new PrintRequest(202, 7002, null));
        ListView list = history.findViewById(R.id.historyListView);
        AppDriver.click(history, R.id.action_search);
        AppDriver.waitFor("the search bar", () -> history.findViewById(R.id.historyViewSearchBar).isShown());
        TextView search = history.findViewById(R.id.historyViewSearchBar);

        // The query matches one of the two documents, so the adapter drops to a single row.
        search.setText("old port");
        AppDriver.idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Fax from +15145550987.pdf", text(list.getChildAt(0), R.id.historyDocumentName));

        search.setText("no such document");
        AppDriver.idle();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(history.findViewById(R.id.noSearchResultTextView).isShown());

        // Back with the search bar open closes the bar rather than leaving History, and the full
        // list returns with the no-result text hidden.
        history.onBackPressed();
        AppDriver.idle();
        assertFalse(search.isShown());
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(history.findViewById(R.id.noSearchResultTextView).isShown());
    }

    /**
     * Release codes by submission index, written by historyOf and by the first test; there are
     * three slots, so historyOf with more than three requests would throw
     * ArrayIndexOutOfBoundsException.
     */
    private final String[] releaseCodes = new String[3];

    /** Prints through the app's API client (not through the print screens), then opens History from the drawer. */
    private Activity historyOf(PrintRequest... requests) throws Exception {
        Activity print = AppDriver.signedIn();
        for (int i = 0; i < requests.length; i++) {
            releaseCodes[i] = submit(requests[i]).getReleaseCode();
        }
        // One history row is awaited per submitted request.
        return history(print, requests.length);
    }

    /**
     * Asserts that the drawer led to HistoryActivity, then waits until the list has laid out
     * exactly rows children; getChildCount counts only rows on screen, so every expected row must
     * fit.
     */
    private static Activity history(Activity print, int rows) throws Exception {
        Activity history = AppDriver.fromDrawer(print, NavigationItemType.HISTORY);
        assertEquals(HistoryActivity.class, history.getClass());
        ListView list = history.findViewById(R.id.historyListView);
        AppDriver.waitFor("the history", () -> list.getChildCount() == rows);
        return history;
    }

    private static View row(ListView list, int position) {
        // ListView children are only the rows on screen, indexed from the first visible position:
        // for position 3 with first visible position 1, the child at index 2 is returned.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void expand(ListView list, int position) {
        // Tapping a row expands its card; the main looper then runs one second ahead, so delayed
        // expansion work finishes before the content view is checked.
        row(list, position).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(row(list, position).findViewById(R.id.historyItemContentView).isShown());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static UploadDetails submit(PrintRequest request) {
        // The callback runs on the main thread, and an AtomicReference carries its result to the
        // waiting test. onError turns a failed upload into an AssertionError, and onCancelled sets
        // nothing.
        AtomicReference<UploadDetails> result = new AtomicReference<>();
        PrintApiService.getInstance().submitPrintJobAsync(request, new ValueTask<UploadDetails>(ThreadDispatcher.ThreadMode.MAIN_THREAD) {
            @Override
            public void onSuccess(UploadDetails details) {
                result.set(details);
            }

            @Override
            public void onError(Exception error) {
                throw new AssertionError(error);
            }

            @Override
            public void onCancelled() {
            }
        });
        // Polls until onSuccess has stored the details.
        AppDriver.waitFor("the print job", () -> result.get() != null);
        return result.get();
    }
}
