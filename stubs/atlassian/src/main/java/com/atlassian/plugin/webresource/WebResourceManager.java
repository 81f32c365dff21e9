package com.atlassian.plugin.webresource;

/**
 * Stand-in for the host's web resource manager, which includes resources in the page served.
 */
public interface WebResourceManager {
    void requireResource(String moduleCompleteKey);
}
