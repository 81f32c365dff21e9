/*
 * Wraps a servlet FilterChain so that doFilterKsso, which declares only IOException, can pass the
 * request on. A ServletException from the chain comes back as the cause of that IOException.
 */
package com.obtetro.servlet;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FilterChainFacade {
    private final FilterChain chain;

    public FilterChainFacade(FilterChain chain) {
        this.chain = chain;
    }

    /**
     * A ServletException is rethrown wrapped in an IOException.
     */
    public void doFilterKsso(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            chain.doFilter(request, response);
        } catch (ServletException e) {
            throw new IOException(e);
        }
    }
}
