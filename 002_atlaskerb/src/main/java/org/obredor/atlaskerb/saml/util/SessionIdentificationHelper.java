/*
 * Converts SAMLSessionIdentification values to and from the JSON text kept in the session, so both
 * methods must use the same key names.
 */
package org.obredor.atlaskerb.saml.util;

import org.json.JSONObject;
import org.obredor.samllib.validation.SAMLSessionIdentification;

public final class SessionIdentificationHelper {
    private SessionIdentificationHelper() {
    }

    /**
     * Reads a SAML session identification stored as JSON: {"idpId": "...", "nameId": "...",
     * "sessionIndex": "..."}.
     */
    public static SAMLSessionIdentification fromJson(String json) {
        JSONObject object = new JSONObject(json);
        // idpId is required, and getString throws JSONException when it is missing. A missing
        // nameId or sessionIndex becomes null.
        return new SAMLSessionIdentification(object.getString("idpId"), object.optString("nameId", null),
                object.optString("sessionIndex", null));
    }

    public static String toJson(SAMLSessionIdentification identification) {
        // putOpt skips null values, so a null nameId or sessionIndex leaves its key out, and
        // fromJson reads that key back as null.
        return new JSONObject().put("idpId", identification.getIdpId()).putOpt("nameId", identification.getNameId())
                .putOpt("sessionIndex", identification.getSessionIndex()).toString();
    }
}
