/*
 * Job status record mapped to and from JSON by Gson: a status code, a success flag, error text and
 * the ids, codes, options and uploaded-document parts of one print or fax job. It can be created
 * empty and filled by Gson, adjusted through the document id and release code setters, or
 * assembled through the nested builder, whose build call hands every collected value to a private
 * constructor. The nested MessageType enum lists pipeline stages 1 to 24, stored in status as a
 * plain int.
 */
package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PrintJobStatus {

    /**
     * Holds MessageType.getValue() rather than the enum, so the JSON carries the bare number; an
     * object made by the public constructor keeps 0, which matches no MessageType.
     */
    @Expose
    @SerializedName(value = "status")
    private int status;

    @Expose
    @SerializedName(value = "is_success")
    private boolean success;

    @Expose
    @SerializedName(value = "error_message")
    private String errorMessage;

    /**
     * Boxed, so it stays null when no endpoint is given, unlike documentId, which defaults to 0.
     */
    @Expose
    @SerializedName(value = "endpoint_id")
    private Integer endpointId;

    @Expose
    @SerializedName(value = "fax_number")
    private String faxNumber;

    @Expose
    @SerializedName(value = "document_id")
    private int documentId;

    @Expose
    @SerializedName(value = "release_code")
    private String releaseCode;

    @Expose
    @SerializedName(value = "endpoint_code")
    private String endpointCode;

    @Expose
    @SerializedName(value = "client_upload_document")
    private PrintJobRequest clientUploadDocument;

    @Expose
    @SerializedName(value = "finishing_options")
    private PrintOptions finishingOptions;

    @Expose
    @SerializedName(value = "rendering_engine_upload_document")
    private UploadedDocument renderingEngineUploadDocument;

    @Expose
    @SerializedName(value = "processing_engine_upload_uq_document")
    private UploadedDocument processingEngineUploadDocument;

    /**
     * Boxed Boolean, so null means the flag was never given, which is distinct from false.
     */
    @Expose
    @SerializedName(value = "render_and_return")
    private Boolean renderAndReturn;

    @Expose
    @SerializedName(value = "accepted_formats")
    private String[] acceptedFormats;

    /**
     * Leaves every field at its Java default, status 0 and all references null, ready for Gson or
     * the two setters to fill.
     */
    public PrintJobStatus() {
    }

    /**
     * Apart from Gson and the builder, these two setters are the only way to change field values
     * after construction.
     */
    public void setDocumentId(int documentId) {
        this.documentId = documentId;
    }

    public void setReleaseCode(String releaseCode) {
        this.releaseCode = releaseCode;
    }

    //private constructor
    private PrintJobStatus(MessageType messageType, boolean success, String errorMessage, Integer endpointId,
            String faxNumber, int documentId, String releaseCode, String endpointCode, PrintJobRequest clientUploadDocument,
            PrintOptions finishingOptions, UploadedDocument renderingEngineUploadDocument,
            UploadedDocument processingEngineUploadDocument, Boolean renderAndReturn, String[] acceptedFormats) {

        // Dereferences messageType, so calling build() without withMessageType first throws
        // NullPointerException.
        this.status = messageType.getValue();
        this.success = success;
        this.errorMessage = errorMessage;
        this.endpointId = endpointId;
        this.faxNumber = faxNumber;
        this.documentId = documentId;
        this.releaseCode = releaseCode;
        this.endpointCode = endpointCode;
        this.clientUploadDocument = clientUploadDocument;
        this.finishingOptions = finishingOptions;
        this.renderingEngineUploadDocument = renderingEngineUploadDocument;
        this.processingEngineUploadDocument = processingEngineUploadDocument;
        this.renderAndReturn = renderAndReturn;
        this.acceptedFormats = acceptedFormats;
    }

    /**
     * Builder class for PrintJobStatus object
     */
    public static class PrintJobStatusBuilder {

        /**
         * Builder fields start at Java defaults, null, false and 0, and anything never set passes
         * into the built object unchanged.
         */
        MessageType messageType;
        boolean success;
        String errorMessage;
        Integer endpointId;
        String faxNumber;
        int documentId;
        String releaseCode;
        String endpointCode;
        PrintJobRequest clientUploadDocument;
        PrintOptions finishingOptions;
        UploadedDocument renderingEngineUploadDocument;
        UploadedDocument processingEngineUploadDocument;
        Boolean renderAndReturn;
        String[] acceptedFormats;

        /**
         * Each with method stores one value and returns this so calls can chain; calling the same
         * one twice keeps the last value.
         */
        public PrintJobStatusBuilder withMessageType(MessageType messageType) {
            this.messageType = messageType;
            return this;
        }

        public PrintJobStatusBuilder withSuccess(boolean success) {
            this.success = success;
            return this;
        }

        public PrintJobStatusBuilder withErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        public PrintJobStatusBuilder withReleaseCode(String releaseCode) {
            this.releaseCode = releaseCode;
            return this;
        }

        public PrintJobStatusBuilder withEndpointId(Integer endpointId) {
            this.endpointId = endpointId;
            return this;
        }

        public PrintJobStatusBuilder withFaxNumber(String faxNumber) {
            this.faxNumber = faxNumber;
            return this;
        }

        public PrintJobStatusBuilder withDocumentId(int documentId) {
            this.documentId = documentId;
            return this;
        }

        public PrintJobStatusBuilder withEndpointCode(String endpointCode) {
            this.endpointCode = endpointCode;
            return this;
        }

        public PrintJobStatusBuilder withClientUploadDocument(PrintJobRequest clientUploadDocument) {
            this.clientUploadDocument = clientUploadDocument;
            return this;
        }

        public PrintJobStatusBuilder withFinishingOptions(PrintOptions finishingOptions) {
            this.finishingOptions = finishingOptions;
            return this;
        }

        public PrintJobStatusBuilder withRenderingEngineUploadDocument(UploadedDocument renderingEngineUploadDocument) {
            this.renderingEngineUploadDocument = renderingEngineUploadDocument;
            return this;
        }

        public PrintJobStatusBuilder withProcessingEngineUploadDocument(UploadedDocument processingEngineUploadDocument) {
            this.processingEngineUploadDocument = processingEngineUploadDocument;
            return this;
        }

        public PrintJobStatusBuilder withRenderAndReturn(Boolean renderAndReturn) {
            this.renderAndReturn = renderAndReturn;
            return this;
        }

        /**
         * Stores the caller's array reference itself, so later changes to that array show through
         * in every object built afterwards.
         */
        public PrintJobStatusBuilder withAcceptedFormats(String[] acceptedFormats) {
            this.acceptedFormats = acceptedFormats;
            return this;
        }

        /**
         * Passes all fourteen values positionally, so the order must match the private
         * constructor's parameters; swapping two same-typed arguments such as faxNumber and
         * releaseCode would still compile. Each call makes a new object, so one builder can
         * produce several.
         */
        public PrintJobStatus build() {
            return new PrintJobStatus(messageType, success, errorMessage, endpointId, faxNumber, documentId,
                    releaseCode, endpointCode, clientUploadDocument, finishingOptions,
                    renderingEngineUploadDocument, processingEngineUploadDocument, renderAndReturn, acceptedFormats);
        }
    }

    /**
     * Enumeration for 'Status' field
     */
    public enum MessageType {
        /**
         * Gson maps each JSON string "1" to "24" onto its constant, and the int value is what the
         * status field stores; for example ConnectorPrintCompleted becomes status 22.
         */
        @SerializedName("1")
        ClientSubmit(1),

        @SerializedName("2")
        ClientUpload(2),

        @SerializedName("3")
        ClientSelectedUQEndpoint(3),

        @SerializedName("4")
        APIEnqueueUQMessage(4),

        @SerializedName("5")
        PEDequeueUQMessage(5),

        @SerializedName("6")
        PEDownloadUQ(6),

        @SerializedName("7")
        PEUploadUQ(7),

        @SerializedName("8")
        APIEnqueueRenderingMessage(8),

        @SerializedName("9")
        REDequeueRenderingMessage(9),

        @SerializedName("10")
        REDownload(10),

        @SerializedName("11")
        RERender(11),

        @SerializedName("12")
        REUpload(12),

        @SerializedName("13")
        APIEnqueueProcessingMessage(13),

        @SerializedName("14")
        PEDequeueProcessingMessage(14),

        @SerializedName("15")
        PEDownload(15),

        @SerializedName("16")
        PEProcess(16),

        @SerializedName("17")
        APIEnqueuePrintMessage(17),

        @SerializedName("18")
        ConnectorDequeuePrintMessage(18),

        @SerializedName("19")
        ConnectorDownload(19),

        @SerializedName("20")
        ConnectorPrint(20),

        @SerializedName("21")
        OtherPrint(21),

        @SerializedName("22")
        ConnectorPrintCompleted(22),

        @SerializedName("23")
        MobileClientRequestedDocument(23),

        @SerializedName("24")
        DlpProcessing(24);

        private final int value;

        /**
         * Gives the number written into the status field by the private constructor.
         */
        public int getValue() {
            return value;
        }

        MessageType(int value) {
            this.value = value;
        }
    }

    //region Getters
    public PrintJobRequest getClientUploadDocument() {
        // Returns the stored request as is, null when neither Gson nor the builder supplied one.
        return clientUploadDocument;
    }
    //endregion
}
