/*
 * Read-only Gson model of an upload instruction: a public key given as modulus and exponent
 * strings, the URL to upload to, the document id and release code, a message queue config, flags
 * saying whether to encrypt and compress, and a free-text information field. Every field has a
 * getter and none has a setter, so values come only from deserialization.
 */
package com.pelrinex.print.models;

import com.pelrinex.print.sqs.MessageQueueConfig;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UploadDetails {

    @Expose
    @SerializedName(value = "public_key_modulus")
    private String publicKeyModulus;

    @Expose
    @SerializedName(value = "public_key_exponent")
    private String publicKeyExponent;

    @Expose
    @SerializedName(value = "upload_url")
    private String uploadUrl;

    @Expose
    @SerializedName(value = "document_id")
    private int documentId;

    @Expose
    @SerializedName(value = "release_code")
    private String releaseCode;

    @Expose
    @SerializedName(value = "message_queue_config")
    private MessageQueueConfig messageQueueConfig;

    /**
     * Primitive booleans, so a JSON reply without these keys reads as false, just as a missing
     * document_id reads as 0.
     */
    @Expose
    @SerializedName(value = "encrypt")
    private boolean encrypt;

    @Expose
    @SerializedName(value = "compress")
    private boolean compress;

    @Expose
    @SerializedName(value = "information")
    private String information;

    public String getPublicKeyModulus() {
        return publicKeyModulus;
    }

    public String getPublicKeyExponent() {
        return publicKeyExponent;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public int getDocumentId() {
        return documentId;
    }

    public String getReleaseCode() {
        return releaseCode;
    }

    public MessageQueueConfig getMessageQueueConfig() {
        return messageQueueConfig;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public boolean isCompress() {
        return compress;
    }

    public String getInformation() {
        return information;
    }
}
