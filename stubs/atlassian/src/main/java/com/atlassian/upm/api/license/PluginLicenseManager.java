package com.atlassian.upm.api.license;

import java.util.Optional;

/**
 * Stand-in for the host's licence manager.
 */
public interface PluginLicenseManager {
    Optional<PluginLicense> getLicense();
}
