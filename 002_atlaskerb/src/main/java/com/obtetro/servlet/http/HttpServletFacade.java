/*
 * Maps HttpServlet's doGet and doPost onto facade-typed methods, wrapping the request and response
 * with the facades' of(), which keeps a value that is already a facade. Subclasses override
 * doGetKsso or doPostKsso. Other HTTP methods stay with HttpServlet's own handling.
 */
package com.obtetro.servlet.http;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet that hands GET and POST to the facade methods; those not overridden answer 405.
 */
public abstract class HttpServletFacade extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        doGetKsso(HttpServletRequestFacade.of(req), HttpServletResponseFacade.of(resp));
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        doPostKsso(HttpServletRequestFacade.of(req), HttpServletResponseFacade.of(resp));
    }

    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    protected void doPostKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }
}
