package com.pelrinex.android.config;

import com.pelrinex.print.config.DeviceIdProvider;

/**
 * Supplies the path of the log directory.
 */
public class LogDirectoryProvider implements DeviceIdProvider {

    /**
     * Fixed path, installed as the FileUtils directory provider at application start.
     */
    @Override
    public String getDirectoryPath() {
        return "/breezy/app/vanilla/logs";
    }

}
