package org.obredor.atlaskerb.identityproviders;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An identity provider, as stored in the settings: a JSON object with "id", "name", "type"
 * ("oidc" or "saml"), the flags below, and the fields of its type.
 */
public abstract class IdpConfiguration {
    protected final JSONObject json;

    protected IdpConfiguration(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        return json.optString("id");
    }

    public String getName() {
        return json.optString("name", getId());
    }

    public abstract boolean isOidc();

    public boolean isEnabled() {
        return json.optBoolean("enabled");
    }

    public boolean isInstantRedirect() {
        return json.optBoolean("instantRedirect");
    }

    public boolean isSingleLogoutEnabled() {
        return json.optBoolean("singleLogout");
    }

    public boolean isForceReLoginAfterLogout() {
        return json.optBoolean("forceReLoginAfterLogout");
    }

    public boolean isForceReLoginAfterLogoutForJsm() {
        return json.optBoolean("forceReLoginAfterLogoutForJsm");
    }

    /**
     * Whether the first known domain is sent to the provider as a hint.
     */
    public boolean isHostedDomain() {
        return json.optBoolean("hostedDomain");
    }

    public List<String> getKnownDomains() {
        return strings("knownDomains");
    }

    protected List<String> strings(String key) {
        return json.optJSONArray(key, new JSONArray()).toList().stream().map(String::valueOf).collect(Collectors.toList());
    }
}
