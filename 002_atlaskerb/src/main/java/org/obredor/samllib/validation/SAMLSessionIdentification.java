package org.obredor.samllib.validation;

/**
 * Which identity provider a SAML session came from, and the NameID and SessionIndex that its
 * assertion gave, for single logout.
 */
public class SAMLSessionIdentification {
    private final String idpId;
    private final String nameId;
    private final String sessionIndex;

    public SAMLSessionIdentification(String idpId, String nameId, String sessionIndex) {
        this.idpId = idpId;
        this.nameId = nameId;
        this.sessionIndex = sessionIndex;
    }

    public String getIdpId() {
        return idpId;
    }

    public String getNameId() {
        return nameId;
    }

    public String getSessionIndex() {
        return sessionIndex;
    }
}
