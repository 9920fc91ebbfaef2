/*
 * Write-only Gson model describing a chosen file by friendly name, size and type, serialized under
 * friendly_name, file_size and file_type; it is filled through setters and has no getters.
 */
package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FileDetails {
    @Expose
    @SerializedName(value = "friendly_name")
    private String friendlyName;

    @Expose
    @SerializedName(value = "file_size")
    private int fileSize;

    @Expose
    @SerializedName(value = "file_type")
    private String fileType;

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
}
