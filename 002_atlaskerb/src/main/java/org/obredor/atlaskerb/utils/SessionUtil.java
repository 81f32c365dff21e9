package org.obredor.atlaskerb.utils;

/**
 * The plug-in's session attributes.
 */
public final class SessionUtil {
    /**
     * The id of the identity provider the session logged in through.
     */
    public static final String IDP_ID = "ksso.idp.id.session.key";
    /**
     * The user the identity provider logged in.
     */
    public static final String IDP_USER = "ksso.idp.session.user";

    private SessionUtil() {
    }
}
