package com.atlassian.sal.api.web.context;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the host's access to the request being served.
 */
public interface HttpContext {
    HttpServletRequest getRequest();
}
