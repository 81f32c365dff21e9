package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;

import java.io.IOException;
import java.util.Optional;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.util.ErrorPageRenderer;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.springframework.stereotype.Component;

/**
 * Finds the identity provider that a request to the login servlet names.
 */
@Component
public class AtlSpServletSupport {
    private final IdpConfManager idpConfManager;
    private final ApplicationProperties applicationProperties;
    private final ErrorPageRenderer errorPageRenderer;

    @Inject
    public AtlSpServletSupport(IdpConfManager idpConfManager, @ComponentImport ApplicationProperties applicationProperties,
            ErrorPageRenderer errorPageRenderer) {
        this.idpConfManager = idpConfManager;
        this.applicationProperties = applicationProperties;
        this.errorPageRenderer = errorPageRenderer;
    }

    /**
     * The id between prefix and postfix in the internal path, when there is one.
     */
    public static Optional<String> getSpId(HttpServletRequest req, String prefix, String postfix) {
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
        return getIdpConfigForTest(id).filter(IdpConfiguration::isEnabled);
    }

    /**
     * Any configured identity provider, enabled or not.
     */
    public Optional<IdpConfiguration> getIdpConfigForTest(String id) {
        return Optional.ofNullable(idpConfManager.getIdentityProviderById(id));
    }

    /**
     * The service provider for an enabled SAML identity provider.
     */
    public Optional<ServiceProviderSpi> getServiceProviderSpi(String id) {
        String spUrl = StringUtils.removeEnd(applicationProperties.getBaseUrl(), "/") + IdpConfManager.SP_PATH + id;
        return getIdpConfig(id).filter(idp -> !idp.isOidc()).map(SamlIdpConfiguration.class::cast)
                .map(saml -> new ServiceProviderSpi() {
                    @Override
                    public String getSpEntityId() {
                        return spUrl;
                    }

                    @Override
                    public String getAssertionConsumerServiceUrl() {
                        return spUrl + "/acs";
                    }

                    @Override
                    public String getIdpSsoUrl() {
                        return saml.getSsoUrl();
                    }
                });
    }

    public void renderNotFound(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        errorPageRenderer.renderError(Response.Status.NOT_FOUND, "No such identity provider.", req.getRequestURI(), resp);
    }
}
