package com.atlassian.plugin.webresource.url;

/**
 * Stand-in for the builder of a web resource URL.
 */
public interface UrlBuilder {
    void addToQueryString(String key, String value);
}
