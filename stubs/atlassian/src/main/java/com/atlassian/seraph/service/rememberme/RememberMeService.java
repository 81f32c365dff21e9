package com.atlassian.seraph.service.rememberme;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the host's remember-me service.
 */
public interface RememberMeService {
    /**
     * Only adding remains; Seraph's service also reads and removes the cookie.
     */
    void addRememberMeCookie(HttpServletRequest request, HttpServletResponse response, String username);
}
