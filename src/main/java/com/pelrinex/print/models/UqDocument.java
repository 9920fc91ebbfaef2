/*
 * Represents a document as a PrintDocument, carrying the same JSON fields as RecentDocument plus
 * three @Ignore fields that exist only in memory. Gson parses the annotated fields and Realm
 * persists them, while callers set documentName, multipleDocumentIds and documentType through
 * setters, and Realm never stores those three. Identity rests on the document id alone: equals and
 * hashCode both use it, so sets and maps treat two instances with the same id as one. Unlike
 * RecentDocument it declares no primary key, so Realm does not enforce unique ids.
 */
package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;

public class UqDocument extends RealmObject implements PrintDocument {

    @Ignore
    private String documentName;

    /**
     * Holds several ids in memory only. The getter and setter pass the array reference through
     * without copying, so a caller's later changes to the array show up here.
     */
    @Ignore
    private int[] multipleDocumentIds;

    @Ignore
    private DocumentSource documentType;

    @Expose
    @SerializedName("document_id")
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

    @Expose
    @SerializedName("created_at")
    private String createdDate;

    @Expose
    @SerializedName("completed_at")
    private String completedDate;

    /**
     * Every new instance starts with documentType set to DocumentSource.UQ; setDocumentType can
     * replace it afterwards.
     */
    public UqDocument() {
        documentType = DocumentSource.UQ;
    }

    public int[] getMultipleDocumentIds() {
        return multipleDocumentIds;
    }

    public void setMultipleDocumentIds(int[] multipleDocumentIds) {
        this.multipleDocumentIds = multipleDocumentIds;
    }

    public void setDocumentType(DocumentSource documentType) {
        this.documentType = documentType;
    }

    @Override
    public DocumentSource getDocumentType() {
        return documentType;
    }

    @Override
    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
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

    /**
     * Compares document ids only, so an instance with id 42 equals any other UqDocument with id
     * 42, whatever its other fields hold. A null argument fails the instanceof test and returns
     * false. The ids are read through getDocumentId rather than the field, which matters for
     * Realm-managed objects, whose data is reached through accessors.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof  UqDocument)) {
            return false;
        }
        UqDocument input = (UqDocument) obj;
        return (input.getDocumentId() == this.getDocumentId());
    }

    /**
     * Returns the id itself, for example 42 for id 42. Equal ids give equal hashes, so this stays
     * consistent with equals.
     */
    @Override
    public int hashCode() {
        return this.getDocumentId();
    }
}
