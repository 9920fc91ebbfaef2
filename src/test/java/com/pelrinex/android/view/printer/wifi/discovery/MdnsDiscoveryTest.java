/*
 * Tests mDNS discovery end to end against a local IPP printer stub. System properties point
 * discovery at loopback and the stub's mDNS port, and the discovery callback stores each services
 * map it gets in a field. The test waits for that map to fill and checks the entry's address, port
 * and TXT "rp" attribute. It then stops the stub and waits for the map to empty. waitFor polls the
 * condition and advances Robolectric's main looper, so callbacks posted there get to run.
 */
package com.pelrinex.android.view.printer.wifi.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import com.pelrinex.stubs.printer.IppPrinterStub;
import java.io.File;
import java.time.Duration;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MdnsDiscoveryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Last map passed to the callback; it stays null until the first call, so the first wait
     * checks for null before emptiness.
     */
    private Map<String, MdnsServices.ServiceEntry> latest;

    @Test
    public void findsThePrinterAndDropsItWhenItStopsAnswering() throws Exception {
        IppPrinterStub printer = new IppPrinterStub("Office Printer", 0, 0, folder.newFolder());
        printer.start();
        // Set before discovery is built and started, and cleared in the finally block so later
        // tests don't inherit them.
        System.setProperty(MdnsDiscovery.ADDRESS_PROPERTY, "127.0.0.1");
        System.setProperty(MdnsDiscovery.PORT_PROPERTY, String.valueOf(printer.getMdnsPort()));
        MdnsDiscovery discovery = new MdnsDiscovery(RuntimeEnvironment.getApplication(), "_ipp._tcp",
                services -> latest = services, 500);
        try {
            discovery.start();
            waitFor(() -> latest != null && !latest.isEmpty());

            // Entries are keyed by instance name, then service type, then ".local".
            MdnsServices.ServiceEntry entry = latest.get("Office Printer._ipp._tcp.local");
            assertEquals("127.0.0.1", entry.ipRecord.address);
            assertEquals(printer.getIppPort(), entry.srvRecord.port);
            assertEquals("ipp/print", entry.txtRecord.attributes.get("rp"));

            printer.stop();
            waitFor(() -> latest.isEmpty());
        } finally {
            discovery.stop();
            // Stopping again here also covers a failure before the stub was stopped in the try
            // block.
            printer.stop();
            System.clearProperty(MdnsDiscovery.ADDRESS_PROPERTY);
            System.clearProperty(MdnsDiscovery.PORT_PROPERTY);
        }
    }

    private void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Gives up after 8 s of wall time; each pass sleeps 100 ms of real time, then runs 200 ms
        // of the main looper's queued work.
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // Checked once more after the loop so a timeout fails here and doesn't return quietly.
        assertTrue(condition.getAsBoolean());
    }
}
