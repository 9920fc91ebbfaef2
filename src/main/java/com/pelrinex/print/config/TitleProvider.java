package com.pelrinex.print.config;

/**
 * Supplies a title string on demand.
 */
public interface TitleProvider {
    String getTitle();
}
