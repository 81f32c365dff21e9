/*
 * Exercises the plug-in's login servlets end to end with mock servlet requests: an OIDC round trip
 * against an in-process TestProvider, and SAML logins that check the AuthnRequests the plug-in
 * sends and the signed responses built here. Each test gives a TestPlugin a JSON array of identity
 * providers under KerbConfManager.IDENTITY_PROVIDERS. It then starts a login at AtlSpLoginServlet
 * and feeds the provider's answer to the callback or the same login path, checking redirect,
 * status and session. The SAML helpers share the SP entity id and one RSA key pair per test:
 * samlPlugin certifies the public key in the provider config and samlResponse signs with the
 * private key.
 */
package org.obredor.atlaskerb.saml.servlet;

import com.atlassian.sal.api.auth.SessionAuthenticationListener;
import com.obtetro.oidc.TestProvider;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

import javax.servlet.http.HttpServlet;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import okhttp3.HttpUrl;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.TestPlugin;
import org.obredor.atlaskerb.identityproviders.oidc.ResumeOidcLoginServlet;
import org.obredor.atlaskerb.saml.logout.SingleLogoutFilterTest;
import org.obredor.atlaskerb.utils.SessionUtil;
import org.obredor.atlaskerb.websudo.WebSudoServlet;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.obredor.atlaskerb.TestPlugin.request;

class IdpLoginServletsTest {
    private static final String LOGIN = "/plugins/servlet/no.obredor.saml/sp/";

    /**
     * JSON for one enabled OIDC provider with client id client and secret s, and the discovery URL
     * pasted in unescaped, so it must not hold a quote; the hostedDomain flag with its one known
     * domain is what the first test sees as hd=example.com.
     */
    static String oidcIdp(String discoveryUrl) {
        return "{\"id\":\"okta\",\"name\":\"Okta\",\"type\":\"oidc\",\"enabled\":true,\"clientId\":\"client\",\"clientSecret\":\"s\","
                + "\"workaround\":\"google\",\"hostedDomain\":true,\"knownDomains\":[\"example.com\"],\"discoveryUrl\":\"" + discoveryUrl + "\"}";
    }

    /**
     * Named get, but it sends whatever method the request carries, through service and its method
     * dispatch; a servlet of the given class is asked of the plugin on each call.
     */
    static MockHttpServletResponse get(TestPlugin plugin, Class<? extends HttpServlet> servlet, MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        plugin.create(servlet).service(request, response);
        return response;
    }

    /**
     * The XML of the SAMLRequest that a redirect-binding URL carries.
     */
    static String samlRequest(HttpUrl redirect) throws Exception {
        // The redirect binding carries the request as raw DEFLATE, then Base64; Inflater(true)
        // selects raw input with no zlib header, and closing the stream at the end of the try
        // finishes inflation before the bytes are read.
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        try (InflaterOutputStream out = new InflaterOutputStream(xml, new Inflater(true))) {
            out.write(Base64.getDecoder().decode(redirect.queryParameter("SAMLRequest")));
        }
        return xml.toString(StandardCharsets.UTF_8);
    }

