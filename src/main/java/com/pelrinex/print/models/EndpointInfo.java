/*
 * Read-only endpoint data that Gson fills from endpoint_id and display_name. An absent endpoint_id
 * leaves the id at 0.
 */
package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Model provides basic endpoint info
 */
public class EndpointInfo {

    @Expose
    @SerializedName("endpoint_id")
    private int endpointId;

    @Expose
    @SerializedName("display_name")
    private String displayName;

    public String getDisplayName() {
        return this.displayName;
    }

    public int getEndpointId() {
        return this.endpointId;
    }
}
