/*
 * Reads a query parameter by key, backed by the host's QueryParams in UrlReadingConditionWrapper.
 */
package org.obredor.atlaskerb.wrapper.model.webresource;

public interface QueryParamWrapperAPI {
    String get(String key);
}
