/*
 * Holds what a printer supports, as read by Gson from JSON. Color, duplex, orientation and pages
 * per sheet come as arrays of int codes, the cover page as a flag, and page size, input bin, page
 * order, collation and resolution as string-to-string maps. Only color, duplex, orientation and
 * the cover page flag have setters, so the other fields change only through deserialization.
 */
package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class PrinterCapabilities {
    @Expose
    @SerializedName("color")
    private int[] colorModes;

    @Expose
    @SerializedName("duplexing")
    private int[] duplexModes;

    @Expose
    @SerializedName("orientation")
    private int[] orientations;

    @Expose
    @SerializedName("coverpage_available")
    private boolean coverpageAvailable;

    @Expose
    @SerializedName("pages_per_sheet")
    private int[] pagesPerSheet;

    /**
     * Keys and values are both kept as strings, exactly as they appear in the JSON object; a
     * missing key leaves the field null.
     */
    @Expose
    @SerializedName("page_size_values")
    private Map<String, String> pageSizeValues;

    @Expose
    @SerializedName("input_bin_values")
    private Map<String, String> inputBinValues;

    @Expose
    @SerializedName("page_order_values")
    private Map<String, String> pageOrderValues;

    @Expose
    @SerializedName("collation_values")
    private Map<String, String> collationValues;

    @Expose
    @SerializedName("page_resolution_values")
    private Map<String, String> pageResolutionValues;


    /**
     * Setters store the caller's array itself, and getters hand back the stored array or map.
     * Changes made through either reference therefore show up here.
     */
    public void setOrientations(int[] modes) {
        orientations = modes;
    }

    public void setDuplexModes(int[] modes) {
        this.duplexModes = modes;
    }

    public void setColorModes(int[] modes) {
        this.colorModes = modes;
    }

    public int[] getOrientations() {
        return orientations;
    }

    public int[] getDuplexModes() {
        return duplexModes;
    }

    public int[] getColorModes() {
        return colorModes;
    }

    public boolean isCoverpageAvailable() {
        return coverpageAvailable;
    }

    public void setCoverpageAvailable(boolean coverpageAvailable) {
        this.coverpageAvailable = coverpageAvailable;
    }

    public int[] getPagesPerSheet() {
        return pagesPerSheet;
    }

    public Map<String, String> getPageSizeValues() {
        return pageSizeValues;
    }

    public Map<String, String> getInputBinValues() {
        return inputBinValues;
    }

    public Map<String, String> getPageOrderValues() {
        return pageOrderValues;
    }

    public Map<String, String> getCollationValues() {
        return collationValues;
    }

    public Map<String, String> getPageResolutionValues() {
        return pageResolutionValues;
    }
}
