package com.pelrinex.android.encoding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends IPP 1.1 requests (RFC 8010, RFC 8011) to a printer: each is POSTed over HTTP as
 * application/ipp to the printer's URI, and the answer is read back as an IppResponse.
 */
public class IppClient {

    public static final short PRINT_JOB = 0x0002;
    public static final short GET_PRINTER_ATTRIBUTES = 0x000B;

    private static final AtomicInteger nextRequestId = new AtomicInteger(1);

    private final URI uri;
    private final String user;

    public IppClient(URI uri, String user) {
        this.uri = uri;
        this.user = user;
    }

    public URI getUri() {
        return uri;
    }

    /**
     * Sends a Print-Job with the document's data after the attributes. The given table may add
     * groups of its own (job attributes, with their group tag), ordered from 100 up.
     */
    public IppResponse sendPrintJob(String jobName, IppBinaryPart document, EncodableTable attributes)
            throws IOException, EncodingException {
        EncodableTable table = operationAttributes(uri, user);
        table.put("job-name", TlvElement.string(5, TlvElement.NAME, "job-name", jobName));
        if (document.getName() != null) {
            table.put("document-name", TlvElement.string(6, TlvElement.NAME, "document-name", document.getName()));
        }
        if (document.getMimeType() != null) {
            table.put("document-format", TlvElement.string(7, TlvElement.MIME_MEDIA_TYPE, "document-format", document.getMimeType()));
        }
        if (attributes != null) {
            table.putAll(attributes);
        }
        Exchange exchange = post(uri.toURL(), encode(PRINT_JOB, table), document.getInputStream());
        if (exchange.httpStatus != HttpURLConnection.HTTP_OK) {
            throw new IOException("Printer answered HTTP " + exchange.httpStatus);
        }
        return IppResponse.decode(exchange.body);
    }

    /**
     * The operation attributes every request starts with (RFC 8011, 4.1.4): charset, natural
     * language, printer-uri and, when known, requesting-user-name. Orders 0 to 4.
     */
    public static EncodableTable operationAttributes(URI printer, String user) {
        EncodableTable table = new EncodableTable();
        table.put("operation-attributes-tag", new TlvElement(0, TlvElement.OPERATION_ATTRIBUTES_TAG));
        table.put("attributes-charset", TlvElement.string(1, TlvElement.CHARSET, "attributes-charset", "utf-8"));
        table.put("attributes-natural-language", TlvElement.string(2, TlvElement.NATURAL_LANGUAGE, "attributes-natural-language", "en"));
        table.put("printer-uri", TlvElement.string(3, TlvElement.URI, "printer-uri", printerUri(printer)));
        if (user != null && !user.isEmpty()) {
            table.put("requesting-user-name", TlvElement.string(4, TlvElement.NAME, "requesting-user-name", user));
        }
        return table;
    }

    /**
     * The printer's address as an ipp URI (RFC 3510): http://host:631/ipp/print gives
     * ipp://host:631/ipp/print.
     */
    static String printerUri(URI uri) {
        String scheme = "https".equalsIgnoreCase(uri.getScheme()) ? "ipps" : "ipp";
        return scheme + uri.toString().substring(uri.getScheme().length());
    }

    /**
     * Version 1.1, operation id, a new request id, then the attribute groups and end tag.
     */
    public static byte[] encode(short operationId, EncodableTable attributes) throws EncodingException {
        int requestId = nextRequestId.getAndIncrement();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        out.write(1);
        out.write(operationId >> 8);
        out.write(operationId);
        out.write(requestId >> 24);
        out.write(requestId >> 16);
        out.write(requestId >> 8);
        out.write(requestId);
        byte[] groups = attributes.toBytes();
        out.write(groups, 0, groups.length);
        return out.toByteArray();
    }

    /**
     * POSTs an IPP message, followed by the document data if there is any, and reads the answer.
     */
    public static Exchange post(URL url, byte[] message, InputStream document) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("Content-Type", "application/ipp");
            if (document == null) {
                connection.setFixedLengthStreamingMode(message.length);
            } else {
                connection.setChunkedStreamingMode(8192);
            }
            OutputStream out = connection.getOutputStream();
            try {
                out.write(message);
                if (document != null) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = document.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            } finally {
                if (document != null) {
                    document.close();
                }
            }
            // Closed only once the whole body is written: in chunked mode close() sends the last
            // chunk. On a failure the disconnect below drops the connection instead.
            out.close();

            Exchange exchange = new Exchange();
            exchange.httpStatus = connection.getResponseCode();
            InputStream in = exchange.httpStatus < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                in.close();
            }
            exchange.body = body.toByteArray();
            return exchange;
        } finally {
            connection.disconnect();
        }
    }

    /** An HTTP status and the body that came with it. */
    public static class Exchange {
        public int httpStatus;
        public byte[] body;
    }
}
