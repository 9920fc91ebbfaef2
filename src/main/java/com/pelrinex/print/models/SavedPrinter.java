/*
 * Holds a saved printer as read from the api: a flag under favorite and nested objects under the
 * capitalized keys Settings and Capabilities. Getters return the stored objects themselves, so
 * edits to the returned settings or capabilities change this printer.
 */
package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A SavedPrinter stores information received from the api about a saved printer:
 * its favorite flag, settings and capabilities
 */
public class SavedPrinter implements Serializable {
    /**
     * Defaults to false when the JSON lacks a favorite key.
     */
    @Expose
    @SerializedName("favorite")
    private boolean favorite;

    @Expose
    @SerializedName("Settings")
    private PrintOptions settings;

    @Expose
    @SerializedName("Capabilities")
    private PrinterCapabilities capabilities;


    public PrinterCapabilities getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(PrinterCapabilities capabilities) {
        this.capabilities = capabilities;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public PrintOptions getSettings() {
        return settings;
    }

    public void setSettings(PrintOptions settings) {
        this.settings = settings;
    }
}
