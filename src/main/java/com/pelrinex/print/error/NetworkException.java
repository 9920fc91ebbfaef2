/*
 * Adds no members of its own; as an IOException, any handler for IOException also catches it.
 */
package com.pelrinex.print.error;

import java.io.IOException;

public class NetworkException extends IOException {
}
