/*
 * Runs IppPrinterStub on a fresh temporary spool folder before each test and stops it afterwards.
 * printerUri addresses the stub on the local host at the port it reports. The tests send print
 * jobs through IppClient and check the IPP status and what landed in the spool. They also ask for
 * printer attributes through DefaultSettings, compare the encoded bytes of an EncodableTable
 * against a fixed array, and decode a fixed response array.
 */
package com.pelrinex.android.encoding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrinex.android.ipp.core.client.api.result.IppResult;
import com.pelrinex.android.settings.DefaultSettings;
import com.pelrinex.android.xml.tree.Element;
import com.pelrinex.android.xml.tree.Group;
import com.pelrinex.stubs.printer.IppPrinterStub;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IppClientTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private IppPrinterStub printer;
    private File spool;

    @Before
    public void startPrinter() throws Exception {
        spool = folder.newFolder("spool");
        printer = new IppPrinterStub("Office Printer", 0, 0, spool);
        printer.start();
    }

    @After
    public void stopPrinter() {
        printer.stop();
    }

    private URI printerUri() {
        // The port is read back from the stub after start instead of being fixed in the test.
        return URI.create("http://127.0.0.1:" + printer.getIppPort() + "/ipp/print");
    }

    @Test
    public void printJobDeliversTheWholeDocument() throws Exception {
        byte[] document = new byte[300_000];
        // A seeded Random produces the same 300,000 bytes on every run, so a failure can be
        // repeated.
        new Random(7).nextBytes(document);

        IppResponse response = new IppClient(printerUri(), "ann@example.com").sendPrintJob("report.pdf",
                new IppBinaryPart("report.pdf", "application/pdf", new ByteArrayInputStream(document)), new EncodableTable());

        // 0x0000 is the IPP status successful-ok.
        assertEquals(0x0000, response.getStatusCode());
        File[] received = spool.listFiles();
        assertEquals(1, received.length);
        // Exactly one spooled file must match the sent bytes in full, so any truncation or
        // reordering during the upload fails the test.
        assertArrayEquals(document, Files.readAllBytes(received[0].toPath()));
    }

    @Test
    public void unsupportedFormatComesBackAsClientError() throws Exception {
        IppResponse response = new IppClient(printerUri(), null).sendPrintJob("a.bin",
                new IppBinaryPart("a.bin", "application/x-unknown", new ByteArrayInputStream(new byte[]{1, 2})), new EncodableTable());

        // 0x040A is checked both as a number and through IppStatusUtil's description, which ties
        // the two together.
        assertEquals(0x040A, response.getStatusCode());
        assertEquals("client-error-document-format-not-supported", IppStatusUtil.getStatusDescription(response.getStatusCode()));
        // A refused job leaves the spool folder empty.
        assertEquals(0, spool.listFiles().length);
    }

    @Test
    public void getPrinterAttributesAnswersWhatWasAsked() throws Exception {
        // Both attribute names go in one space-separated value of requested-attributes.
        IppResult result = new DefaultSettings().request(new URL(printerUri().toString()),
                Collections.singletonMap("requested-attributes", "document-format-supported sides-supported"));

        assertEquals(200, result.getHttpStatus());
        assertEquals("successful-ok", result.getIppStatus());
        // The printer attributes are expected as the second group.
        Group printerGroup = result.getGroups().get(1);
        assertEquals("printer-attributes-tag", printerGroup.getName());
        List<String> names = new ArrayList<>();
        for (Element element : printerGroup.getElements()) {
            names.add(element.getName());
        }
        // Only the requested names come back, in the order they were asked for.
        assertEquals(List.of("document-format-supported", "sides-supported"), names);
        assertEquals("application/pdf", printerGroup.getElements().get(0).getAttributes().get(0).getValue());
        // sides-supported carries three values.
        assertEquals(3, printerGroup.getElements().get(1).getAttributes().size());
    }

    @Test
    public void tableIsWrittenInOrderWithSetMembersUnnamedAndEndTag() throws Exception {
        EncodableTable table = new EncodableTable();
        Vector<TlvElement> set = new Vector<>();
        set.add(TlvElement.string(2, TlvElement.KEYWORD, "sides", "a"));
        set.add(TlvElement.string(2, TlvElement.KEYWORD, "sides", "b"));
        table.put("n", TlvElement.integer(3, TlvElement.INTEGER, "n", 5));
        table.put("sides", set);
        table.put("group", new TlvElement(1, TlvElement.JOB_ATTRIBUTES_TAG));

        // the second member of a set is written with an empty name (RFC 8010, 3.1.5)
        byte[] expected = {
                0x02,
                0x44, 0, 5, 's', 'i', 'd', 'e', 's', 0, 1, 'a',
                0x44, 0, 5, 's', 'i', 'd', 'e', 's', 0, 1, 'b',
                0x21, 0, 1, 'n', 0, 4, 0, 0, 0, 5,
                0x03};
        // The whole byte array is compared, so any change in entry order, tags or name handling
        // fails the test.
        assertArrayEquals(expected, table.toBytes());
    }

    @Test
    public void responseDecodesErrorStatusAndGroups() throws Exception {
        byte[] message = {
                1, 1, (byte) 0x80, 0x01, 0, 0, 0, 42,
                0x01,
                0x47, 0, 18, 'a', 't', 't', 'r', 'i', 'b', 'u', 't', 'e', 's', '-', 'c', 'h', 'a', 'r', 's', 'e', 't', 0, 5, 'u', 't', 'f', '-', '8',
                0x04,
                0x23, 0, 1, 'o', 0, 4, 0, 0, 0, 3,
                0x23, 0, 0, 0, 4, 0, 0, 0, 4,
                0x22, 0, 1, 'c', 0, 1, 1,
                0x03};

        // Decoding a fixed array keeps this test independent of the stub printer.
        IppResponse response = IppResponse.decode(message);

        assertEquals(42, response.getRequestId());
        assertEquals((short) 0x8001, response.getStatusCode());
        // A status code with no known name is described with text starting "unknown".
        assertTrue(IppStatusUtil.getStatusDescription(response.getStatusCode()).startsWith("unknown"));
        assertEquals("operation-attributes-tag", response.getGroups().get(0).getName());
        Group printer = response.getGroups().get(1);
        assertEquals("printer-attributes-tag", printer.getName());
        assertEquals(2, printer.getElements().size());
        // The first printer element holds more than one value; its second value must read "4" with
        // syntax enum.
        assertEquals("4", printer.getElements().get(0).getAttributes().get(1).getValue());
        assertEquals("enum", printer.getElements().get(0).getAttributes().get(1).getSyntax());
        assertEquals("true", printer.getElements().get(1).getAttributes().get(0).getValue());
    }
}
