package com.pelrinex.print.config;

/**
 * Supplies the GCM sender id on demand.
 */
public interface TitleProvider {
    String getSenderId();
}
