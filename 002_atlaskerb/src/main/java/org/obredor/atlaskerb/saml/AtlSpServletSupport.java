/*
 * Links login servlet paths to configured identity providers and, for an enabled SAML provider,
 * builds the callbacks the SAML library uses. getSpId takes the id out of the path, getIdpConfig
 * looks it up and keeps it only if enabled, and getServiceProviderSpi wraps the provider's
 * settings with an entity id and consumer URL derived from the base URL. When a response is
 * accepted, the callback finds the user named by the NameID and logs them in. It then stores the
 * session identification that single logout reads later, and redirects to the relay state.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import java.io.IOException;
import java.security.Principal;
import java.util.Optional;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.util.ErrorPageRenderer;
import org.obredor.atlaskerb.saml.util.SessionIdentificationHelper;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.SessionUtil;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.obredor.samllib.validation.SAMLSessionIdentification;
import org.springframework.stereotype.Component;

/**
 * Finds the identity provider that a request to the login servlet names.
 */
@Component
public class AtlSpServletSupport {
    private final IdpConfManager idpConfManager;
    private final ApplicationProperties applicationProperties;
    private final ErrorPageRenderer errorPageRenderer;
    /**
     * Kept whole; the user lookup is taken from it at login time, not at construction.
     */
    private final RequireAdminServletDependencyBucket bucket;

    @Inject
    public AtlSpServletSupport(IdpConfManager idpConfManager, @ComponentImport ApplicationProperties applicationProperties,
            ErrorPageRenderer errorPageRenderer, RequireAdminServletDependencyBucket bucket) {
        this.idpConfManager = idpConfManager;
        this.applicationProperties = applicationProperties;
        this.errorPageRenderer = errorPageRenderer;
        this.bucket = bucket;
    }

    /**
     * The id between prefix and postfix in the internal path, when there is one.
     */
    public static Optional<String> getSpId(HttpServletRequest req, String prefix, String postfix) {
        // For example, prefix SP_PATH, postfix "/login" and path SP_PATH + "idp1/login" give
        // "idp1". An empty id or one with a slash, such as "a/b", gives empty.
        String path = HttpUrlUtils.getInternalPath(req);
        return path.startsWith(prefix) && path.endsWith(postfix)
                ? Optional.of(path.substring(prefix.length(), path.length() - postfix.length()))
                        .filter(id -> StringUtils.isNotEmpty(id) && !id.contains("/"))
                : Optional.empty();
    }

    /**
     * An enabled identity provider.
     */
    public Optional<IdpConfiguration> getIdpConfig(String id) {
        // A disabled provider is treated the same as a missing one.
        return getIdpConfigForTest(id).filter(IdpConfiguration::isEnabled);
    }

    /**
     * Any configured identity provider, enabled or not.
     */
    public Optional<IdpConfiguration> getIdpConfigForTest(String id) {
        // A null from the manager, meaning no such id, becomes empty.
        return Optional.ofNullable(idpConfManager.getIdentityProviderById(id));
    }

    /**
     * The service provider for an enabled SAML identity provider. Its login URL is also its
     * assertion consumer; a valid response logs in the host user that the NameID names.
     */
    public Optional<ServiceProviderSpi> getServiceProviderSpi(String id) {
        // Built even when no provider matches. For example, base "B/" and id "idp1" give "B" +
        // SP_PATH + "idp1", because the trailing slash is removed first.
        String spUrl = StringUtils.removeEnd(applicationProperties.getBaseUrl(), "/") + IdpConfManager.SP_PATH + id;
        // Only providers that are enabled and not OIDC reach the cast.
        return getIdpConfig(id).filter(idp -> !idp.isOidc()).map(SamlIdpConfiguration.class::cast)
                .map(saml -> new ServiceProviderSpi() {
                    @Override
                    public String getSpEntityId() {
                        return spUrl;
                    }

                    @Override
                    public String getAssertionConsumerServiceUrl() {
                        // Equals the entity id plus "/login", the same path that
                        // IdpConfManager.getServiceProviderLoginUrl gives.
                        return spUrl + "/login";
                    }

                    @Override
                    public String getIdpSsoUrl() {
                        return saml.getSsoUrl();
                    }

                    @Override
                    public String getIdpId() {
                        return id;
                    }

                    @Override
                    public String getIdpCertificate() {
                        return saml.getCertificate();
                    }

                    @Override
                    public void login(HttpServletRequestFacade req, HttpServletResponseFacade resp,
                            SAMLSessionIdentification identification, String relayState) throws IOException {
                        // The NameID is used directly as the host username.
                        Principal user = bucket.getUserLookupService().findUser(identification.getNameId());
                        if (user == null) {
                            // An unknown user gets the 403 error page, and no session is touched.
                            loginFailed(req, resp, "No user for NameID " + identification.getNameId());
                            return;
                        }
                        SessionUtil.logInThroughIdp(req, resp, user, id, bucket, applicationProperties);
                        // This stored identification is what SingleLogoutAppHelper later reads for
                        // the NameID and SessionIndex of its LogoutRequest.
                        req.getSessionKsso().setAttribute(SessionUtil.SAML_SESSION_IDENTIFICATION,
                                SessionIdentificationHelper.toJson(identification));
                        // A null or empty relay state sends the user to the context root.
                        resp.sendRedirect(StringUtils.defaultIfEmpty(relayState, req.getContextPath() + "/"));
                    }

                    @Override
                    public void loginFailed(HttpServletRequestFacade req, HttpServletResponseFacade resp, String error)
                            throws IOException {
                        // Every login failure is shown as a 403 page that carries the error and
                        // the request URI.
                        errorPageRenderer.renderError(Response.Status.FORBIDDEN, error, req.getRequestURI(), resp);
                    }
                });
    }

    public void renderNotFound(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Used when the path names no enabled provider.
        errorPageRenderer.renderError(Response.Status.NOT_FOUND, "No such identity provider.", req.getRequestURI(), resp);
    }
}
