/*
 * Reads the OIDC-specific fields of a provider's JSON, falling back to defaults where a key is
 * absent.
 */
package org.obredor.atlaskerb.identityproviders.oidc;

import java.util.List;

import org.json.JSONObject;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;

/**
 * An OpenID Connect provider: "clientId", "clientSecret", "discoveryUrl", "workaround",
 * "scopes", "introspectionMethod", "usernameClaim" and "apiToken" (whether its access tokens
 * may be used for the REST API).
 */
public class OidcIdpConfiguration extends IdpConfiguration {
    public OidcIdpConfiguration(JSONObject json) {
        super(json);
    }

    @Override
    public boolean isOidc() {
        return true;
    }

    public String getClientId() {
        return json.optString("clientId");
    }

    public String getClientSecret() {
        return json.optString("clientSecret");
    }

    public String getDiscoveryUrl() {
        return json.optString("discoveryUrl");
    }

    public String getWorkaround() {
        // Null, not an empty string, when no workaround is set.
        return json.optString("workaround", null);
    }

    public List<String> getScopes() {
        // The three default scopes apply only when the key is missing; a present but empty array
        // yields no scopes.
        return json.has("scopes") ? strings("scopes") : List.of("openid", "email", "profile");
    }

    public String getIntrospectionMethod() {
        // Defaults to "jwt" when the configuration names no introspection method.
        return json.optString("introspectionMethod", "jwt");
    }

    public String getUsernameClaim() {
        // The user is looked up by "preferred_username" unless another claim is configured.
        return json.optString("usernameClaim", "preferred_username");
    }

    public boolean isApiTokenEnabled() {
        return json.optBoolean("apiToken");
    }
}
