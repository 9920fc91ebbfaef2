package com.pelrinex.print.models;

/**
 * Enum for type of document source
 */
public enum DocumentSource {
    /**
     * These constants have no explicit value; only their names and declaration order tell them
     * apart.
     */
    UQ(),
    FAX(),
    JAVA_FILE(),
    BLACKBERRY_FILE(),
    NONE()
}
