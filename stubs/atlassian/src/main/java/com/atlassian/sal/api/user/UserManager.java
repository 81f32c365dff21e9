package com.atlassian.sal.api.user;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the host's user manager. setFailedLoginAttempts stands in for the product's
 * counter of failed password logins.
 */
public interface UserManager {
    String getRemoteUsername(HttpServletRequest request);

    UserProfile getUserProfile(String username);

    boolean authenticate(String username, String password);

    void setFailedLoginAttempts(String username, int attempts);
}
