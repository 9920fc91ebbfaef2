package com.pelrinex.print.config;

/**
 * Name and email address of an account.
 */
public interface AccountInfo {
    String getName();
    String getEmail();
}
