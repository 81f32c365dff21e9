package org.obredor.samllib.validation;

/**
 * Which identity provider a SAML session came from.
 */
public class SAMLSessionIdentification {
    private final String idpId;

    public SAMLSessionIdentification(String idpId) {
        this.idpId = idpId;
    }

    public String getIdpId() {
        return idpId;
    }
}
