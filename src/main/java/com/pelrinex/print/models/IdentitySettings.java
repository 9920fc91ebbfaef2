/*
 * Carries client settings that Gson reads from the api's JSON, one field for each key named in
 * @SerializedName, exposed through read-only getters. @Expose has an effect only when the Gson
 * instance excludes unannotated fields.
 */
package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The client settings inside an IdentityConfig, as received from the api. Missing booleans stay
 * false and a missing trace level stays 0.
 */
public class IdentitySettings {

    @Expose
    @SerializedName("base_url")
    private String baseUrl;

    @Expose
    @SerializedName("upload_host_trusted")
    private boolean uploadHostTrusted;

    @Expose
    @SerializedName("partner_endpoint_warning")
    private String partnerEndpointWarning;

    @Expose
    @SerializedName("cloud_rendering_enabled")
    private boolean cloudRenderingEnabled;

    @Expose
    @SerializedName("user_can_force_cloud_rendering")
    private boolean userCanForceCloudRendering;

    /**
     * Left at 0 when absent; whatever value Gson reads is returned unchanged, with no range check
     * here.
     */
    @Expose
    @SerializedName("trace_level")
    private int traceLevel;

    @Expose
    @SerializedName("inactive_printers_visible")
    private boolean inactivePrintersVisible;

    @Expose
    @SerializedName("print_preview_visible")
    private boolean printPreviewVisible;

    @Expose
    @SerializedName("zephyr_visible")
    private boolean zephyrVisible;

    @Expose
    @SerializedName("force_good_noc")
    private boolean forceGoodNoc;

    /**
     * Null when the key is absent, unlike the boolean and int fields, which fall back to their
     * defaults.
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    public boolean isUploadHostTrusted() {
        return uploadHostTrusted;
    }

    /**
     * Like baseUrl, null when the key is absent or set to JSON null.
     */
    public String getPartnerEndpointWarning() {
        return partnerEndpointWarning;
    }

    public boolean isCloudRenderingEnabled() {
        return cloudRenderingEnabled;
    }

    /**
     * Reports the user_can_force_cloud_rendering key; the getter name leaves out the word user.
     */
    public boolean canForceCloudRendering() {
        return userCanForceCloudRendering;
    }

    public int getTraceLevel() {
        return traceLevel;
    }

    public boolean isInactivePrintersVisible() {
        return inactivePrintersVisible;
    }

    public boolean isPrintPreviewVisible() {
        return printPreviewVisible;
    }

    public boolean isZephyrVisible() {
        return zephyrVisible;
    }

    public boolean isForceGoodNoc() {
        return forceGoodNoc;
    }
}
