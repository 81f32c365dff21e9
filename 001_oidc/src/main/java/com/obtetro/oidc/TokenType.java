package com.obtetro.oidc;

/**
 * A token to introspect. Its name is both the token_type_hint value and the data key that holds
 * the token.
 */
public enum TokenType {
    ACCESS_TOKEN(OidcStringLiterals.ACCESS_TOKEN), ID_TOKEN(OidcStringLiterals.ID_TOKEN);

    private final String name;

    TokenType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
