/*
 * Wraps a FilterConfig and exposes only its init parameters, read through on each call.
 */
package com.obtetro.servlet;

import javax.servlet.FilterConfig;

public class FilterConfigFacade {
    private final FilterConfig filterConfig;

    public FilterConfigFacade(FilterConfig filterConfig) {
        this.filterConfig = filterConfig;
    }

    public String getInitParameter(String name) {
        return filterConfig.getInitParameter(name);
    }
}
