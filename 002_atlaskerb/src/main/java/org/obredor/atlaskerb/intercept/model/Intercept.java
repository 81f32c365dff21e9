package org.obredor.atlaskerb.intercept.model;

/**
 * The checks the main filter runs on a request, in the order it gives.
 */
public enum Intercept {
    REQUIRE_API_TOKEN_FOR_REST_API_ACCESS,
    ALREADY_LOGGED_IN,
    LICENSE,
    ANONYMOUS_BROWSING,
    USERNAME_FROM_HEADER,
    API_TOKEN,
    OTHER_AUTH_TOKEN,
    HANDLE_TRADITIONAL_LOGIN,
    KERBEROS,
    FEDERATED_SSO,
    REQUIRE_AUTHENTICATION_FOR_REST_API,
    PASS_DOWN_FILTER_CHAIN
}
