package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * IdentityConfig exposes the identity config retrieved from the api:
 * its settings, identity provider and Azure authority
 */
public class IdentityConfig {

    /**
     * The key "Settings" is capitalized, unlike the other keys. Any missing key leaves its field
     * null.
     */
    @Expose
    @SerializedName("Settings")
    private IdentitySettings settings;

    @Expose
    @SerializedName("identity_provider")
    private String identityProvider;

    @Expose
    @SerializedName("azure_authority")
    private String azureAuthority;

    public IdentitySettings getSettings() {
            return settings;
        }

    public String getIdentityProvider() {
            return identityProvider;
        }

    public String getAzureAuthority() {
        return azureAuthority;
    }
}