    @Test
    void oidcLoginRedirectsToTheProviderAndItsCallbackLogsIn() throws Exception {
        try (TestProvider provider = new TestProvider()) {
            // The discovery URL is the TestProvider's, so discovery and the token answer below
            // both come from that provider.
            TestPlugin plugin = new TestPlugin(true).set(KerbConfManager.IDENTITY_PROVIDERS, "[" + oidcIdp(provider.discoveryUrl()) + "]");
            MockHttpSession session = new MockHttpSession();
            MockHttpServletRequest start = request("GET", LOGIN + "okta/login?username=alice&target=/browse/X-1");
            start.setSession(session);
            // The path segment after LOGIN picks the provider by id; username should come back as
            // login_hint, and target as the final redirect after the callback.
            HttpUrl authorize = HttpUrl.get(get(plugin, AtlSpLoginServlet.class, start).getRedirectedUrl());
            assertEquals(provider.issuer() + "/authorize", authorize.newBuilder().query(null).build().toString());
            assertEquals("client", authorize.queryParameter("client_id"));
            assertEquals("http://127.0.0.1:8080/app/plugins/servlet/no.obredor.oidc/callback", authorize.queryParameter("redirect_uri"));
            assertEquals("alice", authorize.queryParameter("login_hint"));
            assertEquals("example.com", authorize.queryParameter("hd"));
            assertEquals("openid email profile", authorize.queryParameter("scope"));

            // The provider is set to answer with a signed token whose claims are built from the
            // nonce the plug-in put in the authorize URL.
            provider.answerTokens(provider.sign(provider.claims(authorize.queryParameter("nonce")), false));
            // The callback carries the state from the authorize URL and a dummy code c, in the
            // start's session, so the login can be read from that session afterwards.
            MockHttpServletRequest callback = request("GET", ResumeOidcLoginServlet.CALLBACK_PATH + "?code=c&state=" + authorize.queryParameter("state"));
            callback.setSession(session);
            MockHttpServletResponse done = get(plugin, ResumeOidcLoginServlet.class, callback);
            assertEquals("/browse/X-1", done.getRedirectedUrl());
            assertEquals("alice", session.getAttribute(SessionAuthenticationListener.SESSION_USER));
            assertEquals("okta", session.getAttribute(SessionUtil.IDP_ID));
            assertTrue(session.getAttribute(SessionUtil.ID_TOKEN) != null);
            assertEquals("okta", done.getCookie(SessionUtil.IDP_ID_COOKIE).getValue());

            assertEquals(400, get(plugin, ResumeOidcLoginServlet.class, callback).getStatus(), "a state is used once");
            // A provider error reply with no state is refused with 400 as well.
            assertEquals(400, get(plugin, ResumeOidcLoginServlet.class, request("GET", "/cb?error=access_denied")).getStatus());

            // With the session logged in through the OIDC provider, web sudo redirects to that
            // provider's login under the /app context, with the target encoded as %2Fadmin.
            MockHttpServletRequest websudo = request("GET", "/plugins/servlet/no.obredor.saml/websudo?target=/admin");
            websudo.setSession(session);
            assertEquals("/app" + LOGIN + "okta/login?target=%2Fadmin", get(plugin, WebSudoServlet.class, websudo).getRedirectedUrl());
            // A new login in a session that is already logged in must make the provider
            // re-authenticate: the authorize URL ends with prompt=login&max_age=0.
            MockHttpServletRequest again = request("GET", LOGIN + "okta/login");
            again.setSession(session);
            assertTrue(get(plugin, AtlSpLoginServlet.class, again).getRedirectedUrl().endsWith("&prompt=login&max_age=0"));
        }
    }

    @Test
    void testLoginShowsTheProfileAndUnreachableProvidersFail() throws Exception {
        try (TestProvider provider = new TestProvider()) {
            TestPlugin plugin = new TestPlugin(true).set(KerbConfManager.IDENTITY_PROVIDERS, "[" + oidcIdp(provider.discoveryUrl()) + "]");
            // The bare test flag starts a login whose callback shows the claims instead of logging
            // anyone in; no session is set explicitly on either request here.
            HttpUrl authorize = HttpUrl.get(get(plugin, AtlSpLoginServlet.class, request("GET", LOGIN + "okta/login?test")).getRedirectedUrl());
            provider.answerTokens(provider.sign(provider.claims(authorize.queryParameter("nonce")), false));
            MockHttpServletRequest callback = request("GET", "/cb?code=c&state=" + authorize.queryParameter("state"));
            MockHttpServletResponse profile = get(plugin, ResumeOidcLoginServlet.class, callback);
            // The claims appear HTML-escaped, so each quote of the JSON is &quot;; the whole page
            // is the failure message.
            assertTrue(profile.getContentAsString().contains("&quot;preferred_username&quot;: &quot;alice&quot;"), profile.getContentAsString());
            // getSession(false) avoids creating a session just to inspect it; a null session and a
            // session without SESSION_USER both pass.
            assertNull(callback.getSession(false) == null ? null : callback.getSession(false).getAttribute(SessionAuthenticationListener.SESSION_USER));
        }
        // An unreachable discovery URL makes the login start fail with 400 instead of redirecting.
        TestPlugin plugin = new TestPlugin(true).set(KerbConfManager.IDENTITY_PROVIDERS, "[" + oidcIdp("http://127.0.0.1:9/none") + "]");
        assertEquals(400, get(plugin, AtlSpLoginServlet.class, request("GET", LOGIN + "okta/login")).getStatus());
    }

