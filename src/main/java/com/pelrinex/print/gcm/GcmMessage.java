package com.pelrinex.print.gcm;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The data of a rendered-file message, as read from the JSON body of an SQS message. The keys are
 * the ones GcmManager reads from push data; the receipt handle comes from the queue, not the body.
 */
public class GcmMessage implements Serializable {

    @Expose
    @SerializedName("action_code")
    private String requestType;

    @Expose
    @SerializedName("user_id")
    private String userId;

    @Expose
    @SerializedName("message")
    private String errorMessage;

    @Expose
    @SerializedName("document_id")
    private String documentId;

    @Expose
    @SerializedName("document_name")
    private String fileName;

    /**
     * The format of the rendered document, handed to the printer as the IPP document format.
     */
    @Expose
    @SerializedName("document_format")
    private String documentFormat;

    @Expose
    @SerializedName("download_url")
    private String downloadUrl;

    /**
     * The RSA-encrypted AES key of the rendered file.
     */
    @Expose
    @SerializedName("encrypted_symmetric_key")
    private String payload;

    /**
     * The RSA-encrypted AES IV of the rendered file.
     */
    @Expose
    @SerializedName("encrypted_symmetric_iv")
    private String messageId;

    @Expose
    @SerializedName("compressed")
    private String compressFlag;

    private String receiptHandle;

    public String getRequestType() {
        return requestType;
    }

    public String getUserId() {
        return userId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getReceiptHandle() {
        return receiptHandle;
    }

    public void setReceiptHandle(String receiptHandle) {
        this.receiptHandle = receiptHandle;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public String getEncryptedSymmetricIv() {
        return messageId;
    }

    public String getEncryptedSymmetricKey() {
        return payload;
    }

    /**
     * Returns the document format that goes with the decrypted file to the printer.
     */
    public String getDocumentFormat() {
        return documentFormat;
    }

    public String getCompressFlag() {
        return compressFlag;
    }

    /**
     * Leaves out the key and IV, since this text goes to the log.
     */
    @Override
    public String toString() {
        return "GcmMessage{requestType=" + requestType + ", userId=" + userId
                + ", documentId=" + documentId + ", fileName=" + fileName
                + ", documentFormat=" + documentFormat + ", downloadUrl=" + downloadUrl
                + ", compressed=" + compressFlag + ", errorMessage=" + errorMessage + "}";
    }
}
