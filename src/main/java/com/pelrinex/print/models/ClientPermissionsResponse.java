package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * ClientPermissionResponse represents a deserialized api
 * response regarding client permissions
 */
public class ClientPermissionsResponse {

    @Expose
    @SerializedName("permissions")
    private ClientPermissions permissions;

    /**
     * Null when the response lacks "permissions".
     */
    public ClientPermissions getPermissions() {
         return this.permissions;
    }
}
