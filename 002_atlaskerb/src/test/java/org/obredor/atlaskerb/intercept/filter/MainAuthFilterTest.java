/*
 * Runs the main authentication filter against a real Kerberos KDC started once for the class, and
 * against an OIDC test provider. Each run builds a fresh filter from a TestPlugin, initialises it
 * with a products parameter and filters one request. The result is read from three places: whether
 * the chain was called (the request was passed down), the response status, headers or redirect,
 * and the session user. Kerberos, username-header, API-token, REST-blocking, pass-through and
 * login-page rules are covered.
 */
package org.obredor.atlaskerb.intercept.filter;

import com.atlassian.plugin.webresource.RequestWebResourceManager;
import com.atlassian.sal.api.auth.SessionAuthenticationListener;
import com.obtetro.oidc.TestProvider;

import java.io.File;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;

import org.apache.kerby.kerberos.kerb.client.JaasKrbUtil;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.TestPlugin;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.obredor.atlaskerb.TestPlugin.request;

class MainAuthFilterTest {
    /**
     * The same name is the GSS target in negotiate() and the service principal that kerberos()
     * stores in the settings.
     */
    private static final String SERVICE = "HTTP/localhost@EXAMPLE.COM";
    /**
     * The KDC and keytab are static, so every test in the class shares one KDC and one set of
     * keys.
     */
    private static SimpleKdcServer kdc;
    private static File keytab;

