package com.pelrinex.print.config;

/**
 * Client key and secret of the app.
 */
public interface AccountInfo {
    String getClientKey();
    String getClientSecret();
}
