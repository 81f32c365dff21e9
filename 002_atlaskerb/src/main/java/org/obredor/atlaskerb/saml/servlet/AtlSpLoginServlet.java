/*
 * Starts service-provider-initiated login. It resolves the identity provider from the id in the
 * request path, then either redirects to an OIDC authorization URL or, for SAML, delegates to the
 * library SpLoginServlet. An id with no matching configuration renders a not-found page. Before
 * either branch it stores the "username" parameter in the session and logs any websudo start. POST
 * requests reach the library servlet only when a ServiceProviderSpi resolves for the path id.
 */
package org.obredor.atlaskerb.saml.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.sal.api.ApplicationProperties;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import java.io.IOException;
import java.util.Iterator;
import java.util.Optional;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.InitiateOidcLogin;
import org.obredor.atlaskerb.identityproviders.oidc.OidcDataCache;
import org.obredor.atlaskerb.identityproviders.oidc.OidcFactory;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapper;
import org.obredor.atlaskerb.identityproviders.oidc.ResumeOidcLoginServlet;
import org.obredor.atlaskerb.saml.AtlSpServletSupport;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.obredor.atlaskerb.saml.util.ErrorPageRenderer;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.obredor.atlaskerb.utils.SessionUtil;
import org.obredor.atlaskerb.utils.TestUtils;
import org.obredor.atlaskerb.websudo.WebSudoServlet;
import org.obredor.samllib.SpLoginServlet;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet that starts the flow and redirects to the IdP
 */
@UnrestrictedAccess
public class AtlSpLoginServlet extends SpLoginServlet {


    /**
     * PATH_PREFIX and PATH_POSTFIX frame the provider id that getSpId reads from the request path.
     */
    private static final String PATH_POSTFIX = "/login";
    private static final String PATH_PREFIX = "/plugins/servlet/no.obredor.saml/sp/";
    private final AtlSpServletSupport atlSpServletSupport;
    private final ApplicationProperties applicationProperties;
    private final OidcDataCache oidcDataCache;
    private final IdpConfManager idpConfManager;
    private final OidcLibWrapper oidcLibWrapper;
    private final ErrorPageRenderer errorPageRenderer;
    private final InitiateOidcLogin initiateOidcLogin;
    private static final Logger log = LoggerFactory.getLogger(AtlSpLoginServlet.class);


    @Inject
    public AtlSpLoginServlet(final AtlSpServletSupport atlSpServletSupport,
                             final ApplicationProperties applicationProperties, final IdpConfManager idpConfManager, final OidcDataCache oidcDataCache, final OidcFactory oidcFactory, final JsonWrapper jsonWrapper, final ErrorPageRenderer errorPageRenderer, final InitiateOidcLogin initiateOidcLogin) {
        this.atlSpServletSupport = atlSpServletSupport;
        this.applicationProperties = applicationProperties;
        this.idpConfManager = idpConfManager;
        this.oidcDataCache = oidcDataCache;
        // One OIDC library wrapper is built per servlet instance with the injected JSON wrapper.
        this.oidcLibWrapper = oidcFactory.createOidcLibWrapper(jsonWrapper);
        this.errorPageRenderer = errorPageRenderer;
        this.initiateOidcLogin = initiateOidcLogin;
    }


    @UnrestrictedAccess
    @Override
    protected void doGetKsso(final HttpServletRequestFacade req, final HttpServletResponseFacade resp) throws IOException {

        // In test mode the id is resolved through the test configuration lookup instead of the
        // normal one.
        final boolean isTest = TestUtils.isTest(req);
        final Optional<IdpConfiguration> maybeIdpConfig = AtlSpServletSupport.getSpId(req, PATH_PREFIX, PATH_POSTFIX)
                    .flatMap(id ->
                            isTest ?
                    atlSpServletSupport.getIdpConfigForTest(id) :
                    atlSpServletSupport.getIdpConfig(id));
        if (!maybeIdpConfig.isPresent()) {
            atlSpServletSupport.renderNotFound(req, resp);
        } else {
            // The username parameter may be null. It is stored in the session and, for OIDC, sent
            // as the login hint.
            final String loginHint = req.getParameter("username");
            SessionUtil.storeUsernameInSession(req, loginHint);
            WebSudoServlet.logIfWebsudoSessionStarted(req);
            final IdpConfiguration idpConfig = maybeIdpConfig.get();
            if (idpConfig.isOidc()) {
                final OidcIdpConfiguration oidcConfig = (OidcIdpConfiguration) idpConfig;
                final String callbackUrl = ResumeOidcLoginServlet.getCallbackUrl(applicationProperties);

                final String redirectTargetUrl = req.getParameter("target");
                // A domain hint is sent only for a hosted-domain provider with at least one known
                // domain, and then only the first domain the iterator yields.
                Iterator<String> knownDomainsIterator = idpConfig.getKnownDomains().iterator();
                String domainHint = null;
                if (idpConfig.isHostedDomain()
                        && knownDomainsIterator.hasNext()) {
                    domainHint = knownDomainsIterator.next();
                }
                // Check if this is a websudo session
                boolean isWebsudo = req.getSessionKsso().getAttribute("ForceAuthInitiated") != null;
                // The target parameter is handed on as the post-login redirect, and isWebsudo
                // marks a forced re-authentication started earlier in the session.
                final InitiateOidcLogin.OidcLoginResult result = initiateOidcLogin.run(oidcConfig, idpConfManager, callbackUrl, loginHint, domainHint, oidcDataCache, redirectTargetUrl, oidcLibWrapper, isTest, isWebsudo);
                if (result.isSuccess()) {
                    String idpRedirectUrl = result.getAuthorizationUrl();
                    log.debug("WebSudo isForceAuthn queryString: {}", req.getQueryString());
                    if (isWebsudo) {
                        // This indicates to the IdP that the user must log in again.
                        idpRedirectUrl += "&prompt=login&max_age=0";
                    }
                    resp.sendRedirect(idpRedirectUrl);
                } else {
                    // A failed OIDC initiation renders a 400 error page with the result's error
                    // and the requested URI.
                    errorPageRenderer.renderError(Response.Status.BAD_REQUEST, result.getError(), req.getRequestURI(), resp);
                }
            } else {

                final SamlIdpConfiguration samlConfig = (SamlIdpConfiguration) idpConfig;
                // Puts the provider's POST-binding choice on the request before the library flow
                // runs.
                req.setAttribute("usePostBinding", samlConfig.isUsePostBinding());


                super.doGetKsso(req, resp);
            }
        }
    }

    @UnrestrictedAccess
    @Override
    protected void doPostKsso(final HttpServletRequestFacade req, final HttpServletResponseFacade resp)
            throws IOException {
        // A path id with no service provider renders not found instead of reaching the library
        // POST handling.
        if (getServiceProviderSpi(req) == null) {
            atlSpServletSupport.renderNotFound(req, resp);
        } else {
            super.doPostKsso(req, resp);
        }
    }

    /**
     * Returns null when the path has no id or no service provider resolves for it.
     */
    protected ServiceProviderSpi getServiceProviderSpi(final HttpServletRequestFacade req) {

        return AtlSpServletSupport.getSpId(req, PATH_PREFIX, PATH_POSTFIX)
                .flatMap(atlSpServletSupport::getServiceProviderSpi)
                .orElse(null);
    }
}
