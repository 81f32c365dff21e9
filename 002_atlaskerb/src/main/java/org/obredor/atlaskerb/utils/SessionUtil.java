package org.obredor.atlaskerb.utils;

import com.obtetro.servlet.http.HttpServletRequestFacade;

import org.apache.commons.lang3.StringUtils;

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
    /**
     * The ID token of the OIDC login, for single logout.
     */
    public static final String ID_TOKEN = "ksso.oidc.id.token";
    /**
     * The username the user gave when starting login.
     */
    public static final String LOGIN_USERNAME = "ksso.login.username";
    /**
     * Set while the user must log in again at their identity provider (websudo).
     */
    public static final String FORCE_AUTH_INITIATED = "ForceAuthInitiated";
    /**
     * The cookie that names the identity provider the user logged in through.
     */
    public static final String IDP_ID_COOKIE = "ksso.idp.id";

    private SessionUtil() {
    }

    public static void storeUsernameInSession(HttpServletRequestFacade req, String username) {
        if (StringUtils.isNotBlank(username)) {
            req.getSessionKsso().setAttribute(LOGIN_USERNAME, username);
        }
    }
}
