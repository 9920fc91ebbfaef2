package com.pelrinex.android.config;

import com.pelrinex.print.config.AccountInfo;

/**
 * Both getters return fixed strings; nothing is read or stored at runtime.
 */
public class ServiceCredentials implements AccountInfo {

    @Override
    public String getEmail() {
        return "YOUR_CLIENT_ID";
    }

    @Override
    public String getName() {
        return "YOUR_CLIENT_SECRET";
    }

}
