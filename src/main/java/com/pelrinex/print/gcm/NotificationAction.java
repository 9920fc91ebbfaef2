/*
 * Notification actions; their names travel as an intent extra, and their ordinals and count form
 * the pending-intent request codes, so adding or reordering constants changes those codes.
 */
package com.pelrinex.print.gcm;

/**
 * Actions attached to notifications.
 */

public enum NotificationAction {
    PRINT_UQ_DOCUMENT,
    PRINT_INBOUND_FAX_DOCUMENT,
    SCAN_AND_PRINT_UQ_DOCUMENT,
    SCAN_AND_PRINT_INBOUND_FAX_DOCUMENT,
    VIEW_INBOUND_FAX_DOCUMENT
}
