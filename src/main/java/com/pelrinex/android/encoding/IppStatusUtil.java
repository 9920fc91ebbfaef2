/*
 * Turns a 16-bit IPP status code into its text name, looking it up first in a fixed table of the
 * successful, client-error and server-error codes. A code missing from the table is labelled with
 * its class and its hex value, and a code outside the three class ranges is labelled unknown.
 */
package com.pelrinex.android.encoding;

import java.util.HashMap;
import java.util.Map;

/**
 * Names of the IPP status codes (RFC 8011, 13.1).
 */
public class IppStatusUtil {

    /**
     * The keys are unsigned codes, which is why getStatusDescription masks the signed short before
     * the lookup.
     */
    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        NAMES.put(0x0000, "successful-ok");
        NAMES.put(0x0001, "successful-ok-ignored-or-substituted-attributes");
        NAMES.put(0x0002, "successful-ok-conflicting-attributes");
        NAMES.put(0x0400, "client-error-bad-request");
        NAMES.put(0x0401, "client-error-forbidden");
        NAMES.put(0x0402, "client-error-not-authenticated");
        NAMES.put(0x0403, "client-error-not-authorized");
        NAMES.put(0x0404, "client-error-not-possible");
        NAMES.put(0x0405, "client-error-timeout");
        NAMES.put(0x0406, "client-error-not-found");
        NAMES.put(0x0407, "client-error-gone");
        NAMES.put(0x0408, "client-error-request-entity-too-large");
        NAMES.put(0x0409, "client-error-request-value-too-long");
        NAMES.put(0x040A, "client-error-document-format-not-supported");
        NAMES.put(0x040B, "client-error-attributes-or-values-not-supported");
        NAMES.put(0x040C, "client-error-uri-scheme-not-supported");
        NAMES.put(0x040D, "client-error-charset-not-supported");
        NAMES.put(0x040E, "client-error-conflicting-attributes");
        NAMES.put(0x040F, "client-error-compression-not-supported");
        NAMES.put(0x0410, "client-error-compression-error");
        NAMES.put(0x0411, "client-error-document-format-error");
        NAMES.put(0x0412, "client-error-document-access-error");
        NAMES.put(0x0500, "server-error-internal-error");
        NAMES.put(0x0501, "server-error-operation-not-supported");
        NAMES.put(0x0502, "server-error-service-unavailable");
        NAMES.put(0x0503, "server-error-version-not-supported");
        NAMES.put(0x0504, "server-error-device-error");
        NAMES.put(0x0505, "server-error-temporary-error");
        NAMES.put(0x0506, "server-error-not-accepting-jobs");
        NAMES.put(0x0507, "server-error-busy");
        NAMES.put(0x0508, "server-error-job-canceled");
        NAMES.put(0x0509, "server-error-multiple-document-jobs-not-supported");
    }

    public static String getStatusDescription(short statusCode) {
        // Without the mask, a code such as 0x8000 would read as -32768 and fall into the
        // successful branch; with it the code is 32768 and gives "unknown status 0x8000".
        int code = statusCode & 0xFFFF;
        String name = NAMES.get(code);
        if (name != null) {
            return name;
        }
        // Unlisted codes are named by their class (0x0000-0x00FF successful, 0x0400-0x04FF
        // client error, 0x0500-0x05FF server error).
        String hex = String.format("0x%04X", code);
        // Example: 0x0003 is not in the table, so it gives "successful-ok (0x0003)". Codes from
        // 0x0100 to 0x03FF match none of the ranges and give "unknown status".
        if (code < 0x0100) {
            return "successful-ok (" + hex + ")";
        } else if (code >= 0x0400 && code < 0x0500) {
            return "client-error (" + hex + ")";
        } else if (code >= 0x0500 && code < 0x0600) {
            return "server-error (" + hex + ")";
        }
        // Everything from 0x0600 up, for example 0x0600, also ends here.
        return "unknown status " + hex;
    }
}
