package com.pelrinex.android.config;

import com.pelrinex.print.config.Session;

/**
 * Provides the library with package specific information.
 */
public class AppInfoProvider implements Session {

    /**
     * Returns constants: getToken always gives the same string, and isLoggedIn always reports
     * false.
     */
    @Override
    public String getToken() {
        return "com.pelrinex.print";
    }

    @Override
    public boolean isLoggedIn() {
        return false;
    }

}
