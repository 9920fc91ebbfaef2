/*
 * Holds one document record as it arrives in JSON and as Realm stores it, keyed by the document
 * id. Gson fills each field from the snake_case key in its @SerializedName annotation, and Realm
 * persists the same fields, so one object serves as both the parsed response and the stored row.
 * Every member is a plain getter or setter with no checks. Ints missing from the JSON stay 0 and
 * strings stay null.
 */
package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model classes must extend RealmObject and keep a public no-argument constructor, which the
 * empty constructor below provides.
 */
public class RecentDocument extends RealmObject {

    /**
     * Primary key: Realm keeps one stored row per id. Storing a second record with the same id
     * fails on a plain insert and replaces the first on an insert-or-update call.
     */
    @Expose
    @SerializedName("document_id")
    @PrimaryKey
    private int documentId;

    @Expose
    @SerializedName("release_code")
    private String releaseCode;

    @Expose
    @SerializedName("file_type")
    private String fileType;

    @Expose
    @SerializedName("friendly_name")
    private String friendlyName;

    @Expose
    @SerializedName("print_options")
    private PrintOptions printOptions;

    @Expose
    @SerializedName("printer_name")
    private String printerName;

    /**
     * Endpoint id and type stay as the raw ints from the JSON; this class maps neither to named
     * values.
     */
    @Expose
    @SerializedName("endpoint_id")
    private int endPointId;

    @Expose
    @SerializedName("endpoint_type")
    private int endPointType;

    @Expose
    @SerializedName("fax_number")
    private String faxNumber;

    @Expose
    @SerializedName("error_message")
    private String errorMessage;

    @Expose
    @SerializedName("document_state")
    private int documentState;

    @Expose
    @SerializedName("document_completion_status")
    private int documentCompletionStatus;

    /**
     * Both timestamps stay as the strings sent under created_at and completed_at. Nothing here
     * parses them, so any date comparison or sort must parse them first.
     */
    @Expose
    @SerializedName("created_at")
    private String createdDate;

    @Expose
    @SerializedName("completed_at")
    private String completedDate;

    public RecentDocument() {
    }

    public int getDocumentCompletionStatus() {
        return documentCompletionStatus;
    }

    public void setDocumentCompletionStatus(int documentCompletionStatus) {
        this.documentCompletionStatus = documentCompletionStatus;
    }

    public int getEndPointType() {
        return endPointType;
    }

    public void setEndPointType(int endPointType) {
        this.endPointType = endPointType;
    }

    public int getEndPointId() {
        return endPointId;
    }

    public void setEndPointId(int endPointId) {
        this.endPointId = endPointId;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setReleaseCode(String releaseCode) {
        this.releaseCode = releaseCode;
    }

    public void setPrintOptions(PrintOptions printOptions) {
        this.printOptions = printOptions;
    }

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public int getDocumentState() {
        return documentState;
    }

    public void setDocumentState(int documentState) {
        this.documentState = documentState;
    }

    public String getFaxNumber() {
        return faxNumber;
    }

    public void setFaxNumber(String faxNumber) {
        this.faxNumber = faxNumber;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getCompletedDate() {
        return completedDate;
    }

    public void setCompletedDate(String completedDate) {
        this.completedDate = completedDate;
    }

    public int getDocumentId() {
        return documentId;
    }

    public void setDocumentId(int documentId) {
        this.documentId = documentId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getPrinterName() {
        return printerName;
    }

    public PrintOptions getPrintOptions() {
        return printOptions;
    }

    public String getReleaseCode() {
        return releaseCode;
    }

}
