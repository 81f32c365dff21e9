/*
 * Adapts the servlet Filter contract to facade types. init wraps the config for initKssoFilter,
 * and doFilter wraps the request, response and chain before calling doFilterKsso.
 */
package com.obtetro.servlet;

import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet filter that hands its calls to the facade methods.
 */
public abstract class FilterFacade implements Filter {
    @Override
    public void init(FilterConfig filterConfig) {
        initKssoFilter(new FilterConfigFacade(filterConfig));
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException {
        // Casts without a check, so a request or response that is not HTTP throws
        // ClassCastException. of() reuses a request or response that is already a facade.
        doFilterKsso(HttpServletRequestFacade.of((HttpServletRequest) request),
                HttpServletResponseFacade.of((HttpServletResponse) response), new FilterChainFacade(chain));
    }

    public abstract void initKssoFilter(FilterConfigFacade filterConfig);

    public abstract void doFilterKsso(HttpServletRequestFacade request, HttpServletResponseFacade response,
            FilterChainFacade chain) throws IOException;
}
