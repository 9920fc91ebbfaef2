package com.pelrinex.print.config;

/**
 * Login state and access token of the current session.
 */
public interface Session {
    boolean isLoggedIn();
    String getToken();
}
