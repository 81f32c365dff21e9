/*
 * Checks the single logout filter: redirects to the session's OIDC or SAML provider, and the cases
 * that pass the request down. logout() stores the provider, user and ID token in the session, runs
 * one fresh filter, and asserts that exactly one of a redirect or a pass-down happened.
 */
package org.obredor.atlaskerb.saml.logout;

import com.obtetro.oidc.TestProvider;

import javax.servlet.http.Cookie;

import okhttp3.HttpUrl;

import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.TestPlugin;
import org.obredor.atlaskerb.utils.SessionUtil;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.obredor.atlaskerb.TestPlugin.request;

public class SingleLogoutFilterTest {
    /**
     * This SAML provider has single logout turned on and a logout URL, so a logout that reaches it
     * ends in a redirect.
     */
    private static final String SAML = "{\"id\":\"adfs\",\"type\":\"saml\",\"enabled\":true,\"singleLogout\":true,\"sloUrl\":\"https://idp.test/slo\"}";

    public static MockHttpServletResponse logout(TestPlugin plugin, MockHttpServletRequest request, String idpInSession) throws Exception {
        // With null, no session attributes are set, and the provider can then only come from
        // elsewhere, such as the cookie in the service desk test.
        if (idpInSession != null) {
            request.getSession().setAttribute(SessionUtil.IDP_ID, idpInSession);
            request.getSession().setAttribute(SessionUtil.IDP_USER, "alice");
            request.getSession().setAttribute(SessionUtil.ID_TOKEN, "id.token.1");
        }
        SingleLogoutFilter filter = plugin.create(SingleLogoutFilter.class);
        MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter("products", "jira");
        filter.init(config);
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, response, chain);
        assertEquals(response.getRedirectedUrl() == null, chain.getRequest() != null, "either redirected or passed down");
        return response;
    }

    @Test
    void logoutPageRedirectsToTheSessionsOidcIdp() throws Exception {
        try (TestProvider provider = new TestProvider()) {
            TestPlugin plugin = new TestPlugin(true).set(KerbConfManager.IDENTITY_PROVIDERS, "[{\"id\":\"okta\",\"type\":\"oidc\",\"enabled\":true,"
                    + "\"singleLogout\":true,\"clientId\":\"client\",\"discoveryUrl\":\"" + provider.discoveryUrl() + "\"}]");
            // The okta entry enables single logout and points at the test provider's discovery
            // document.
            HttpUrl oidc = HttpUrl.get(logout(plugin, request("GET", "/logout"), "okta").getRedirectedUrl());
            // With its query removed, the redirect is the provider's issuer followed by "/logout".
            assertEquals(provider.issuer() + "/logout", oidc.newBuilder().query(null).build().toString());
            // The hint is the ID token stored in the session by logout().
            assertEquals("id.token.1", oidc.queryParameter("id_token_hint"));
            assertEquals("client", oidc.queryParameter("client_id"));
            // The return URL is the absolute base URL plus /logout?slo=finished. The next test
            // shows that a request with slo=finished is passed down rather than redirected again.
            assertEquals("http://127.0.0.1:8080/app/logout?slo=finished", oidc.queryParameter("post_logout_redirect_uri"));
        }
    }

    @Test
    void finishedOptedOutOrIdpLessLogoutsPassDown() throws Exception {
        // noslo has a logout URL but does not turn single logout on.
        TestPlugin plugin = new TestPlugin(true).set(KerbConfManager.IDENTITY_PROVIDERS, "[" + SAML
                + ",{\"id\":\"noslo\",\"type\":\"saml\",\"enabled\":true,\"sloUrl\":\"https://idp.test/slo\"}]");
        // Each of these three queries keeps a session tied to adfs from being redirected.
        for (String pathAndQuery : new String[] {"/logout?slo=finished", "/logout?nosso", "/logout?nosaml=1"}) {
            assertNull(logout(plugin, request("GET", pathAndQuery), "adfs").getRedirectedUrl(), pathAndQuery);
        }
        // A provider without singleLogout is passed down, even with a logout URL.
        assertNull(logout(plugin, request("GET", "/logout"), "noslo").getRedirectedUrl());
        assertNull(logout(plugin, request("GET", "/logout"), null).getRedirectedUrl());
        // The portal page without logout=true is not a logout.
        assertNull(logout(plugin, request("GET", "/servicedesk/customer/portal/1"), "adfs").getRedirectedUrl());
    }

    @Test
    void serviceDeskLogoutKeepsItsUrlAndLogsOutOfTheCookiesIdp() throws Exception {
        TestPlugin plugin = new TestPlugin(true).set(KerbConfManager.IDENTITY_PROVIDERS, "[" + SAML + "]");
        MockHttpServletRequest request = request("GET", "/servicedesk/customer/portal/1?logout=true");
        // No provider is stored in the session, so the provider is taken from this cookie.
        request.setCookies(new Cookie(SessionUtil.IDP_ID_COOKIE, "adfs"));
        MockHttpServletResponse response = logout(plugin, request, null);
        // The SAML logout request is sent as a SAMLRequest query parameter on the provider's
        // logout URL.
        assertTrue(response.getRedirectedUrl().startsWith("https://idp.test/slo?SAMLRequest="));
        Cookie kept = response.getCookie(SingleLogoutFilter.SINGLE_LOGOUT_JSM_URL);
        assertNotNull(kept);
        // The cookie holds the portal path with its context path and without the query.
        assertEquals("/app/servicedesk/customer/portal/1", kept.getValue());
        assertEquals("/app/", kept.getPath());
        // The provider from the cookie is also written to the session.
        assertEquals("adfs", request.getSession().getAttribute(SessionUtil.IDP_ID));
    }
}
