/*
 * Request body pairing an endpoint code with a printer id, serialized under uq_endpoint_code and
 * printer_id. Both are set once by the constructor and cannot change.
 */
package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PrinterLinkRequest {

    @Expose
    @SerializedName("uq_endpoint_code")
    private String uqEndpointCode;
    @Expose
    @SerializedName("printer_id")
    private int printerId;

    public PrinterLinkRequest(String endpointCode, int printerId) {
        this.uqEndpointCode = endpointCode;
        this.printerId = printerId;
    }
}
