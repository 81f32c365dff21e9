/*
 * Reads identity provider settings from the JSON array kept by the configuration manager and
 * answers questions about them, as well as checking the plugin licence. Every call parses the JSON
 * again, so answers follow the current settings and each list returned is new; nothing is cached
 * between calls.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicense;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.utils.ContextAware;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.obredor.atlaskerb.utils.SessionUtil;
import org.springframework.stereotype.Component;

/**
 * The identity providers, stored in the settings as a JSON array.
 */
@Component
public class IdpConfManager {
    /**
     * Where the login servlet of each identity provider lives: this, its id, then "/login".
     */
    public static final String SP_PATH = "/plugins/servlet/no.obredor.saml/sp/";
    private final KerbConfManager kerbConfManager;
    private final JsonWrapper jsonWrapper;
    private final PluginLicenseManager pluginLicenseManager;

    @Inject
    public IdpConfManager(KerbConfManager kerbConfManager, JsonWrapper jsonWrapper,
            @ComponentImport PluginLicenseManager pluginLicenseManager) {
        this.kerbConfManager = kerbConfManager;
        this.jsonWrapper = jsonWrapper;
        this.pluginLicenseManager = pluginLicenseManager;
    }

    public List<IdpConfiguration> getIdentityProviders() {
        // Parses the stored JSON afresh on every call.
        JSONArray providers = jsonWrapper.parseArray(kerbConfManager.getIdentityProvidersJson());
        return IntStream.range(0, providers.length()).mapToObj(providers::getJSONObject)
                .map(json -> "saml".equalsIgnoreCase(json.optString("type")) ? new SamlIdpConfiguration(json)
                        : new OidcIdpConfiguration(json))
                .collect(Collectors.toList());
    }

    public List<IdpConfiguration> getEnabledIdentityProviders() {
        return getIdentityProviders().stream().filter(IdpConfiguration::isEnabled).collect(Collectors.toList());
    }

    /**
     * Null when no provider has this id.
     */
    public IdpConfiguration getIdentityProviderById(String id) {
        // If two providers share an id, the first in stored order wins.
        return getIdentityProviders().stream().filter(idp -> idp.getId().equals(id)).findFirst().orElse(null);
    }

    public int countActiveProviders() {
        return getEnabledIdentityProviders().size();
    }

    public boolean isIdpSessionActive(HttpServletRequest req) {
        // getSession(false) avoids creating a session just to check for an IdP user.
        HttpSession session = req.getSession(false);
        return session != null && session.getAttribute(SessionUtil.IDP_USER) != null;
    }

    public boolean isAnyProviderForcingReLoginAfterLogout() {
        return getEnabledIdentityProviders().stream().anyMatch(IdpConfiguration::isForceReLoginAfterLogout);
    }

    public boolean isAnyProviderForcingReLoginAfterLogoutForJsm() {
        return getEnabledIdentityProviders().stream().anyMatch(IdpConfiguration::isForceReLoginAfterLogoutForJsm);
    }

    public boolean isFederatedSsoEnabled() {
        return kerbConfManager.isFederatedSsoEnabled();
    }

    public String getServiceProviderLoginUrl(HttpServletRequest req, String id) {
        // The same path the SAML service provider uses as its consumer URL, made relative to the
        // request's context.
        return ContextAware.of(req).path(SP_PATH + id + "/login");
    }

    public boolean isLicenseValid() {
        // No licence counts as invalid.
        return pluginLicenseManager.getLicense().map(PluginLicense::isValid).orElse(false);
    }
}
