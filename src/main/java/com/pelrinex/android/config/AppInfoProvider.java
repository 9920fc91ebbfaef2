package com.pelrinex.android.config;

import com.pelrinex.print.config.Session;

/**
 * Provides the library with package specific information.
 */
public class AppInfoProvider implements Session {

    /**
     * Returns constants: getNotificationChannelId always gives the same string, and isLoggingEnabled always reports
     * false.
     */
    @Override
    public String getNotificationChannelId() {
        return "com.pelrinex.print";
    }

    @Override
    public boolean isLoggingEnabled() {
        return false;
    }

}
