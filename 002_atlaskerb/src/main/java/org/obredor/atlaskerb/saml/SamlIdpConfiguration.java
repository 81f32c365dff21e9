/*
 * Reads SAML provider settings from its JSON object; a missing key gives "" from optString or
 * false from optBoolean.
 */
package org.obredor.atlaskerb.saml;

import org.json.JSONObject;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;

/**
 * A SAML identity provider: "ssoUrl", "sloUrl", "usePostBinding" and "certificate" (its signing
 * certificate, Base64 X.509).
 */
public class SamlIdpConfiguration extends IdpConfiguration {
    public SamlIdpConfiguration(JSONObject json) {
        super(json);
    }

    @Override
    public boolean isOidc() {
        // Always false, which is what sends this provider down the SAML paths for login and
        // logout.
        return false;
    }

    public String getSsoUrl() {
        return json.optString("ssoUrl");
    }

    public String getSloUrl() {
        return json.optString("sloUrl");
    }

    public boolean isUsePostBinding() {
        return json.optBoolean("usePostBinding");
    }

    public String getCertificate() {
        return json.optString("certificate");
    }
}
