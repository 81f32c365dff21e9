package com.atlassian.sal.api;

/**
 * Stand-in implementation of ApplicationProperties with fixed values.
 */
public class SimpleApplicationProperties implements ApplicationProperties {
    private final String baseUrl;
    private final String platformId;

    public SimpleApplicationProperties(String baseUrl, String platformId) {
        this.baseUrl = baseUrl;
        this.platformId = platformId;
    }

    @Override
    public String getBaseUrl() {
        // Fixed at construction, whereas the host's base URL follows its settings.
        return baseUrl;
    }

    @Override
    public String getPlatformId() {
        return platformId;
    }
}
