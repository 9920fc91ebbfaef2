package com.pelrinex.print.models;

/**
 * Printer connection types
 */
public enum ConnectionType {
    /**
     * Home or enterprise printer
     */
    HOME_AND_ENTERPRISE,
    /**
     * Partner printer
     */
    PARTNER_PRINTER,
    /**
     * QR Code compatible printer
     */
    QR_CODE,
    /**
     * Declared before WIFI_DIRECT, so moving it shifts the ordinal() of every later constant.
     */
    UQ,
    /**
     * WiFi Direct connection
     */
    WIFI_DIRECT,
    /**
     * WiFi connection
     */
    WIFI,
    /**
     * Fax
     */
    FAX,
    /**
     * No available connection
     */
    NONE
}
