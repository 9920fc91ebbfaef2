package com.pelrinex.print.config;

/**
 * Supplies an identifier string for the device.
 */
public interface DeviceIdProvider {
    String getDeviceId();
}
