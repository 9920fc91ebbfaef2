/*
 * Supplies the fixed client key and secret strings that BreezyApplication passes to
 * ApiUrls.setConfig.
 */
package com.pelrinex.android.config;

import com.pelrinex.print.config.AccountInfo;

public class ServiceCredentials implements AccountInfo {

    @Override
    public String getClientSecret() {
        return "YOUR_CLIENT_ID";
    }

    @Override
    public String getClientKey() {
        return "YOUR_CLIENT_SECRET";
    }

}
