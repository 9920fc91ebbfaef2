package com.pelrinex.android.settings;

import com.pelrinex.android.encoding.EncodableTable;
import com.pelrinex.android.encoding.EncodingException;
import com.pelrinex.android.encoding.IppClient;
import com.pelrinex.android.encoding.IppResponse;
import com.pelrinex.android.encoding.IppStatusUtil;
import com.pelrinex.android.encoding.TlvElement;
import com.pelrinex.android.ipp.core.client.api.result.IppResult;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Vector;

/**
 * Asks a printer for its attributes with an IPP Get-Printer-Attributes request.
 */
public class DefaultSettings {

    /**
     * Each entry of the map is sent as a keyword operation attribute; a value holding several
     * words separated by spaces (e.g. requested-attributes) is sent as a 1setOf of those words.
     */
    public IppResult request(URL url, Map<String, String> attributes)
            throws IOException, EncodingException, URISyntaxException {
        EncodableTable table = IppClient.operationAttributes(url.toURI(), null);
        int order = 10;
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            Vector<TlvElement> values = new Vector<>();
            String name = entry.getKey();
            for (String word : entry.getValue().trim().split("\\s+")) {
                values.add(TlvElement.string(order, TlvElement.KEYWORD, name, word));
                name = "";
            }
            table.put(entry.getKey(), values);
            order++;
        }
        IppClient.Exchange exchange = IppClient.post(url, IppClient.encode(IppClient.GET_PRINTER_ATTRIBUTES, table), null);
        if (exchange.httpStatus != HttpURLConnection.HTTP_OK) {
            return new IppResult(exchange.httpStatus, "no IPP response", Collections.emptyList());
        }
        IppResponse response = IppResponse.decode(exchange.body);
        return new IppResult(exchange.httpStatus, IppStatusUtil.getStatusDescription(response.getStatusCode()),
                new ArrayList<>(response.getGroups()));
    }
}
