package com.pelrinex.print.models;

/**
 * Fields are assigned only in the constructor and have no setters, so a message never changes once
 * built.
 */
public class QueueMessage {
    private String messageId;
    private String payload;
    private DocumentFile messageType;

    public String getMessageId() {
        return messageId;
    }

    public String getPayload() {
        return payload;
    }

    public DocumentFile getMessageType() {
        return messageType;
    }

    public QueueMessage(String messageId, String payload, DocumentFile messageType) {
        this.messageId = messageId;
        this.payload = payload;
        this.messageType = messageType;
    }
}
