/*
 * Wraps an HttpServletResponse so facade code gets its own type, while each call goes to the
 * wrapped response.
 */
package com.obtetro.servlet.http;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class HttpServletResponseFacade extends HttpServletResponseWrapper {
    private HttpServletResponseFacade(HttpServletResponse response) {
        super(response);
    }

    /**
     * Null gives null, and a facade is returned as it is.
     */
    public static HttpServletResponseFacade of(HttpServletResponse response) {
        if (response == null || response instanceof HttpServletResponseFacade) {
            // Returning an existing facade avoids wrapping it twice.
            return (HttpServletResponseFacade) response;
        }
        return new HttpServletResponseFacade(response);
    }
}
