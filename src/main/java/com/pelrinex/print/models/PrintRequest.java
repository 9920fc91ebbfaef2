package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request body for a print or fax job. Integer fields stay null unless a constructor or setter
 * fills them, while renderAndReturn is a primitive and always holds true or false.
 */
public class PrintRequest {

    /**
     * Integer indicating the endpoint to print from
     */
    @SerializedName(value = "endpoint_id")
    @Expose
    private Integer endpointId;

    /**
     * Integer indicating the inbound fax document to print from
     */
    @SerializedName(value = "inbound_fax_document_id")
    @Expose
    private Integer inboundFaxDocumentId;

    /**
     * Object representing the modifications made to the default printing settings
     */
    @SerializedName(value = "finishing_options")
    @Expose
    private PrintOptions finishingOptions;

    /**
     * Boolean indicating whether the rendered document should be returned
     */
    @SerializedName(value = "render_and_return")
    @Expose
    private boolean renderAndReturn;

    /**
     * Formats accepted for the returned document
     */
    @SerializedName(value = "accepted_formats")
    @Expose
    private String[] acceptedFormats;

    /**
     * String containing the fax number to send the job to
     */
    @SerializedName(value = "fax_number")
    @Expose
    private String faxNumber;

    /**
     * Object containing information about the selected file.
     * Must be set via setter.
     */
    @SerializedName(value = "file")
    @Expose
    private FileDetails file;

    /**
     * Creates an empty print request.
     */
    public PrintRequest() {
    }

    /**
     * Create a basic print job to a specific endpoint with the default finishing option settings.
     *
     * @param endpointId Integer id of endpoint being printed to
     */
    public PrintRequest(Integer endpointId) {
        // Passing a bare null to the one-argument constructors does not compile, since both the
        // Integer and String overloads match; cast it to choose one.
        this.endpointId = endpointId;
    }

    /**
     * Create a basic fax job to a specific fax number.
     *
     * @param faxNumber String representing fax number.
     */
    public PrintRequest(String faxNumber) {
        this.faxNumber = faxNumber;
    }

    /**
     * Print job to an endpoint for an inbound fax document.
     *
     * @param endpointId Integer id of endpoint being printed to
     * @param inboundFaxDocumentId Integer id of the inbound fax document
     * @param finishingOptions Object containing all the supported options
     */
    public PrintRequest(Integer endpointId, Integer inboundFaxDocumentId, PrintOptions finishingOptions) {
        this.endpointId = endpointId;
        this.inboundFaxDocumentId = inboundFaxDocumentId;
        this.finishingOptions = finishingOptions;
    }

    /**
     * Complete print job constructor for a fax job.
     *
     * @param faxNumber String representing fax number.
     * @param inboundFaxDocumentId Integer id of the inbound fax document
     * @param finishingOptions Object containing all the supported options
     */
    public PrintRequest(String faxNumber, Integer inboundFaxDocumentId, PrintOptions finishingOptions) {
        this.faxNumber = faxNumber;
        this.inboundFaxDocumentId = inboundFaxDocumentId;
        this.finishingOptions = finishingOptions;
    }

    /**
     * Print job for an inbound fax document that may be rendered and returned.
     *
     * @param renderAndReturn * see attribute description *
     * @param acceptedFormats * see attribute description *
     */
    public PrintRequest(Integer inboundFaxDocumentId, PrintOptions finishingOptions, boolean renderAndReturn, String[] acceptedFormats) {
        // Neither endpointId nor faxNumber is set here, so the request names only the inbound fax
        // document.
        this.inboundFaxDocumentId = inboundFaxDocumentId;
        this.finishingOptions = finishingOptions;
        this.renderAndReturn = renderAndReturn;
        this.acceptedFormats = acceptedFormats;
    }

    public void setRenderAndReturn(boolean renderAndReturn) {
        this.renderAndReturn = renderAndReturn;
    }

    public void setAcceptedFormats(String[] acceptedFormats) {
        this.acceptedFormats = acceptedFormats;
    }

    public void setFinishingOptions(PrintOptions finishingOptions) {
        this.finishingOptions = finishingOptions;
    }

    /**
     * File details can be set only here; no constructor takes them.
     */
    public void setFile(FileDetails file) {
        this.file = file;
    }
}