    @Test
    void samlLoginSendsAnAuthnRequest() throws Exception {
        // Two SAML providers share one SSO URL: adfs uses the default redirect binding, while post
        // sets usePostBinding and so answers with an HTML form.
        TestPlugin plugin = new TestPlugin(true).set(KerbConfManager.IDENTITY_PROVIDERS, "[{\"id\":\"adfs\",\"type\":\"saml\",\"enabled\":true,"
                + "\"ssoUrl\":\"https://idp.test/sso\"},{\"id\":\"post\",\"type\":\"saml\",\"enabled\":true,\"usePostBinding\":true,\"ssoUrl\":\"https://idp.test/sso\"}]");
        HttpUrl redirect = HttpUrl.get(get(plugin, AtlSpLoginServlet.class, request("GET", LOGIN + "adfs/login?target=/browse")).getRedirectedUrl());
        assertEquals("/browse", redirect.queryParameter("RelayState"));
        String authnRequest = samlRequest(redirect);
        // The AuthnRequest names the SSO URL as Destination, the provider's login path as consumer
        // URL, and that path without /login as Issuer, the value SP holds below.
        assertTrue(authnRequest.startsWith("<samlp:AuthnRequest ") && authnRequest.contains(" Destination=\"https://idp.test/sso\"")
                && authnRequest.contains("AssertionConsumerServiceURL=\"http://127.0.0.1:8080/app" + LOGIN + "adfs/login\"")
                && authnRequest.contains("<saml:Issuer>http://127.0.0.1:8080/app" + LOGIN + "adfs</saml:Issuer>"), authnRequest);
        // A POST without SAMLResponse also starts a login rather than being treated as a failed
        // response.
        assertTrue(get(plugin, AtlSpLoginServlet.class, request("POST", LOGIN + "adfs/login")).getRedirectedUrl().startsWith("https://idp.test/sso?SAMLRequest="));

        String form = get(plugin, AtlSpLoginServlet.class, request("GET", LOGIN + "post/login?target=/x")).getContentAsString();
        assertTrue(form.contains("action=\"https://idp.test/sso\"") && form.contains("name=\"RelayState\" value=\"/x\""), form);
        // The regex keeps only the SAMLRequest value; in the POST binding it is plain Base64 with
        // no deflate, so it decodes directly.
        String posted = form.replaceAll("(?s).*name=\"SAMLRequest\" value=\"([^\"]+)\".*", "$1");
        assertTrue(new String(Base64.getDecoder().decode(posted), StandardCharsets.UTF_8).contains("<saml:Issuer>"));

        // An unknown id and an empty one (sp//login) both give 404, for GET and for POST.
        for (String path : new String[] {LOGIN + "nope/login", LOGIN + "/login"}) {
            assertEquals(404, get(plugin, AtlSpLoginServlet.class, request("GET", path)).getStatus());
            assertEquals(404, get(plugin, AtlSpLoginServlet.class, request("POST", path)).getStatus());
        }
    }

    /**
     * The adfs entity id: the responses below use it as audience, and SP + /login as Destination
     * and Recipient.
     */
    private static final String SP = "http://127.0.0.1:8080/app" + LOGIN + "adfs";

