package com.atlassian.sal.api.user;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.atlassian.sal.api.auth.SessionAuthenticationListener;

/**
 * Stand-in implementation of the host's user store: users read from properties
 * ("user.NAME=PASSWORD"); the logged-in user is the session attribute that
 * SessionAuthenticationListener sets.
 */
public class PropertiesUserManager implements UserManager {
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Integer> failedLoginAttempts = new ConcurrentHashMap<>();

    public PropertiesUserManager(Properties properties) {
        properties.stringPropertyNames().stream().filter(key -> key.startsWith("user."))
                .forEach(key -> passwords.put(key.substring("user.".length()), properties.getProperty(key)));
    }

    @Override
    public String getRemoteUsername(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        return session == null ? null : (String) session.getAttribute(SessionAuthenticationListener.SESSION_USER);
    }

    @Override
    public UserProfile getUserProfile(String username) {
        return username != null && passwords.containsKey(username) ? () -> username : null;
    }

    @Override
    public boolean authenticate(String username, String password) {
        return password != null && password.equals(passwords.get(username));
    }

    @Override
    public void setFailedLoginAttempts(String username, int attempts) {
        if (getUserProfile(username) == null) {
            throw new IllegalArgumentException("No such user: " + username);
        }
        // The count is only stored; nothing in this stub reads it back or acts on it.
        failedLoginAttempts.put(username, attempts);
    }
}
