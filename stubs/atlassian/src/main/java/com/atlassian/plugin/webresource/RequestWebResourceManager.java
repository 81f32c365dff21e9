package com.atlassian.plugin.webresource;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import com.atlassian.sal.api.web.context.HttpContext;

/**
 * Stand-in implementation of the web resource manager: the resources required while serving a
 * request are kept on that request, for the page to list.
 */
public class RequestWebResourceManager implements WebResourceManager {
    private static final String ATTRIBUTE = RequestWebResourceManager.class.getName();
    private final HttpContext httpContext;

    public RequestWebResourceManager(HttpContext httpContext) {
        this.httpContext = httpContext;
    }

    @Override
    public void requireResource(String moduleCompleteKey) {
        List<String> required = getRequiredResources(httpContext.getRequest());
        if (!required.contains(moduleCompleteKey)) {
            required.add(moduleCompleteKey);
        }
        httpContext.getRequest().setAttribute(ATTRIBUTE, required);
    }

    @SuppressWarnings("unchecked")
    public static List<String> getRequiredResources(HttpServletRequest request) {
        Object required = request.getAttribute(ATTRIBUTE);
        return required == null ? new ArrayList<>() : (List<String>) required;
    }
}
