/*
 * Holder set once through its constructor, with no setters: a DocumentFile plus the encryptedIv
 * and encryptedKey strings, each read back through a getter.
 */
package com.pelrinex.print.models;

public class QueueMessage {
    private String encryptedIv;
    private String encryptedKey;
    private DocumentFile file;

    public String getEncryptedIv() {
        return encryptedIv;
    }

    public String getEncryptedKey() {
        return encryptedKey;
    }

    public DocumentFile getFile() {
        return file;
    }

    public QueueMessage(String encryptedIv, String encryptedKey, DocumentFile file) {
        this.encryptedIv = encryptedIv;
        this.encryptedKey = encryptedKey;
        this.file = file;
    }
}