    /**
     * A SAML response whose assertion the key signs, Base64 as the identity provider posts it;
     * tampered: its NameID changed to bob after signing.
     */
    static String samlResponse(PrivateKey key, String status, String audience, Instant notOnOrAfter, String nameId, boolean tampered)
            throws Exception {
        // status is the last segment of the StatusCode URN, e.g. Success or Requester;
        // Instant.toString writes notOnOrAfter as an ISO-8601 UTC time.
        String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
                + " ID=\"_r\" Version=\"2.0\" Destination=\"" + SP + "/login\"><samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:"
                + status + "\"/></samlp:Status><saml:Assertion ID=\"_a\" Version=\"2.0\"><saml:Subject><saml:NameID>" + nameId + "</saml:NameID>"
                + "<saml:SubjectConfirmation><saml:SubjectConfirmationData Recipient=\"" + SP + "/login\"/></saml:SubjectConfirmation></saml:Subject>"
                + "<saml:Conditions NotOnOrAfter=\"" + notOnOrAfter + "\"><saml:AudienceRestriction><saml:Audience>" + audience
                + "</saml:Audience></saml:AudienceRestriction></saml:Conditions><saml:AuthnStatement SessionIndex=\"s-1\"/></saml:Assertion></samlp:Response>";
        DocumentBuilderFactory parser = DocumentBuilderFactory.newInstance();
        // The XML signature API works on a namespace-aware DOM, which it needs to canonicalize the
        // saml and samlp elements.
        parser.setNamespaceAware(true);
        Document document = parser.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        // The assertion is the last child only because the string has no whitespace between
        // elements; any formatting would make it a text node and this cast would throw.
        Element assertion = (Element) document.getDocumentElement().getLastChild();
        // Marks ID as an ID attribute so the reference #_a resolves during signing, since a parse
        // without a schema does not know it.
        assertion.setIdAttribute("ID", true);
        XMLSignatureFactory signatures = XMLSignatureFactory.getInstance("DOM");
        // One reference to the assertion with a SHA-256 digest; the enveloped transform leaves the
        // Signature element, which goes inside the assertion, out of that digest.
        Reference reference = signatures.newReference("#_a", signatures.newDigestMethod(DigestMethod.SHA256, null),
                List.of(signatures.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
        // With the assertion as parent, DOMSignContext appends the Signature as its last child, so
        // only the assertion is signed, not the Response.
        signatures.newXMLSignature(signatures.newSignedInfo(signatures.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE,
                (C14NMethodParameterSpec) null), signatures.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(reference)), null)
                .sign(new DOMSignContext(key, assertion));
        StringWriter signed = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(signed));
        // Replacing the text after signing keeps the signature but breaks the assertion's digest;
        // only >alice< is matched, so with any other nameId the tampered flag has no effect.
        String posted = tampered ? signed.toString().replace(">alice<", ">bob<") : signed.toString();
        return Base64.getEncoder().encodeToString(posted.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The plug-in with SAML identity provider adfs, whose certificate is made for the keys.
     */
    static TestPlugin samlPlugin(KeyPair keys) throws Exception {
        X500Name idp = new X500Name("CN=idp");
        // Self-signed: subject and issuer are both CN=idp and the same key pair signs it, with
        // serial 1, valid from now for 86400000 ms (one day).
        byte[] certificate = new JcaX509v3CertificateBuilder(idp, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L),
                idp, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        // The DER certificate goes in as Base64, and singleLogout with sloUrl gives the logout
        // test somewhere to send its LogoutRequest; no ssoUrl is set.
        return new TestPlugin(true).set(KerbConfManager.IDENTITY_PROVIDERS, "[{\"id\":\"adfs\",\"type\":\"saml\",\"enabled\":true,"
                + "\"singleLogout\":true,\"sloUrl\":\"https://idp.test/slo\",\"certificate\":\"" + Base64.getEncoder().encodeToString(certificate) + "\"}]");
    }

    static MockHttpServletResponse post(TestPlugin plugin, String samlResponse, MockHttpSession session) throws Exception {
        // Posts to adfs's login path as the identity provider would, with RelayState /browse/X-1,
        // the redirect that a good response should produce.
        MockHttpServletRequest post = request("POST", LOGIN + "adfs/login");
        post.addParameter("SAMLResponse", samlResponse);
        post.addParameter("RelayState", "/browse/X-1");
        post.setSession(session);
        return get(plugin, AtlSpLoginServlet.class, post);
    }

    @Test
    void samlResponseLogsInAndLogoutSendsItsNameId() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        TestPlugin plugin = samlPlugin(keys);
        MockHttpSession session = new MockHttpSession();
        // Success, audience SP, valid for ten more minutes, NameID alice, untampered: the response
        // that each bad case below differs from.
        String response = samlResponse(keys.getPrivate(), "Success", SP, Instant.now().plusSeconds(600), "alice", false);
        assertEquals("/browse/X-1", post(plugin, response, session).getRedirectedUrl());
        assertEquals("alice", session.getAttribute(SessionAuthenticationListener.SESSION_USER));
        assertEquals("adfs", session.getAttribute(SessionUtil.IDP_ID));
        MockHttpServletRequest logout = request("GET", "/logout");
        logout.setSession(session);
        // Logout in the same session must redirect with a LogoutRequest naming alice and
        // SessionIndex s-1, both taken from the assertion that logged in.
        assertTrue(samlRequest(HttpUrl.get(SingleLogoutFilterTest.logout(plugin, logout, null).getRedirectedUrl())).contains("<saml:NameID>alice</saml:NameID><samlp:SessionIndex>s-1</samlp:SessionIndex>"));
    }

    @Test
    void badSamlResponsesLogNobodyIn() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        TestPlugin plugin = samlPlugin(keys);
        Instant later = Instant.now().plusSeconds(600);
        // Each response changes one thing from the good one: NameID tampered after signing,
        // another audience, expiry ten minutes past, status Requester, or NameID nobody.
        for (String response : List.of(samlResponse(keys.getPrivate(), "Success", SP, later, "alice", true),
                samlResponse(keys.getPrivate(), "Success", "https://other.test", later, "alice", false),
                samlResponse(keys.getPrivate(), "Success", SP, Instant.now().minusSeconds(600), "alice", false),
                samlResponse(keys.getPrivate(), "Requester", SP, later, "alice", false),
                samlResponse(keys.getPrivate(), "Success", SP, later, "nobody", false))) {
            // A new session per case, so no case can leave behind a user that hides another case's
            // failure.
            MockHttpSession session = new MockHttpSession();
            assertEquals(403, post(plugin, response, session).getStatus());
            assertNull(session.getAttribute(SessionAuthenticationListener.SESSION_USER));
        }
    }
}
