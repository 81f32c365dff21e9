package com.atlassian.sal.api;

/**
 * Stand-in for the host's application properties: its base URL and which product it is.
 */
public interface ApplicationProperties {
    String getBaseUrl();

    String getPlatformId();
}
