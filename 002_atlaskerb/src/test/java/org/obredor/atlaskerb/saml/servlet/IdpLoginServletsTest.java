package org.obredor.atlaskerb.saml.servlet;

import com.atlassian.sal.api.auth.SessionAuthenticationListener;
import com.obtetro.oidc.TestProvider;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

import javax.servlet.http.HttpServlet;

import okhttp3.HttpUrl;

import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.TestPlugin;
import org.obredor.atlaskerb.identityproviders.oidc.ResumeOidcLoginServlet;
import org.obredor.atlaskerb.utils.SessionUtil;
import org.obredor.atlaskerb.websudo.WebSudoServlet;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.obredor.atlaskerb.TestPlugin.request;

class IdpLoginServletsTest {
    private static final String LOGIN = "/plugins/servlet/no.obredor.saml/sp/";

    static String oidcIdp(String discoveryUrl) {
        return "{\"id\":\"okta\",\"name\":\"Okta\",\"type\":\"oidc\",\"enabled\":true,\"clientId\":\"client\",\"clientSecret\":\"s\","
                + "\"workaround\":\"google\",\"hostedDomain\":true,\"knownDomains\":[\"example.com\"],\"discoveryUrl\":\"" + discoveryUrl + "\"}";
    }

    static MockHttpServletResponse get(TestPlugin plugin, Class<? extends HttpServlet> servlet, MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        plugin.create(servlet).service(request, response);
        return response;
    }

    @Test
    void oidcLoginRedirectsToTheProviderAndItsCallbackLogsIn() throws Exception {
        try (TestProvider provider = new TestProvider()) {
            TestPlugin plugin = new TestPlugin(true).set(KerbConfManager.IDENTITY_PROVIDERS, "[" + oidcIdp(provider.discoveryUrl()) + "]");
            MockHttpSession session = new MockHttpSession();
            MockHttpServletRequest start = request("GET", LOGIN + "okta/login?username=alice&target=/browse/X-1");
            start.setSession(session);
            HttpUrl authorize = HttpUrl.get(get(plugin, AtlSpLoginServlet.class, start).getRedirectedUrl());
            assertEquals(provider.issuer() + "/authorize", authorize.newBuilder().query(null).build().toString());
            assertEquals("client", authorize.queryParameter("client_id"));
            assertEquals("http://127.0.0.1:8080/app/plugins/servlet/no.obredor.oidc/callback", authorize.queryParameter("redirect_uri"));
            assertEquals("alice", authorize.queryParameter("login_hint"));
            assertEquals("example.com", authorize.queryParameter("hd"));
            assertEquals("openid email profile", authorize.queryParameter("scope"));

            provider.answerTokens(provider.sign(provider.claims(authorize.queryParameter("nonce")), false));
            MockHttpServletRequest callback = request("GET", ResumeOidcLoginServlet.CALLBACK_PATH + "?code=c&state=" + authorize.queryParameter("state"));
            callback.setSession(session);
            MockHttpServletResponse done = get(plugin, ResumeOidcLoginServlet.class, callback);
            assertEquals("/browse/X-1", done.getRedirectedUrl());
            assertEquals("alice", session.getAttribute(SessionAuthenticationListener.SESSION_USER));
            assertEquals("okta", session.getAttribute(SessionUtil.IDP_ID));
            assertTrue(session.getAttribute(SessionUtil.ID_TOKEN) != null);
            assertEquals("okta", done.getCookie(SessionUtil.IDP_ID_COOKIE).getValue());

            assertEquals(400, get(plugin, ResumeOidcLoginServlet.class, callback).getStatus(), "a state is used once");
            assertEquals(400, get(plugin, ResumeOidcLoginServlet.class, request("GET", "/cb?error=access_denied")).getStatus());

            MockHttpServletRequest websudo = request("GET", "/plugins/servlet/no.obredor.saml/websudo?target=/admin");
            websudo.setSession(session);
            assertEquals("/app" + LOGIN + "okta/login?target=%2Fadmin", get(plugin, WebSudoServlet.class, websudo).getRedirectedUrl());
            MockHttpServletRequest again = request("GET", LOGIN + "okta/login");
            again.setSession(session);
            assertTrue(get(plugin, AtlSpLoginServlet.class, again).getRedirectedUrl().endsWith("&prompt=login&max_age=0"));
        }
    }

