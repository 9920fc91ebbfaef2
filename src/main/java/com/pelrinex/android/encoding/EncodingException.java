package com.pelrinex.android.encoding;

/**
 * Thrown when an IPP message can't be written or read.
 */
public class EncodingException extends Exception {

    public EncodingException(String message) {
        super(message);
    }
}
