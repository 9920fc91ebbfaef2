package com.pelrinex.print.config;

/**
 * Supplies the path of a directory.
 */
public interface DeviceIdProvider {
    String getDirectoryPath();
}
