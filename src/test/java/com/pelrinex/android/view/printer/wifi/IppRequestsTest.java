/*
 * Checks the IPP rules the Wi-Fi path rests on. One test makes a real getPrinterAttributes call to
 * a local IppPrinterStub and waits for the async answer on a CompletableFuture. The other feeds
 * IppRequests.isSuccess hand-built minimal responses around the edges of the success range.
 */
package com.pelrinex.android.view.printer.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelrinex.android.encoding.IppResponse;
import com.pelrinex.print.task.ValueTask;
import com.pelrinex.stubs.printer.IppPrinterStub;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The IPP rules the Wi-Fi print path rests on: the formats a printer takes, and what counts as success. */
@RunWith(RobolectricTestRunner.class)
public class IppRequestsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void acceptedFormatsAreThoseThePrinterAnnounces() throws Exception {
        IppPrinterStub printer = new IppPrinterStub("Office Printer", 631, 0, folder.newFolder());
        printer.start();
        CompletableFuture<String[]> formats = new CompletableFuture<>();
        try {
            // The callback completes the future on success or failure, and the test blocks on it
            // for at most 10 seconds.
            new IppRequests().getPrinterAttributes("127.0.0.1", IppPrinterStub.RESOURCE_PATH, new ValueTask<String[]>() {
                @Override
                public void onSuccess(String[] result) {
                    formats.complete(result);
                }

                @Override
                public void onError(Exception e) {
                    formats.completeExceptionally(e);
                }

                // A cancel leaves the future incomplete, so the wait would end in a timeout.
                @Override
                public void onCancelled() {
                }
            });
            // assertArrayEquals also checks the order the formats were announced in.
            assertArrayEquals(new String[]{"application/pdf", "image/jpeg", "image/png", "text/plain", "application/octet-stream"},
                    formats.get(10, TimeUnit.SECONDS));
        } finally {
            // The printer is stopped even when the wait fails, so its port is freed for later
            // tests.
            printer.stop();
        }
    }

    @Test
    public void successIsTheIppSuccessRangeWarningsIncluded() throws Exception {
        // 0x0000 through 0x03FF all count as success, and 0x0400 and above do not. A null response
        // also fails.
        assertTrue(IppRequests.isSuccess(status(0x0000)));
        assertTrue(IppRequests.isSuccess(status(0x0001)));
        assertTrue(IppRequests.isSuccess(status(0x03FF)));
        assertFalse(IppRequests.isSuccess(status(0x0400)));
        assertFalse(IppRequests.isSuccess(status(0x0506)));
        assertFalse(IppRequests.isSuccess(status(0x8001)));
        assertFalse(IppRequests.isSuccess(null));
    }

    /** A bare IPP/1.1 answer with the given status and the end tag. */
    private static IppResponse status(int code) throws Exception {
        // In the IPP layout the status sits in bytes 2 and 3, big-endian. For 0x0506, code >> 8
        // gives 0x05 and (byte) code gives 0x06.
        return IppResponse.decode(new byte[]{1, 1, (byte) (code >> 8), (byte) code, 0, 0, 0, 1, 0x03});
    }
}
