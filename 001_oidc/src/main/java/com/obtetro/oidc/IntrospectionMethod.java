package com.obtetro.oidc;

/**
 * JWT validates the token locally; INTROSPECTION also asks the provider's introspection endpoint.
 */
public enum IntrospectionMethod {
    JWT, INTROSPECTION
}
