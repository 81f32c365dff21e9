/*
 * Builds one SingleLogoutAppHelper when the container creates this component, and getInstance
 * returns that same instance to every caller. The helper gets the injected collaborators along
 * with an OIDC library wrapper made from the JsonWrapper.
 */
package org.obredor.atlaskerb.saml.logout;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;

import javax.inject.Inject;

import org.obredor.atlaskerb.identityproviders.oidc.OidcFactory;
import org.obredor.atlaskerb.saml.AtlSpServletSupport;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.springframework.stereotype.Component;

@Component
public class SingleLogoutAppHelperFactory {
    private final SingleLogoutAppHelper helper;

    @Inject
    public SingleLogoutAppHelperFactory(IdpConfManager idpConfManager, AtlSpServletSupport atlSpServletSupport,
            OidcFactory oidcFactory, JsonWrapper jsonWrapper, @ComponentImport ApplicationProperties applicationProperties) {
        // The OIDC wrapper is created once per factory, so the helper keeps that one wrapper for
        // as long as the factory lives.
        this.helper = new SingleLogoutAppHelper(idpConfManager, atlSpServletSupport,
                oidcFactory.createOidcLibWrapper(jsonWrapper), applicationProperties);
    }

    public SingleLogoutAppHelper getInstance() {
        return helper;
    }
}
