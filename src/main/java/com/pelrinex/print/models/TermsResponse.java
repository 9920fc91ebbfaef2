/*
 * Holds the terms of service text read from terms_of_service; it stays null if that key is
 * missing.
 */
package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TermsResponse {

    @Expose
    @SerializedName("terms_of_service")
    private String termsOfService;

    public void setTermsOfService(String termsOfService) {
        this.termsOfService = termsOfService;
    }

    public String getTermsOfService() {
        return termsOfService;
    }
}
