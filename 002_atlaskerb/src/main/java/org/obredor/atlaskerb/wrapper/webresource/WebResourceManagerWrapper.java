/*
 * Passes web-resource requests through to the host's WebResourceManager, which is imported from
 * the host rather than created by the plug-in.
 */
package org.obredor.atlaskerb.wrapper.webresource;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.WebResourceManager;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class WebResourceManagerWrapper {
    private final WebResourceManager webResourceManager;

    @Inject
    public WebResourceManagerWrapper(@ComponentImport WebResourceManager webResourceManager) {
        this.webResourceManager = webResourceManager;
    }

    public void requireResource(String moduleCompleteKey) {
        // The complete module key is passed on unchanged, with no check here.
        webResourceManager.requireResource(moduleCompleteKey);
    }
}