    @BeforeAll
    static void startKdc() throws Exception {
        File dir = Files.createTempDirectory("kdc").toFile();
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setKdcHost("localhost");
        kdc.setKdcRealm("EXAMPLE.COM");
        kdc.setAllowUdp(false);
        // Port 0 picks a free port. The socket is closed before the KDC binds to that port, and
        // with UDP off the KDC uses TCP only.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            kdc.setKdcTcpPort(socket.getLocalPort());
        }
        kdc.init();
        kdc.start();
        // The JDK's Kerberos reads its realm and KDC address from the krb5.conf in the KDC's work
        // directory. This property must be set before negotiate() runs.
        System.setProperty("java.security.krb5.conf", new File(dir, "krb5.conf").getPath());
        keytab = new File(dir, "test.keytab");
        // One keytab holds the keys of the service and of both clients. carol gets valid tickets
        // but is not a user in TestPlugin, which only has alice and bob.
        kdc.createAndExportPrincipals(keytab, SERVICE, "alice@EXAMPLE.COM", "carol@EXAMPLE.COM");
    }

    @AfterAll
    static void stopKdc() throws Exception {
        kdc.stop();
    }

    /**
     * A client's SPNEGO token for the service, from a ticket the KDC issued.
     */
    private static String negotiate(String client) throws Exception {
        // The login uses the client's key from the shared keytab, so no password is needed.
        Subject subject = JaasKrbUtil.loginUsingKeytab(client, keytab);
        byte[] token = Subject.doAs(subject, (PrivilegedExceptionAction<byte[]>) () -> {
            GSSManager manager = GSSManager.getInstance();
            // The target name is read as a Kerberos principal name and the mechanism is SPNEGO,
            // which gives a token for a Negotiate header. The null credential means the client's
            // default credential, taken from the Subject.
            GSSContext context = manager.createContext(manager.createName(SERVICE, new Oid("1.2.840.113554.1.2.2.1")),
                    new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
            // Only the first token is produced, from empty input. The test sends this one token
            // and never reads a reply.
            return context.initSecContext(new byte[0], 0, 0);
        });
        return "Negotiate " + Base64.getEncoder().encodeToString(token);
    }

    /**
     * Gives the plug-in the keytab path and the service principal. It changes and returns the same
     * plug-in.
     */
    private static TestPlugin kerberos(TestPlugin plugin) {
        return plugin.set(KerbConfManager.KERBEROS_KEYTAB, keytab.getPath()).set(KerbConfManager.KERBEROS_SERVICE_PRINCIPAL, SERVICE);
    }

    /**
     * "jira" matches the product name that TestPlugin's application properties report.
     */
    private static MockFilterChain run(TestPlugin plugin, MockHttpServletRequest request, MockHttpServletResponse response) throws Exception {
        return run(plugin, "jira", request, response);
    }

    private static MockFilterChain run(TestPlugin plugin, String products, MockHttpServletRequest request, MockHttpServletResponse response) throws Exception {
        // A new filter is built on every run, so a setting changed between runs is seen by the
        // next filter.
        AtlasKerberosMainAuthFilter filter = plugin.create(AtlasKerberosMainAuthFilter.class);
        MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter("products", products);
        filter.init(config);
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, response, chain);
        return chain;
    }

    /**
     * getSession(false) keeps this check from creating a session. Without one, the result is null.
     */
    private static String user(MockHttpServletRequest request) {
        return request.getSession(false) == null ? null
                : (String) request.getSession(false).getAttribute(SessionAuthenticationListener.SESSION_USER);
    }

    @Test
    void kerberosLogsInTheTokensUser() throws Exception {
        TestPlugin plugin = kerberos(new TestPlugin(true));
        MockHttpServletRequest request = request("GET", "/login.jsp?os_destination=/browse");
        request.addHeader("Authorization", negotiate("alice@EXAMPLE.COM"));
        MockHttpServletResponse response = new MockHttpServletResponse();
        run(plugin, request, response);
        assertEquals("alice", user(request));
        assertEquals("false", response.getHeader("Persistent-Auth"));
        // After the login, the redirect goes to the os_destination target.
        assertEquals("/browse", response.getRedirectedUrl());
    }

    @Test
    void kerberosChallengesFailsBadTokensAndUnknownUsers() throws Exception {
        TestPlugin plugin = kerberos(new TestPlugin(true));
        MockHttpServletResponse challenged = new MockHttpServletResponse();
        // Without an Authorization header, the chain is still called so the login page renders,
        // and the same response carries a 401 with a bare Negotiate challenge.
        assertNotNull(run(plugin, request("GET", "/login.jsp"), challenged).getRequest(), "the login page renders");
        assertEquals(401, challenged.getStatus());
        assertEquals("Negotiate", challenged.getHeader("WWW-Authenticate"));

        // The two cases are a fixed Negotiate value that this KDC never issued, and a valid ticket
        // for carol, who is not a user. Both stop the chain, return 401 and set no session user.
        for (String authorization : List.of("Negotiate bm90LWEtdG9rZW4=", negotiate("carol@EXAMPLE.COM"))) {
            MockHttpServletRequest request = request("GET", "/login.jsp");
            request.addHeader("Authorization", authorization);
            MockHttpServletResponse response = new MockHttpServletResponse();
            assertNull(run(plugin, request, response).getRequest());
            assertEquals(401, response.getStatus());
            assertNull(user(request));
        }
    }

    @Test
    void usernameHeaderLogsInKnownUsers() throws Exception {
        // The setting gives the name of the header whose value is taken as the user name.
        TestPlugin plugin = new TestPlugin(true).set(KerbConfManager.USERNAME_HEADER, "X-Remote-User");
        MockHttpServletRequest request = request("GET", "/rest/api/2/myself");
        request.addHeader("X-Remote-User", "bob");
        assertNotNull(run(plugin, request, new MockHttpServletResponse()).getRequest());
        assertEquals("bob", user(request));
        MockHttpServletRequest otherBob = request("GET", "/rest/api/2/myself");
        otherBob.addHeader("X-Remote-User", "bob@elsewhere.example");
        run(plugin, otherBob, new MockHttpServletResponse());
        assertNull(user(otherBob), "a name with @ is not cut");

        MockHttpServletRequest unknown = request("GET", "/rest/api/2/myself");
        unknown.addHeader("X-Remote-User", "mallory");
        MockHttpServletResponse response = new MockHttpServletResponse();
        run(plugin, unknown, response);
        // A name the user manager does not know gets a 401.
        assertEquals(401, response.getStatus());
        assertNull(user(unknown));
    }

    @Test
    void apiTokenLogsInTheTokensUser() throws Exception {
        try (TestProvider provider = new TestProvider()) {
            // The JSON is left open so that later variants can append fields before the closing
            // "}]".
            String idp = "[{\"id\":\"okta\",\"type\":\"oidc\",\"enabled\":true,"
                    + "\"apiToken\":true,\"clientId\":\"client\",\"clientSecret\":\"s\",\"discoveryUrl\":\"" + provider.discoveryUrl() + "\"";
            TestPlugin plugin = new TestPlugin(true).set(KerbConfManager.IDENTITY_PROVIDERS, idp + "}]");
            MockHttpServletRequest request = request("GET", "/rest/api/2/myself");
            // A token signed by the test provider logs in alice.
            request.addHeader("Authorization", "Bearer " + provider.sign(provider.claims("n"), false));
            assertNotNull(run(plugin, request, new MockHttpServletResponse()).getRequest());
            assertEquals("alice", user(request));

            MockHttpServletRequest forged = request("GET", "/rest/api/2/myself");
            // The value has three dot-separated parts but was not signed by the provider, and it
            // gets a 401.
            forged.addHeader("Authorization", "Bearer a.b.c");
            MockHttpServletResponse response = new MockHttpServletResponse();
            run(plugin, forged, response);
            assertEquals(401, response.getStatus());

            // This setting is written after the earlier runs, and the next filter reads it. The
            // provider is then set to answer "not active", so a token signed like the first one
            // logs nobody in.
            plugin.set(KerbConfManager.IDENTITY_PROVIDERS, idp + ",\"introspectionMethod\":\"introspection\"}]");
            provider.introspectionResponse = TestProvider.json("{\"active\":false}");
            MockHttpServletRequest revoked = request("GET", "/rest/api/2/myself");
            revoked.addHeader("Authorization", "Bearer " + provider.sign(provider.claims("n"), false));
            run(plugin, revoked, new MockHttpServletResponse());
            assertNull(user(revoked), "the provider answered that the token is not active");
        }
    }

    @Test
    void restCallsAreBlockedWithoutLoginOrWithPasswords() throws Exception {
        // Login is required for every path, and REST calls may not authenticate with a password.
        TestPlugin plugin = new TestPlugin(true).set(KerbConfManager.REQUIRE_LOGIN, "true").set(KerbConfManager.REQUIRE_API_TOKEN_FOR_REST, "true");
        MockHttpServletResponse anonymous = new MockHttpServletResponse();
        run(plugin, request("GET", "/rest/api/2/issue/X-1"), anonymous);
        assertEquals(401, anonymous.getStatus());
        // The JSON body is sent as the error message of the 401.
        assertEquals("{ \"message\": \"Unauthenticated access denied.\" }", anonymous.getErrorMessage());

        MockHttpServletRequest basic = request("GET", "/rest/api/2/issue/X-1");
        // alice's correct password is refused for REST: the chain is not called and the status is
        // 401.
        basic.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice-pw".getBytes()));
        MockHttpServletResponse blocked = new MockHttpServletResponse();
        assertNull(run(plugin, basic, blocked).getRequest());
        assertEquals(401, blocked.getStatus());

        // The pattern is written in upper case and ends in '*', yet it still excludes
        // "/rest/api/2/issue/X-1".
        plugin.set(KerbConfManager.REQUIRE_LOGIN_EXCLUDED_PATHS, "/REST/api/2/issue*");
        assertNotNull(run(plugin, request("GET", "/rest/api/2/issue/X-1"), new MockHttpServletResponse()).getRequest());
    }

    @Test
    void requestsPassDownUntouched() throws Exception {
        TestPlugin plugin = kerberos(new TestPlugin(true));
        MockHttpServletResponse response = new MockHttpServletResponse();
        // With products "confluence", which does not match the "jira" host, the filter passes the
        // request down without a challenge.
        assertNotNull(run(plugin, "confluence", request("GET", "/login.jsp"), response).getRequest());
        assertEquals(200, response.getStatus());

        MockHttpServletRequest loggedIn = request("GET", "/login.jsp");
        // A session that already has a user is passed down with no challenge.
        loggedIn.getSession().setAttribute(SessionAuthenticationListener.SESSION_USER, "bob");
        response = new MockHttpServletResponse();
        assertNotNull(run(plugin, loggedIn, response).getRequest());
        assertEquals(200, response.getStatus());

        // nokerberosSession gives 200 with no challenge. The next request shares this session and
        // sends kerberosSession, and the 401 challenge comes back.
        MockHttpServletRequest off = request("GET", "/login.jsp?nokerberosSession");
        response = new MockHttpServletResponse();
        run(plugin, off, response);
        assertEquals(200, response.getStatus());
        MockHttpServletRequest on = request("GET", "/login.jsp?kerberosSession");
        on.setSession(off.getSession());
        response = new MockHttpServletResponse();
        run(plugin, on, response);
        assertEquals(401, response.getStatus());

        MockHttpServletRequest unlicensed = request("GET", "/login.jsp");
        unlicensed.addHeader("Authorization", negotiate("alice@EXAMPLE.COM"));
        response = new MockHttpServletResponse();
        // On an unlicensed plug-in, even a valid ticket is ignored: the request is passed down
        // with 200 and no user is set.
        assertNotNull(run(kerberos(new TestPlugin(false)), unlicensed, response).getRequest());
        assertEquals(200, response.getStatus());
        assertNull(user(unlicensed));
    }

    @Test
    void loginPageDisablesPasswordsAndRedirectsToTheIdp() throws Exception {
        TestPlugin plugin = new TestPlugin(true).set(KerbConfManager.DISABLE_TRADITIONAL_LOGIN, "true");
        MockHttpServletRequest page = request("GET", "/login.jsp");
        run(plugin, page, new MockHttpServletResponse());
        // The login page gets the web resource that takes the password form away.
        assertEquals(List.of("org.obredor.atlaskerb:entrypoint-disable-login"), RequestWebResourceManager.getRequiredResources(page));
        MockHttpServletResponse refused = new MockHttpServletResponse();
        // A POST login with os_username is refused with 401 until the user is listed in
        // TRADITIONAL_LOGIN_USERS, as the next two lines show.
        assertNull(run(plugin, request("POST", "/login.jsp?os_username=alice"), refused).getRequest());
        assertEquals(401, refused.getStatus());
        plugin.set(KerbConfManager.TRADITIONAL_LOGIN_USERS, "alice");
        assertNotNull(run(plugin, request("POST", "/login.jsp?os_username=alice"), new MockHttpServletResponse()).getRequest());

        // An enabled OIDC provider with instant redirect, a hosted domain and one known domain is
        // added to the settings.
        plugin.set(KerbConfManager.IDENTITY_PROVIDERS, "[{\"id\":\"okta\",\"type\":\"oidc\",\"enabled\":true,\"instantRedirect\":true,"
                + "\"hostedDomain\":true,\"knownDomains\":[\"example.com\"]}]");
        MockHttpServletResponse redirect = new MockHttpServletResponse();
        run(plugin, request("GET", "/login.jsp?os_destination=/browse/X-1"), redirect);
        // The redirect is written into the page body, not a Location header. The target is
        // URL-encoded, the known domain is sent as hd, and '&' is HTML-escaped as &amp;.
        assertTrue(redirect.getContentAsString().contains(
                "URL='/app/plugins/servlet/no.obredor.saml/sp/okta/login?target=%2Fbrowse%2FX-1&amp;hd=example.com'"), redirect.getContentAsString());
        // nosso skips the resource that removes the password form, even though traditional login
        // is disabled.
        MockHttpServletRequest noSso = request("GET", "/login.jsp?nosso");
        run(plugin, noSso, new MockHttpServletResponse());
        assertEquals(List.of(), RequestWebResourceManager.getRequiredResources(noSso));
    }
}
