package com.atlassian.sal.api.auth;

import java.security.Principal;

/**
 * Stand-in for the host's authenticator types: the result of an authentication.
 */
public interface Authenticator {
    class Result {
        private final Principal principal;

        Result(Principal principal) {
            this.principal = principal;
        }

        public Principal getPrincipal() {
            return principal;
        }

        public static class Success extends Result {
            public Success(Principal principal) {
                super(principal);
            }
        }
    }
}
