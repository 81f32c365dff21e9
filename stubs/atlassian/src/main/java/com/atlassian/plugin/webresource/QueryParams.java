package com.atlassian.plugin.webresource;

/**
 * Stand-in for the query parameters of a web resource URL.
 */
public interface QueryParams {
    String get(String key);
}
