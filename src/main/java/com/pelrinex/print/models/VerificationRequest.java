/*
 * Request body pairing an endpoint code with a verification code, serialized under
 * uq_endpoint_code and verification_code. Both come only from the constructor and have no getters.
 */
package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VerificationRequest {

    @Expose
    @SerializedName("uq_endpoint_code")
    private String uqEndpointCode;
    @Expose
    @SerializedName("verification_code")
    private String verificationCode;

    public VerificationRequest(String endpointCode, String verificationCode) {
        this.uqEndpointCode = endpointCode;
        this.verificationCode = verificationCode;
    }
}
