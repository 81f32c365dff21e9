package com.atlassian.sal.api.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in implementation of the host's login: the user's name in a session attribute.
 */
public class SessionAuthenticationListener implements AuthenticationListener {
    public static final String SESSION_USER = "host.session.user";

    @Override
    public void authenticationSuccess(Authenticator.Result result, HttpServletRequest request, HttpServletResponse response) {
        request.getSession(true).setAttribute(SESSION_USER, result.getPrincipal().getName());
    }
}
