package com.atlassian.seraph.service.rememberme;

import java.security.SecureRandom;
import java.util.Base64;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in implementation of the remember-me service: it sets the cookie with a random token.
 * The host here does not log users back in from it.
 */
public class MemoryRememberMeService implements RememberMeService {
    public static final String COOKIE_NAME = "seraph.rememberme.cookie";
    private final SecureRandom random = new SecureRandom();

    @Override
    public void addRememberMeCookie(HttpServletRequest request, HttpServletResponse response, String username) {
        byte[] token = new byte[24];
        random.nextBytes(token);
        String value = Base64.getUrlEncoder().withoutPadding().encodeToString(token);
        Cookie cookie = new Cookie(COOKIE_NAME, value);
        cookie.setHttpOnly(true);
        cookie.setPath(request.getContextPath() + "/");
        response.addCookie(cookie);
    }
}
