/*
 * Starts a websudo re-login. A GET from a session that logged in through an identity provider
 * marks the session and redirects to that provider's service-provider login URL, carrying the
 * target parameter along. Sessions with no recorded identity provider get a 404 page instead. The
 * marker set here is what logIfWebsudoSessionStarted looks for, and SessionUtil.logInThroughIdp
 * removes it once the new login completes.
 */
package org.obredor.atlaskerb.websudo;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.obtetro.servlet.http.HttpServletFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.util.ErrorPageRenderer;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.SessionUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Secure administrator sessions (websudo): the user logs in again at their identity provider.
 */
@UnrestrictedAccess
public class WebSudoServlet extends HttpServletFacade {
    private static final Logger log = LoggerFactory.getLogger(WebSudoServlet.class);
    private final IdpConfManager idpConfManager;
    private final ErrorPageRenderer errorPageRenderer;

    @Inject
    public WebSudoServlet(IdpConfManager idpConfManager, ErrorPageRenderer errorPageRenderer) {
        this.idpConfManager = idpConfManager;
        this.errorPageRenderer = errorPageRenderer;
    }

    public static void logIfWebsudoSessionStarted(HttpServletRequestFacade req) {
        // getSession(false) creates no session, so this method only reads state and never starts a
        // session for the request.
        HttpSession session = req.getSession(false);
        if (session != null && session.getAttribute(SessionUtil.FORCE_AUTH_INITIATED) != null) {
            log.debug("Websudo login started for {}", session.getAttribute(SessionUtil.IDP_USER));
        }
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        HttpSession session = req.getSessionKsso();
        Object idpId = session.getAttribute(SessionUtil.IDP_ID);
        if (idpId == null) {
            errorPageRenderer.renderError(Response.Status.NOT_FOUND, "This session did not log in through an identity provider.",
                    req.getRequestURI(), resp);
            return;
        }
        // Set before the redirect so that the flag is already in the session when the identity
        // provider sends the user back.
        session.setAttribute(SessionUtil.FORCE_AUTH_INITIATED, Boolean.TRUE);
        // An absent target becomes "". The target is URL-encoded, so "/admin?x=1" is sent as
        // "?target=%2Fadmin%3Fx%3D1".
        resp.sendRedirect(idpConfManager.getServiceProviderLoginUrl(req, idpId.toString()) + "?target="
                + HttpUrlUtils.urlEncode(StringUtils.defaultString(req.getParameter("target"))));
    }
}
