/*
 * Checks the plug-in's host-page rules, its identity-provider settings read from stored JSON, and
 * its excluded-path and user-agent lists, each on a TestPlugin context whose settings are written
 * before the bean is fetched. The host is "jira" at context path /app, as TestPlugin sets it up.
 */
package org.obredor.atlaskerb;

import java.util.List;

import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.obredor.atlaskerb.TestPlugin.request;

class PluginRulesTest {
    /**
     * The okta entry is an enabled OIDC provider with instant redirect and one known domain. The
     * adfs entry is a disabled SAML provider with no "name" and no username claim, which lets the
     * test check the defaults the parser fills in.
     */
    static final String PROVIDERS = "[{\"id\":\"okta\",\"name\":\"Okta\",\"type\":\"oidc\",\"enabled\":true,\"instantRedirect\":true,"
            + "\"clientId\":\"client\",\"scopes\":[\"openid\"],\"knownDomains\":[\"example.com\"]},"
            + "{\"id\":\"adfs\",\"type\":\"saml\",\"enabled\":false,\"ssoUrl\":\"https://idp.test/sso\",\"usePostBinding\":true}]";

    @Test
    void hostPagesMappingAndProduct() {
        // An unlicensed plug-in is enough here, since none of these checks is expected to depend
        // on the licence.
        HostApp hostApp = new TestPlugin(false).bean(HostAppFactory.class).getInstance();
        assertTrue(hostApp.isProductMatch("jira"));
        assertFalse(hostApp.isProductMatch("confluence"));
        assertTrue(hostApp.isMainLoginPage(request("GET", "/login.jsp")));
        assertTrue(hostApp.isLogoutPage(request("GET", "/logout")));
        // The portal page counts as a service desk logout only with logout=true in its query. The
        // next line checks the same path without that parameter.
        assertTrue(hostApp.isJsmLogoutPage(request("GET", "/servicedesk/customer/portal/1?logout=true")));
        assertFalse(hostApp.isJsmLogoutPage(request("GET", "/servicedesk/customer/portal/1")));
        assertTrue(hostApp.isUpgradeWarningPage(request("GET", "/upgrade")));
        assertTrue(hostApp.isRestApi("/rest/api/2/myself"));
        assertTrue(hostApp.isRequestMapped(request("GET", "/login.jsp"), "/login.jsp"));
        // The root path is not counted as mapped, while the login page on the line above is.
        assertFalse(hostApp.isRequestMapped(request("GET", "/"), "/"));
        assertTrue(hostApp.isForceLoginRequestMapped(request("GET", "/browse/X-1")));
        // The plug-in's own service-provider login path for okta is left out of forced login,
        // unlike an ordinary issue page.
        assertFalse(hostApp.isForceLoginRequestMapped(request("GET", "/plugins/servlet/no.obredor.saml/sp/okta/login")));
        assertTrue(hostApp.isLoginRequest(request("POST", "/login.jsp?os_username=alice")));
        // The target comes from the decoded os_destination parameter that TestPlugin.request adds
        // to the request.
        assertEquals("/browse", hostApp.getRedirectTarget(request("GET", "/login.jsp?os_destination=/browse")));
        MockHttpServletRequest rest = request("GET", "/rest/api");
        rest.addHeader("Authorization", "Negotiate abc");
        // A Negotiate Authorization header makes REST try Kerberos, and the next line checks that
        // the same header does not start API-token authentication.
        assertTrue(hostApp.shouldTryKerberosForRest(rest, "/rest/api"));
        assertFalse(hostApp.shouldTryApiTokenAuthentication(rest));
    }

    @Test
    void identityProvidersFromStoredJson() {
        TestPlugin plugin = new TestPlugin(true).set(KerbConfManager.IDENTITY_PROVIDERS, PROVIDERS);
        IdpConfManager idps = plugin.bean(IdpConfManager.class);
        OidcIdpConfiguration okta = (OidcIdpConfiguration) idps.getIdentityProviderById("okta");
        assertTrue(okta.isOidc() && okta.isEnabled() && okta.isInstantRedirect());
        assertEquals("client", okta.getClientId());
        assertEquals(List.of("example.com"), okta.getKnownDomains());
        // Neither provider stores a username claim, so the value asserted here is the default.
        assertEquals("preferred_username", okta.getUsernameClaim());
        SamlIdpConfiguration adfs = (SamlIdpConfiguration) idps.getIdentityProviderById("adfs");
        assertFalse(adfs.isOidc() || adfs.isEnabled() || adfs.isInstantRedirect());
        assertTrue(adfs.isUsePostBinding());
        // adfs has no "name" in PROVIDERS, so its name falls back to its id.
        assertEquals("adfs", adfs.getName());
        assertNull(idps.getIdentityProviderById("nope"));
        // Only okta counts as active, because adfs is stored with enabled false.
        assertEquals(1, idps.countActiveProviders());
        // The login URL is the request's context path "/app", then the servlet path, then the
        // provider id.
        assertEquals("/app/plugins/servlet/no.obredor.saml/sp/okta/login", idps.getServiceProviderLoginUrl(request("GET", "/"), "okta"));
        assertTrue(idps.isLicenseValid());
        assertFalse(new TestPlugin(false).bean(IdpConfManager.class).isLicenseValid());
        // With no providers stored, the list comes back empty rather than null.
        assertEquals(List.of(), new TestPlugin(true).bean(IdpConfManager.class).getIdentityProviders());
    }

    @Test
    void excludedPathsAndDisabledUserAgents() {
        KerbConfManager conf = new TestPlugin(false)
                .set(KerbConfManager.REQUIRE_LOGIN_EXCLUDED_PATHS, "/status, /public*\n")
                .set(KerbConfManager.IDP_DISABLED_USER_AGENTS, "curl,Teams")
                .bean(KerbConfManager.class);
        // The stored text is split on commas and the newline, each entry is trimmed, and the
        // trailing empty entry is dropped, so two entries remain.
        assertEquals(List.of("/status", "/public*"), conf.getRequireLoginExcludedPaths());
        // "curl/8.0" matches the listed entry "curl", although the two strings are not equal.
        assertTrue(conf.isIdpDisabledUserAgent("curl/8.0"));
        assertFalse(conf.isIdpDisabledUserAgent("Mozilla/5.0"));
        // A request with no User-Agent is passed as null, and it counts as not disabled.
        assertFalse(conf.isIdpDisabledUserAgent(null));
        // No setting for this is stored in this context, yet the result is true.
        assertTrue(conf.isFederatedSsoEnabled());
    }
}
