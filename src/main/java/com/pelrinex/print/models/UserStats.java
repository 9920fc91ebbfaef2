/*
 * Keeps a user's print counts as a Realm object: job and page counts, each split into mono and
 * color, read by Gson from the matching snake_case JSON keys. The four-argument constructor lets
 * code build the counts without JSON, and the empty constructor leaves all four at 0.
 */
package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class UserStats extends RealmObject {

    @Expose
    @SerializedName("mono_print_job_count")
    private int monoPrintJobCount;
    @Expose
    @SerializedName("mono_print_page_count")
    private int monoPrintPageCount;
    @Expose
    @SerializedName("color_print_job_count")
    private int colorPrintJobCount;
    @Expose
    @SerializedName("color_print_page_count")
    private int colorPrintPageCount;

    public UserStats() {
    }

    /**
     * Arguments come color first and then mono, while the fields and JSON keys put mono first. All
     * four are ints, so a swapped call still compiles.
     */
    public UserStats(int colorPrintJobCount, int colorPrintPageCount, int monoPrintJobCount, int monoPrintPageCount) {
        this.colorPrintJobCount = colorPrintJobCount;
        this.colorPrintPageCount = colorPrintPageCount;
        this.monoPrintJobCount = monoPrintJobCount;
        this.monoPrintPageCount = monoPrintPageCount;
    }

    public int getColorPrintJobCount() {
        return colorPrintJobCount;
    }

    public void setColorPrintJobCount(int colorPrintJobCount) {
        this.colorPrintJobCount = colorPrintJobCount;
    }

    public int getColorPrintPageCount() {
        return colorPrintPageCount;
    }

    public void setColorPrintPageCount(int colorPrintPageCount) {
        this.colorPrintPageCount = colorPrintPageCount;
    }

    public int getMonoPrintJobCount() {
        return monoPrintJobCount;
    }

    public void setMonoPrintJobCount(int monoPrintJobCount) {
        this.monoPrintJobCount = monoPrintJobCount;
    }

    public int getMonoPrintPageCount() {
        return monoPrintPageCount;
    }

    public void setMonoPrintPageCount(int monoPrintPageCount) {
        this.monoPrintPageCount = monoPrintPageCount;
    }
}
