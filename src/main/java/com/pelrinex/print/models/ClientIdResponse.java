package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * ClientIdResponse exposes the client id received from the api
 */
public class ClientIdResponse {

    @Expose
    @SerializedName("client_id")
    private int clientId;

    /**
     * 0 when "client_id" is absent.
     */
    public int getClientId() {
        return clientId;
    }
}
