package com.atlassian.sal.api.user;

/**
 * Stand-in for the host's view of a user.
 */
public interface UserProfile {
    String getUsername();
}
