package com.atlassian.sal.api.web.context;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in implementation of the host's HttpContext: the request being served on this thread,
 * set by the host around each request.
 */
public class ThreadLocalHttpContext implements HttpContext {
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    public static void setRequest(HttpServletRequest request) {
        if (request == null) {
            REQUEST.remove();
        } else {
            REQUEST.set(request);
        }
    }

    @Override
    public HttpServletRequest getRequest() {
        return REQUEST.get();
    }
}
