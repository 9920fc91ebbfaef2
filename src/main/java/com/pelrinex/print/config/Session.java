package com.pelrinex.print.config;

/**
 * Logging flag and notification channel id of the app.
 */
public interface Session {
    boolean isLoggingEnabled();
    String getNotificationChannelId();
}
