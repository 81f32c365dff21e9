package com.atlassian.upm.api.license;

import java.util.Optional;

/**
 * Stand-in implementation of the host's licence manager: there is no licence, always.
 */
public class UnlicensedPluginLicenseManager implements PluginLicenseManager {
    @Override
    public Optional<PluginLicense> getLicense() {
        return Optional.empty();
    }
}
