/*
 * Wraps an HttpServletRequest and adds a session getter that always creates a session when none
 * exists, and a cookie getter that never returns null.
 */
package com.obtetro.servlet.http;

import java.util.Arrays;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

public class HttpServletRequestFacade extends HttpServletRequestWrapper {
    private HttpServletRequestFacade(HttpServletRequest request) {
        super(request);
    }

    /**
     * Null gives null, and a facade is returned as it is.
     */
    public static HttpServletRequestFacade of(HttpServletRequest request) {
        if (request == null || request instanceof HttpServletRequestFacade) {
            // Casting null is allowed, so null passes through unchanged.
            return (HttpServletRequestFacade) request;
        }
        return new HttpServletRequestFacade(request);
    }

    /**
     * The session, created when absent.
     */
    public HttpSession getSessionKsso() {
        return getSession(true);
    }

    public CookieFacade[] getCookiesKsso() {
        Cookie[] cookies = getCookies();
        // No cookies gives an empty array. Each cookie is copied into a new CookieFacade, so
        // changing one does not touch the request's own cookie objects.
        return cookies == null ? new CookieFacade[0]
                : Arrays.stream(cookies).map(CookieFacade::of).toArray(CookieFacade[]::new);
    }
}
