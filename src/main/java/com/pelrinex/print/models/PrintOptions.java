/*
 * Holds every option for one print job as a Realm object that Gson maps from JSON keys and that
 * also implements Serializable. The options cover color, orientation, duplexing, copies, cover
 * page, watermark, page range, page size, pages per sheet, input bin, page order, collation and
 * resolution. Most options are int codes. The private constructor turns the enum-typed values of a
 * PrintOptionsArgs into those codes; it copies twelve of the seventeen fields and leaves the rest
 * at zero. Getters and setters forward to the realmGet$ and realmSet$ accessors without
 * validation, and those accessors are the only code that touches the fields, so a subclass that
 * overrides them takes over storage.
 */
package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.com_pelrinex_print_models_PrintOptionsRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.io.Serializable;

/**
 * {@link PrintOptions} POJO to represent all the print options for a particular print job
 */
public class PrintOptions extends RealmObject implements com_pelrinex_print_models_PrintOptionsRealmProxyInterface,
        Serializable {
    /**
     * Because the class is Serializable and declares no serialVersionUID, Java computes one from
     * the class shape, so adding or removing a field changes it.
     */
    @Expose
    @SerializedName("autorotate")
    private boolean autoRotate;

    /**
     * Collation, input bin, page order, page resolution and pages per sheet have no counterpart in
     * PrintOptionsArgs, so they keep their int default of 0 unless a setter or Gson fills them.
     */
    @Expose
    @SerializedName("collation")
    private int collation;

    /**
     * When built from args, color, orientation and duplexing hold the int returned by getValue()
     * of ColorMode, Orientation and Sides; setColor and the other setters accept any int, with no
     * check that it matches an enum value.
     */
    @Expose
    @SerializedName("color")
    private int color;
    @Expose
    @SerializedName("convert_to_multipage")
    private boolean convertToMultipage;


    @Expose
    @SerializedName("coversheet_id")
    private int coverSheetId;

    @Expose
    @SerializedName("duplexing")
    private int duplexing;

    @Expose
    @SerializedName("include_coverpage")
    private boolean includeCoverpage;

    @Expose
    @SerializedName("include_watermark")
    private boolean includeWatermark;

    @Expose
    @SerializedName("input_bin")
    private int inputBin;

    /**
     * numberOfCopies is copied as given; nothing here rejects 0 or a negative count.
     */
    @Expose
    @SerializedName("number_of_copies")
    private int numberOfCopies;

    @Expose
    @SerializedName("orientation")
    private int orientation;

    @Expose
    @SerializedName("page_order")
    private int pageOrder;

    /**
     * pageRange is the only text option; it is stored as given, null included, and nothing here
     * parses or checks its format.
     */
    @Expose
    @SerializedName("page_range")
    private String pageRange;

    @Expose
    @SerializedName("page_resolution")
    private int pageResolution;

    @Expose
    @SerializedName("page_size")
    private int pageSize;

    @Expose
    @SerializedName("pages_per_sheet")
    private int pagesPerSheet;

    @Expose
    @SerializedName("watermark_id")
    private int watermarkId;

    /**
     * Realm model classes need a public no-argument constructor; this one leaves every option at
     * its Java default: false for flags, 0 for ints and null for pageRange.
     */
    public PrintOptions() {
        if( this instanceof RealmObjectProxy ) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Builds the options from args in one step. The three enum fields are converted through
     * getValue(), so args.color, args.orientation and args.duplexing must be non-null or a
     * NullPointerException is thrown; the remaining nine values are copied directly.
     */
    private PrintOptions(PrintOptionsArgs args) {
        // Each value goes through its realmSet$ accessor rather than the field, the same path the
        // public setters take.
        realmSet$color( args.color.getValue() );
        realmSet$orientation( args.orientation.getValue() );
        realmSet$duplexing( args.duplexing.getValue() );
        realmSet$numberOfCopies( args.numberOfCopies );
        realmSet$includeCoverpage( args.includeCoverpage );
        realmSet$coverSheetId( args.coverSheetId );
        realmSet$includeWatermark( args.includeWatermark );
        realmSet$watermarkId( args.watermarkId );
        realmSet$autoRotate( args.autoRotate );
        realmSet$pageRange( args.pageRange );
        // For example, args with pageRange "1-3" and numberOfCopies 2 yield getPageRange() of
        // "1-3" and getNumberOfCopies() of 2, while getPagesPerSheet() is still 0.
        realmSet$convertToMultipage( args.convertToMultipage );
        realmSet$pageSize( args.pageSize );
    }

    public int getColor() {
        return realmGet$color();
    }

    public void setColor(int color) {
        realmSet$color( color );
    }

    public int getOrientation() {
        return realmGet$orientation();
    }

    public void setOrientation(int orientation) {
        realmSet$orientation( orientation );
    }

    public int getDuplexing() {
        return realmGet$duplexing();
    }

    public void setDuplexing(int duplexing) {
        realmSet$duplexing( duplexing );
    }

    public int getNumberOfCopies() {
        return realmGet$numberOfCopies();
    }

    public void setNumberOfCopies(int numberOfCopies) {
        realmSet$numberOfCopies( numberOfCopies );
    }

    public boolean isIncludeCoverpage() {
        return realmGet$includeCoverpage();
    }

    public void setIncludeCoverpage(boolean includeCoverpage) {
        realmSet$includeCoverpage( includeCoverpage );
    }

    public int getCoverSheetId() {
        return realmGet$coverSheetId();
    }

    public void setCoverSheetId(int coverSheetId) {
        realmSet$coverSheetId( coverSheetId );
    }

    public boolean isIncludeWatermark() {
        return realmGet$includeWatermark();
    }

    public void setIncludeWatermark(boolean includeWatermark) {
        realmSet$includeWatermark( includeWatermark );
    }

    public int getWatermarkId() {
        return realmGet$watermarkId();
    }

    public void setWatermarkId(int watermarkId) {
        realmSet$watermarkId( watermarkId );
    }

    public boolean isAutoRotate() {
        return realmGet$autoRotate();
    }

    public void setAutoRotate(boolean autoRotate) {
        realmSet$autoRotate( autoRotate );
    }

    public String getPageRange() {
        return realmGet$pageRange();
    }

    public void setPageRange(String pageRange) {
        realmSet$pageRange( pageRange );
    }

    public boolean isConvertToMultipage() {
        return realmGet$convertToMultipage();
    }

    public void setConvertToMultipage(boolean convertToMultipage) {
        realmSet$convertToMultipage( convertToMultipage );
    }

    public int getPageSize() {
        return realmGet$pageSize();
    }

    public void setPageSize(int pageSize) {
        realmSet$pageSize( pageSize );
    }

    public int getPagesPerSheet() {
        return realmGet$pagesPerSheet();
    }

    public void setPagesPerSheet(int pagesPerSheet) {
        realmSet$pagesPerSheet( pagesPerSheet );
    }

    public int getInputBin() {
        return realmGet$inputBin();
    }

    public void setInputBin(int inputBin) {
        realmSet$inputBin( inputBin );
    }

    public int getPageOrder() {
        return realmGet$pageOrder();
    }

    public void setPageOrder(int pageOrder) {
        realmSet$pageOrder( pageOrder );
    }

    public int getCollation() {
        return realmGet$collation();
    }

    public void setCollation(int collation) {
        realmSet$collation( collation );
    }

    public int getPageResolution() {
        return realmGet$pageResolution();
    }

    public void setPageResolution(int pageResolution) {
        realmSet$pageResolution( pageResolution );
    }

    /**
     * The realmGet$ and realmSet$ pairs below implement the generated proxy interface; in this
     * class each one is a direct field read or write.
     */
    @Override
    public boolean realmGet$autoRotate() {
        return autoRotate;
    }

    @Override
    public int realmGet$collation() {
        return collation;
    }

    @Override
    public int realmGet$color() {
        return color;
    }

    @Override
    public boolean realmGet$convertToMultipage() {
        return convertToMultipage;
    }

    @Override
    public int realmGet$coverSheetId() {
        return coverSheetId;
    }

    @Override
    public int realmGet$duplexing() {
        return duplexing;
    }

    @Override
    public boolean realmGet$includeCoverpage() {
        return includeCoverpage;
    }

    @Override
    public boolean realmGet$includeWatermark() {
        return includeWatermark;
    }

    @Override
    public int realmGet$inputBin() {
        return inputBin;
    }

    @Override
    public int realmGet$numberOfCopies() {
        return numberOfCopies;
    }

    @Override
    public int realmGet$orientation() {
        return orientation;
    }

    @Override
    public int realmGet$pageOrder() {
        return pageOrder;
    }

    @Override
    public String realmGet$pageRange() {
        return pageRange;
    }

    @Override
    public int realmGet$pageResolution() {
        return pageResolution;
    }

    @Override
    public int realmGet$pageSize() {
        return pageSize;
    }

    @Override
    public int realmGet$pagesPerSheet() {
        return pagesPerSheet;
    }

    @Override
    public int realmGet$watermarkId() {
        return watermarkId;
    }

    @Override
    public void realmSet$autoRotate(boolean value) {
        autoRotate = value;
    }

    @Override
    public void realmSet$collation(int value) {
        collation = value;
    }

    @Override
    public void realmSet$color(int value) {
        color = value;
    }

    @Override
    public void realmSet$convertToMultipage(boolean value) {
        convertToMultipage = value;
    }

    @Override
    public void realmSet$coverSheetId(int value) {
        coverSheetId = value;
    }

    @Override
    public void realmSet$duplexing(int value) {
        duplexing = value;
    }

    @Override
    public void realmSet$includeCoverpage(boolean value) {
        includeCoverpage = value;
    }

    @Override
    public void realmSet$includeWatermark(boolean value) {
        includeWatermark = value;
    }

    @Override
    public void realmSet$inputBin(int value) {
        inputBin = value;
    }

    @Override
    public void realmSet$numberOfCopies(int value) {
        numberOfCopies = value;
    }

    @Override
    public void realmSet$orientation(int value) {
        orientation = value;
    }

    @Override
    public void realmSet$pageOrder(int value) {
        pageOrder = value;
    }

    @Override
    public void realmSet$pageRange(String value) {
        pageRange = value;
    }

    @Override
    public void realmSet$pageResolution(int value) {
        pageResolution = value;
    }

    @Override
    public void realmSet$pageSize(int value) {
        pageSize = value;
    }

    @Override
    public void realmSet$pagesPerSheet(int value) {
        pagesPerSheet = value;
    }

    @Override
    public void realmSet$watermarkId(int value) {
        watermarkId = value;
    }

    /**
     * {@link PrintOptionsArgs} Holds the values used to assemble a new {@link PrintOptions} instance
     */
    public static class PrintOptionsArgs {
        /**
         * These fields are package-private with no setters, so only code in
         * com.pelrinex.print.models can fill them. The enum-typed options become int codes when
         * PrintOptions is built.
         */
        ColorMode color;
        Orientation orientation;
        Sides duplexing;
        /**
         * Plain int and boolean fields default to 0 and false when left unset, and those defaults
         * are copied into the new PrintOptions as they are.
         */
        int numberOfCopies;
        boolean includeCoverpage;
        int coverSheetId;
        boolean includeWatermark;
        int watermarkId;
        boolean autoRotate;
        /**
         * A pageRange left unset stays null and is copied into PrintOptions as null.
         */
        String pageRange;
        boolean convertToMultipage;
        /**
         * pageSize is already an int code here, not an enum, so it passes through unchanged,
         * unlike color, orientation and duplexing.
         */
        int pageSize;
    }
}
