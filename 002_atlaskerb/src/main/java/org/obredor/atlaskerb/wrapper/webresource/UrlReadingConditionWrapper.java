/*
 * Adapts the host's UrlReadingCondition to the plug-in's own interfaces. Subclasses implement the
 * two internal methods against QueryParamWrapperAPI and UrlBuilderWrapperAPI, so they never handle
 * host types.
 */
package org.obredor.atlaskerb.wrapper.webresource;

import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.condition.UrlReadingCondition;
import com.atlassian.plugin.webresource.url.UrlBuilder;

import org.obredor.atlaskerb.wrapper.model.webresource.QueryParamWrapperAPI;
import org.obredor.atlaskerb.wrapper.model.webresource.UrlBuilderWrapperAPI;

/**
 * A host condition that hands its calls to the wrapper methods.
 */
public abstract class UrlReadingConditionWrapper implements UrlReadingCondition {
    @Override
    public void addToUrl(UrlBuilder urlBuilder) {
        // The method reference turns the host UrlBuilder into the wrapper interface. Values added
        // here are the query parameters that shouldDisplay later reads back.
        addToUrlInternal(urlBuilder::addToQueryString);
    }

    @Override
    public boolean shouldDisplay(QueryParams params) {
        return shouldDisplayInternal(params::get);
    }

    public abstract void addToUrlInternal(UrlBuilderWrapperAPI urlBuilderWrapper);

    public abstract boolean shouldDisplayInternal(QueryParamWrapperAPI queryParamWrapper);
}
