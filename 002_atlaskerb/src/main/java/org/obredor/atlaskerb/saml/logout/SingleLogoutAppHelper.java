/*
 * Runs single logout at the identity provider the user logged in through. The IdP id comes from a
 * cookie that getIdpSessionIdFromCookieAndSetInSession copies into the session, and it is then
 * passed to initiateLogout. initiateLogout expires that cookie and redirects the browser either to
 * an OIDC end-session URL found through discovery or to a SAML SLO URL that carries a
 * LogoutRequest built from the identification stored at SAML login. When an OIDC step fails, the
 * error is logged and the user goes straight to the logout page marked as finished.
 */
package org.obredor.atlaskerb.saml.logout;

import com.atlassian.sal.api.ApplicationProperties;
import com.obtetro.oidc.OidcStringLiterals;
import com.obtetro.servlet.http.CookieFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.collection.HashMap;
import io.vavr.control.Either;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.obredor.atlaskerb.hostapp.StandaloneHostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapper;
import org.obredor.atlaskerb.saml.AtlSpServletSupport;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.obredor.atlaskerb.saml.util.SessionIdentificationHelper;
import org.obredor.atlaskerb.security.CookieSecurity;
import org.obredor.atlaskerb.utils.SessionUtil;
import org.obredor.samllib.SpLoginServlet;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.obredor.samllib.validation.SAMLSessionIdentification;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the user out at the identity provider they logged in through.
 */
public class SingleLogoutAppHelper {
    private static final Logger log = LoggerFactory.getLogger(SingleLogoutAppHelper.class);
    private final IdpConfManager idpConfManager;
    private final AtlSpServletSupport atlSpServletSupport;
    private final OidcLibWrapper oidcLibWrapper;
    private final ApplicationProperties applicationProperties;

    SingleLogoutAppHelper(IdpConfManager idpConfManager, AtlSpServletSupport atlSpServletSupport,
            OidcLibWrapper oidcLibWrapper, ApplicationProperties applicationProperties) {
        this.idpConfManager = idpConfManager;
        this.atlSpServletSupport = atlSpServletSupport;
        this.oidcLibWrapper = oidcLibWrapper;
        this.applicationProperties = applicationProperties;
    }

    /**
     * The IdP id of the IdP-id cookie, put in the session; null without the cookie.
     */
    public String getIdpSessionIdFromCookieAndSetInSession(HttpServletRequestFacade req, HttpServletResponseFacade res) {
        // Takes the first non-blank value among the cookies with the IdP-id name.
        Optional<String> idpId = Arrays.stream(req.getCookiesKsso())
                .filter(cookie -> SessionUtil.IDP_ID_COOKIE.equals(cookie.getName()))
                .map(CookieFacade::getValue).filter(StringUtils::isNotBlank).findFirst();
        // The session is written only when the cookie gave an id.
        idpId.ifPresent(id -> req.getSessionKsso().setAttribute(SessionUtil.IDP_ID, id));
        return idpId.orElse(null);
    }

    /**
     * Redirects to the identity provider's logout: an OIDC provider's end-session endpoint, which
     * sends the user back to the logout page with slo=finished, or a SAML provider's SLO URL with
     * a LogoutRequest for the NameID and SessionIndex of the SAML login. The IdP-id cookie is
     * cleared.
     */
    public void initiateLogout(HttpServletRequestFacade req, HttpServletResponseFacade res, String idpId) throws IOException {
        IdpConfiguration idp = idpConfManager.getIdentityProviderById(idpId);
        HttpSession session = req.getSessionKsso();
        // Base URL without its trailing slash, plus the logout page and "?slo=finished"; it is
        // both the OIDC post-logout target and the fallback.
        String finished = StringUtils.removeEnd(applicationProperties.getBaseUrl(), "/") + StandaloneHostApp.LOGOUT_PAGE
                + "?slo=finished";
        // An empty value with Max-Age 0 tells the browser to drop the cookie, here on the context
        // root path.
        CookieFacade cookie = CookieSecurity.cookieWithDynamicSecurity(applicationProperties, SessionUtil.IDP_ID_COOKIE, "");
        cookie.setPath(req.getContextPath() + "/");
        cookie.setMaxAge(0);
        res.addCookie(cookie);
        if (idp.isOidc()) {
            // Chain: discovery, then adding the post-logout redirect and the id_token_hint from
            // the session, then the logout call, then reading LOGOUT_URI. A Left at any step skips
            // the rest.
            Either<String, String> logoutUri = oidcLibWrapper.discover((OidcIdpConfiguration) idp)
                    .map(data -> data.update(HashMap.of(OidcStringLiterals.POST_LOGOUT_REDIRECT_URI, finished)
                            .put(OidcStringLiterals.ID_TOKEN_HINT, (String) session.getAttribute(SessionUtil.ID_TOKEN))))
                    .flatMap(oidcLibWrapper::logout)
                    .map(data -> data.get(OidcStringLiterals.LOGOUT_URI).get());
            // Logs only when the chain gave a Left.
            logoutUri.orElseRun(error -> log.error("Single logout at {} failed: {}", idpId, error));
            res.sendRedirect(logoutUri.getOrElse(finished));
        } else {
            String sloUrl = ((SamlIdpConfiguration) idp).getSloUrl();
            // The issuer is the SP entity id, or "" when the provider is not an enabled SAML
            // provider.
            String issuer = atlSpServletSupport.getServiceProviderSpi(idpId).map(ServiceProviderSpi::getSpEntityId).orElse("");
            Object stored = session.getAttribute(SessionUtil.SAML_SESSION_IDENTIFICATION);
            // Without a stored identification, the session's IdP user becomes the NameID, with no
            // SessionIndex; a missing user gives the text "null".
            SAMLSessionIdentification identification = stored == null
                    ? new SAMLSessionIdentification(idpId, String.valueOf(session.getAttribute(SessionUtil.IDP_USER)), null)
                    : SessionIdentificationHelper.fromJson(stored.toString());
            // The ID starts with "_" because an XML ID may not begin with a digit, as a UUID can.
            // IssueInstant is cut to whole seconds, every inserted value is XML-escaped, and
            // SessionIndex is left out when it is null.
            String logoutRequest = "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
                    + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\""
                    + " IssueInstant=\"" + Instant.now().truncatedTo(ChronoUnit.SECONDS) + "\""
                    + " Destination=\"" + StringEscapeUtils.escapeXml10(sloUrl) + "\">"
                    + "<saml:Issuer>" + StringEscapeUtils.escapeXml10(issuer) + "</saml:Issuer>"
                    + "<saml:NameID>" + StringEscapeUtils.escapeXml10(identification.getNameId()) + "</saml:NameID>"
                    + (identification.getSessionIndex() == null ? "" : "<samlp:SessionIndex>"
                            + StringEscapeUtils.escapeXml10(identification.getSessionIndex()) + "</samlp:SessionIndex>")
                    + "</samlp:LogoutRequest>";
            // The browser goes to the URL that SpLoginServlet builds from the SLO URL and the
            // request.
            res.sendRedirect(SpLoginServlet.redirectBindingUrl(sloUrl, logoutRequest));
        }
    }
}
