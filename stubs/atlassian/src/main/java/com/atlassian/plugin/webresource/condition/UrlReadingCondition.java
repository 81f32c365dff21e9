package com.atlassian.plugin.webresource.condition;

import java.util.Map;

import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.url.UrlBuilder;

/**
 * Stand-in for the host's condition on a web resource, decided from its URL.
 */
public interface UrlReadingCondition {
    void init(Map<String, String> params);

    void addToUrl(UrlBuilder urlBuilder);

    boolean shouldDisplay(QueryParams params);
}
