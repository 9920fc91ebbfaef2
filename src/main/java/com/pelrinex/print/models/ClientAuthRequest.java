/*
 * Holds the client key, authorization code, client id and identity provider of an authentication
 * body, each written to JSON under its @SerializedName key. Callers fill it through setters, since
 * it has only a no-argument constructor and no getters.
 */
package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ClientAuthRequest {
    @Expose
    @SerializedName("client_key")
    private String clientKey;

    @Expose
    @SerializedName("authorization_code")
    private String authorizationCode;

    /**
     * Being a primitive int, client_id stays 0 when setClientId is never called.
     */
    @Expose
    @SerializedName("client_id")
    private int clientId;

    @Expose
    @SerializedName("identity_provider")
    private String identityProvider;

    public ClientAuthRequest() {
    }

    public void setClientKey(String clientKey) {
        this.clientKey = clientKey;
    }

    public void setIdentityProvider(String identityProvider) {
        this.identityProvider = identityProvider;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }
}
