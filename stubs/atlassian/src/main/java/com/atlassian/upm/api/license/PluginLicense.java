package com.atlassian.upm.api.license;

/**
 * Stand-in for the host's licence of this plug-in.
 */
public interface PluginLicense {
    boolean isValid();
}
