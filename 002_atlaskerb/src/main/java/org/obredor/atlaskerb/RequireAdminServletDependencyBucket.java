/*
 * Gathers four collaborators that servlets and filters use into one injectable component, so a
 * consumer takes a single constructor argument and reads them through getters. The HostApp is
 * resolved once, when the bucket is built, by asking the factory; the other three are kept exactly
 * as injected.
 */
package org.obredor.atlaskerb;

import javax.inject.Inject;

import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.springframework.stereotype.Component;

/**
 * The components most servlets and filters need, handed out together.
 */
@Component
public class RequireAdminServletDependencyBucket {
    private final KerbConfManager kerbConfManager;
    private final UserLookupService userLookupService;
    private final HostApp hostApp;
    private final IdpConfManager idpConfManager;

    @Inject
    public RequireAdminServletDependencyBucket(KerbConfManager kerbConfManager, UserLookupService userLookupService,
            HostAppFactory hostAppFactory, IdpConfManager idpConfManager) {
        this.kerbConfManager = kerbConfManager;
        this.userLookupService = userLookupService;
        // Taken from the factory here rather than injected directly, so every getHostApp call
        // returns this same instance.
        this.hostApp = hostAppFactory.getInstance();
        this.idpConfManager = idpConfManager;
    }

    public KerbConfManager getKerbConfManager() {
        return kerbConfManager;
    }

    public UserLookupService getUserLookupService() {
        return userLookupService;
    }

    public HostApp getHostApp() {
        return hostApp;
    }

    public IdpConfManager getIdpConfManager() {
        return idpConfManager;
    }
}
