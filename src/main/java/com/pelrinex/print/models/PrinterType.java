package com.pelrinex.print.models;

/**
 * Declaration order fixes ordinal(); adding constants anywhere but the end shifts the ordinals
 * after them.
 */
public enum PrinterType {
    /**
     * Printers enabling print from QR-Code
     */
    QR_PRINTERS,

    /**
     * Most Recently Used Printers
     */
    MRU,

    /**
     * Printers granted from printer partnership
     */
    PARTNER_PRINTERS,

    /**
     * Printers available from connected enterprise
     */
    ENTERPRISE_PRINTERS,

    /**
     * Home printers
     */
    HOME_PRINTERS,

    /**
     * Recent printers
     */
    RECENT_PRINTERS,

    /**
     * AirPrint compatible printer type
     */
    AIR_PRINT,

    /**
     * Fax device
     */
    FAX,

    UQ
}
