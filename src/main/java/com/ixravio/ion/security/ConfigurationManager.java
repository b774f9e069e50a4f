package com.ixravio.ion.security;

/**
 * Managed configuration values of the device.
 */
public interface ConfigurationManager {
    boolean isFederalDevice();
}
