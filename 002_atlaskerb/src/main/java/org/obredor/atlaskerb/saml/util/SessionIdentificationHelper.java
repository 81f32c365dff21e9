package org.obredor.atlaskerb.saml.util;

import org.json.JSONObject;
import org.obredor.samllib.validation.SAMLSessionIdentification;

public final class SessionIdentificationHelper {
    private SessionIdentificationHelper() {
    }

    /**
     * Reads a SAML session identification stored as JSON: {"idpId": "..."}.
     */
    public static SAMLSessionIdentification fromJson(String json) {
        return new SAMLSessionIdentification(new JSONObject(json).getString("idpId"));
    }
}
