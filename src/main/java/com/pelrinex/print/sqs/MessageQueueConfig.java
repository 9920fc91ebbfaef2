package com.pelrinex.print.sqs;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The SQS queue and credentials the server hands out for a job, read from its JSON.
 */
public class MessageQueueConfig {

    @Expose
    @SerializedName("access_key")
    private String accessKey;

    @Expose
    @SerializedName("secret_key")
    private String secretKey;

    @Expose
    @SerializedName("queue_url")
    private String queueUrl;

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getQueueUrl() {
        return queueUrl;
    }
}
