/*
 * Prefixes paths with the request's context path, which is read once when of is called.
 */
package org.obredor.atlaskerb.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * Paths within the application's context path.
 */
public final class ContextAware {
    private final String contextPath;

    private ContextAware(String contextPath) {
        this.contextPath = contextPath;
    }

    public static ContextAware of(HttpServletRequest req) {
        return new ContextAware(req.getContextPath());
    }

    public String path(String path) {
        // Plain concatenation: with context "/app", the path "/login" gives "/app/login", and the
        // root context "" leaves it unchanged. The path must start with a slash.
        return contextPath + path;
    }
}
