/*
 * Adds a key and value to a web-resource URL's query string, backed by the host's UrlBuilder.
 */
package org.obredor.atlaskerb.wrapper.model.webresource;

public interface UrlBuilderWrapperAPI {
    void addToQueryString(String key, String value);
}
