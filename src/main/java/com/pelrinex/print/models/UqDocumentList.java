package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * UqDocumentList is an api response container for a list
 * of UqDocuments received from the api
 */
public class UqDocumentList {
    @Expose
    @SerializedName("Documents")
    private List<UqDocument> documents;

    /**
     * Null when "Documents" is absent. The list is returned directly, not copied.
     */
    public List<UqDocument> getDocuments() {
        return documents;
    }
}
