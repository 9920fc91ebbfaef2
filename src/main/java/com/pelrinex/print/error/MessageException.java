/*
 * Checked exception whose message and description are set after it is built; getMessage returns
 * only the field set by setMessage, which is null until then.
 */
package com.pelrinex.print.error;

public class MessageException extends Exception {

    String message, description;

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMessage(String message) {
        this.message =  message;
    }

    @Override
    public String getMessage() {
        return this.message;
    }
}
