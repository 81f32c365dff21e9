/*
 * Builds a single StandaloneHostApp when the component is created, from host services imported
 * into the plug-in and the identity provider settings. That same instance is handed out on every
 * getInstance call.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.seraph.service.rememberme.RememberMeService;

import javax.inject.Inject;

import org.obredor.atlaskerb.saml.IdpConfManager;
import org.springframework.stereotype.Component;

/**
 * Gives the HostApp of the host the plug-in runs in.
 */
@Component
public class HostAppFactory {
    private final HostApp hostApp;

    @Inject
    public HostAppFactory(@ComponentImport ApplicationProperties applicationProperties,
            @ComponentImport UserManager userManager, @ComponentImport AuthenticationListener authenticationListener,
            @ComponentImport RememberMeService rememberMeService, @ComponentImport EventPublisher eventPublisher,
            IdpConfManager idpConfManager) {
        // No choice by product is made here: whatever host the plug-in runs in, the instance is a
        // StandaloneHostApp.
        this.hostApp = new StandaloneHostApp(applicationProperties, userManager, authenticationListener,
                rememberMeService, eventPublisher, idpConfManager);
    }

    public HostApp getInstance() {
        return hostApp;
    }
}
