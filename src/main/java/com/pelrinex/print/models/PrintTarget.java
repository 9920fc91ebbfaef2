/*
 * Serializable contract for a print destination, reporting its kind as a ConnectionType.
 */
package com.pelrinex.print.models;

import java.io.Serializable;

public interface PrintTarget extends Serializable {
    ConnectionType getPrintTargetType();
}
