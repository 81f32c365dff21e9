package org.obredor.atlaskerb.utils;

import com.atlassian.sal.api.ApplicationProperties;
import com.obtetro.servlet.http.CookieFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import java.security.Principal;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.intercept.filter.AtlasKerberosMainAuthFilter;
import org.obredor.atlaskerb.security.CookieSecurity;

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
    /**
     * The SAML login's session identification, as JSON (SessionIdentificationHelper).
     */
    public static final String SAML_SESSION_IDENTIFICATION = "ksso.saml.session.identification";

    private SessionUtil() {
    }

    public static void storeUsernameInSession(HttpServletRequestFacade req, String username) {
        if (StringUtils.isNotBlank(username)) {
            req.getSessionKsso().setAttribute(LOGIN_USERNAME, username);
        }
    }

    /**
     * Logs the user in to the host after login at an identity provider, and records that identity
     * provider in the session and in the IdP-id cookie.
     */
    public static void logInThroughIdp(HttpServletRequestFacade req, HttpServletResponseFacade resp, Principal user,
            String idpId, RequireAdminServletDependencyBucket bucket, ApplicationProperties applicationProperties) {
        AtlasKerberosMainAuthFilter.authenticateWithProduct(req, resp, user, bucket.getKerbConfManager(), bucket.getHostApp());
        HttpSession session = req.getSessionKsso();
        session.setAttribute(IDP_ID, idpId);
        session.setAttribute(IDP_USER, user.getName());
        session.removeAttribute(FORCE_AUTH_INITIATED);
        CookieFacade cookie = CookieSecurity.cookieWithDynamicSecurity(applicationProperties, IDP_ID_COOKIE, idpId);
        cookie.setPath(req.getContextPath() + "/");
        resp.addCookie(cookie);
    }
}