    @Test
    void testLoginShowsTheProfileAndUnreachableProvidersFail() throws Exception {
        try (TestProvider provider = new TestProvider()) {
            TestPlugin plugin = new TestPlugin(true).set(KerbConfManager.IDENTITY_PROVIDERS, "[" + oidcIdp(provider.discoveryUrl()) + "]");
            HttpUrl authorize = HttpUrl.get(get(plugin, AtlSpLoginServlet.class, request("GET", LOGIN + "okta/login?test")).getRedirectedUrl());
            provider.answerTokens(provider.sign(provider.claims(authorize.queryParameter("nonce")), false));
            MockHttpServletRequest callback = request("GET", "/cb?code=c&state=" + authorize.queryParameter("state"));
            MockHttpServletResponse profile = get(plugin, ResumeOidcLoginServlet.class, callback);
            assertTrue(profile.getContentAsString().contains("&quot;preferred_username&quot;: &quot;alice&quot;"), profile.getContentAsString());
            assertNull(callback.getSession(false) == null ? null : callback.getSession(false).getAttribute(SessionAuthenticationListener.SESSION_USER));
        }
        TestPlugin plugin = new TestPlugin(true).set(KerbConfManager.IDENTITY_PROVIDERS, "[" + oidcIdp("http://127.0.0.1:9/none") + "]");
        assertEquals(400, get(plugin, AtlSpLoginServlet.class, request("GET", LOGIN + "okta/login")).getStatus());
    }

    @Test
    void samlLoginSendsAnAuthnRequest() throws Exception {
        TestPlugin plugin = new TestPlugin(true).set(KerbConfManager.IDENTITY_PROVIDERS, "[{\"id\":\"adfs\",\"type\":\"saml\",\"enabled\":true,"
                + "\"ssoUrl\":\"https://idp.test/sso\"},{\"id\":\"post\",\"type\":\"saml\",\"enabled\":true,\"usePostBinding\":true,\"ssoUrl\":\"https://idp.test/sso\"}]");
        HttpUrl redirect = HttpUrl.get(get(plugin, AtlSpLoginServlet.class, request("GET", LOGIN + "adfs/login?target=/browse")).getRedirectedUrl());
        assertEquals("/browse", redirect.queryParameter("RelayState"));
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        try (InflaterOutputStream out = new InflaterOutputStream(xml, new Inflater(true))) {
            out.write(Base64.getDecoder().decode(redirect.queryParameter("SAMLRequest")));
        }
        String authnRequest = xml.toString(StandardCharsets.UTF_8);
        assertTrue(authnRequest.startsWith("<samlp:AuthnRequest ") && authnRequest.contains(" Destination=\"https://idp.test/sso\"")
                && authnRequest.contains("AssertionConsumerServiceURL=\"http://127.0.0.1:8080/app" + LOGIN + "adfs/acs\"")
                && authnRequest.contains("<saml:Issuer>http://127.0.0.1:8080/app" + LOGIN + "adfs</saml:Issuer>"), authnRequest);
        assertTrue(get(plugin, AtlSpLoginServlet.class, request("POST", LOGIN + "adfs/login")).getRedirectedUrl().startsWith("https://idp.test/sso?SAMLRequest="));

        String form = get(plugin, AtlSpLoginServlet.class, request("GET", LOGIN + "post/login?target=/x")).getContentAsString();
        assertTrue(form.contains("action=\"https://idp.test/sso\"") && form.contains("name=\"RelayState\" value=\"/x\""), form);
        String posted = form.replaceAll("(?s).*name=\"SAMLRequest\" value=\"([^\"]+)\".*", "$1");
        assertTrue(new String(Base64.getDecoder().decode(posted), StandardCharsets.UTF_8).contains("<saml:Issuer>"));

        for (String path : new String[] {LOGIN + "nope/login", LOGIN + "/login"}) {
            assertEquals(404, get(plugin, AtlSpLoginServlet.class, request("GET", path)).getStatus());
            assertEquals(404, get(plugin, AtlSpLoginServlet.class, request("POST", path)).getStatus());
        }
    }
}
