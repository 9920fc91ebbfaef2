/*
 * Gson-mapped holder for the integer list under the JSON key endpoint_ids, read back through its
 * single getter.
 */
package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EndpointIdList {
    @Expose
    @SerializedName(value = "endpoint_ids")
    private List<Integer> endpointIds;

    public List<Integer> getEndpointIds() {
        return endpointIds;
    }
}
