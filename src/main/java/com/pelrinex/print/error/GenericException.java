/*
 * Checked exception that only carries the message given to the Exception constructor.
 */
package com.pelrinex.print.error;

public class GenericException extends Exception {

    public GenericException(String message) {
        super(message);
    }

}
