/*
 * Drives every public OidcLib call against a fresh TestProvider on 127.0.0.1. Each test checks
 * both the data returned and the HTTP requests the provider recorded. Most tests start from
 * discovered(), which runs real discovery and then puts extra keys on top. Failures are recognised
 * by the bracketed error code that starts each Left message.
 */
package com.obtetro.oidc;

import io.jsonwebtoken.Claims;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.control.Either;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OidcLibTest {
    /**
     * One plain client serves all tests; only the GitHub test uses provider.routedClient()
     * instead.
     */
    private final OkHttpClient client = new OkHttpClient();
    private TestProvider provider;

    @BeforeEach
    void start() throws Exception {
        // A new provider for each test gives each test its own port, keys and canned answers.
        provider = new TestProvider();
    }

    @AfterEach
    void stop() throws Exception {
        provider.close();
    }

    /**
     * Builds data as it stands after discovery, with state "state-1" and nonce "nonce-1", which
     * the resume tests pass back and sign into ID tokens. The extra argument holds alternating
     * keys and values, for example ("is_websudo", true).
     */
    private OidcData discovered(Object... extra) {
        // The secret contains '+' and ':' so the tests can see how each auth method encodes it.
        HashMap<String, Object> data = HashMap.of("client_id", "client", "client_secret", "s3+cret:x",
                "discovery_url", provider.discoveryUrl(), "redirect_uri", "http://127.0.0.1/callback",
                "state", "state-1", "nonce", "nonce-1");
        // The call to get() throws if discovery returns Left, which fails the test before any
        // assertion runs.
        OidcData discovered = OidcLib.discovery(OidcData.of(data), client).get();
        // Steps two at a time, so extra must have an even length; otherwise the last key reads
        // past the end of the array.
        for (int i = 0; i < extra.length; i += 2) {
            discovered = discovered.update((String) extra[i], extra[i + 1]);
        }
        return discovered;
    }

    private static Map<String, String> query(String url) {
        HttpUrl parsed = HttpUrl.get(url);
        // Turns the query into a map from each name to its first value, so assertions do not
        // depend on parameter order.
        return parsed.queryParameterNames().stream().collect(java.util.stream.Collectors.toMap(n -> n, parsed::queryParameter));
    }

    @Test
    void discoveryCopiesTheDocumentIntoTheData() {
        // Each top-level field of the discovery document becomes a data key of the same name.
        OidcData data = discovered();
        assertEquals(provider.issuer(), data.get("issuer").get());
        assertEquals(provider.issuer() + "/token", data.get("token_endpoint").get());
        assertEquals(provider.issuer() + "/jwks", data.get("jwks_uri").get());
        assertEquals(provider.issuer() + "/logout", data.get("end_session_endpoint").get());
    }

    @Test
    void authorizationUrlCarriesTheParametersAndWorkaroundHints() {
        // The data has no state and no nonce, so authorization must create both. The domain_hint
        // must be dropped when no workaround is set.
        OidcData data = OidcData.of(HashMap.of("authorization_endpoint", "https://idp.test/auth", "client_id", "client",
                "redirect_uri", "https://app.test/cb", "login_hint", "alice", "domain_hint", "example.com"));
        // The scope list repeats " openid" with a leading space, and the expected scope is "openid
        // email", so names are trimmed and duplicates dropped.
        Map<String, String> generic = query(OidcLib.authorization(data, List.of("openid", "email", " openid")).get().get("authorization_url").get());
        assertEquals("client", generic.get("client_id"));
        assertEquals("https://app.test/cb", generic.get("redirect_uri"));
        assertEquals("alice", generic.get("login_hint"));
        assertEquals("openid email", generic.get("scope"));
        assertEquals("code", generic.get("response_type"));
        // The random state and nonce are only checked for length, more than 40 characters each.
        assertTrue(generic.get("state").length() > 40 && generic.get("nonce").length() > 40);
        assertNull(generic.get("domain_hint"), "no workaround, no domain hint");

        // The same domain_hint value is sent as domain_hint with the azure_ad workaround and as hd
        // with the google workaround.
        assertEquals("example.com", query(OidcLib.authorization(data.update("workaround", "azure_ad"), List.of("openid")).get().get("authorization_url").get()).get("domain_hint"));
        assertEquals("example.com", query(OidcLib.authorization(data.update("workaround", "google"), List.of("openid")).get().get("authorization_url").get()).get("hd"));
        // With the adfs workaround, require_amr is sent as amr_values.
        Map<String, String> adfs = query(OidcLib.authorization(data.update("workaround", "adfs").update("require_amr", "mfa"), List.of("openid")).get().get("authorization_url").get());
        assertEquals("mfa", adfs.get("amr_values"));
        // The github workaround ignores the configured authorization_endpoint and uses GitHub's
        // own authorize address.
        String github = OidcLib.authorization(data.update("workaround", "github"), List.of("user:email")).get().get("authorization_url").get();
        assertTrue(github.startsWith("https://github.com/login/oauth/authorize?"), github);
    }

    @Test
    void resumeWithBasicAuthAnRsaIdTokenAndJsonUserinfo() throws Exception {
        // The token answer carries an RS256 ID token whose nonce matches the one in the data.
        provider.answerTokens(provider.sign(provider.claims("nonce-1"), false));
        provider.userinfoResponse = TestProvider.json("{\"sub\":\"alice\",\"email\":\"alice@example.com\"}");
        OidcData data = OidcLib.resume(discovered(), "state-1", "code-1", client).get();

        JSONObject profile = data.get("profile", JSONObject.class).get();
        // preferred_username comes only from the ID token claims and email only from userinfo, so
        // the profile holds both merged.
        assertEquals("alice", profile.getString("preferred_username"));
        assertEquals("alice@example.com", profile.getString("email"));
        // Discovery advertises no auth methods, and the method recorded is client_secret_basic.
        assertEquals("client_secret_basic", data.get("auth_method_used").get());
        RecordedRequest token = provider.take("/token");
        // Basic credentials carry the form-encoded secret, so "s3+cret:x" is sent as
        // "s3%2Bcret%3Ax" before Base64.
        assertEquals(okhttp3.Credentials.basic("client", "s3%2Bcret%3Ax"), token.getHeader("Authorization"));
        assertTrue(token.getBody().readUtf8().contains("code=code-1"));
        assertEquals("Bearer access-1", provider.take("/userinfo").getHeader("Authorization"));

        // Switches both the JWKS alg and the signature to PS384. The second resume only has to
        // succeed.
        provider.rsaAlg = "PS384";
        provider.answerTokens(provider.sign(provider.claims("nonce-1"), false));
        assertTrue(OidcLib.resume(discovered(), "state-1", "c", client).isRight());
    }

    @Test
    void resumeWithPostOrNoAuthAnEcIdTokenAndJwtUserinfo() throws Exception {
        // The ID token is signed with the EC key (ES256), and userinfo is answered as a signed JWT
        // rather than JSON.
        provider.answerTokens(provider.sign(provider.claims("nonce-1"), true));
        provider.userinfoResponse = new MockResponse().setHeader("Content-Type", "application/jwt")
                .setBody(provider.sign(Map.of("sub", "alice", "groups", "admins", "exp", System.currentTimeMillis() / 1000 + 60), true));
        // When only client_secret_post is advertised, the secret moves into the form body,
        // form-encoded there as well.
        OidcData post = OidcLib.resume(discovered("token_endpoint_auth_methods_supported", new JSONArray().put("client_secret_post")), "state-1", "c", client).get();
        assertEquals("admins", post.get("profile", JSONObject.class).get().getString("groups"));
        assertTrue(provider.take("/token").getBody().readUtf8().contains("client_secret=s3%2Bcret%3Ax"));

        // When only "none" is advertised, auth_method_used reads "none". The validated ID token
        // claims are kept under "claims".
        OidcData none = OidcLib.resume(discovered("token_endpoint_auth_methods_supported", new JSONArray().put("none")), "state-1", "c", client).get();
        assertEquals("none", none.get("auth_method_used").get());
        assertEquals("alice", none.get("claims", Claims.class).get().getSubject());
    }

    @Test
    void resumeThroughGithub() throws Exception {
        // GitHub's token endpoint is answered with form-encoded pairs, not JSON.
        provider.tokenResponse = new MockResponse().setBody("access_token=gho_1&scope=user");
        provider.userinfoResponse = TestProvider.json("{\"login\":\"alice\"}");
        // No discovery is run here: the github workaround needs only client data, and routedClient
        // sends GitHub's fixed addresses to the provider.
        OidcData data = OidcData.of(HashMap.of("workaround", "github", "client_id", "client", "client_secret", "s", "redirect_uri", "https://app.test/cb"));
        // The state passed is empty, and the data holds no state.
        JSONObject profile = OidcLib.resume(data, "", "code-1", provider.routedClient()).get().get("profile", JSONObject.class).get();
        assertEquals("alice", profile.getString("login"));
        assertEquals("alice@example.com", profile.getString("email"));
        // GitHub calls use the "token" authorization scheme instead of Bearer.
        assertEquals("token gho_1", provider.take("/user").getHeader("Authorization"));
    }

    @Test
    void resumeRejectsBadAnswersAndTokens() {
        // This one mutable claims map is changed step by step below, and each step is signed again
        // and set as the new token answer.
        Map<String, Object> claims = provider.claims("nonce-1");
        // A state other than "state-1" is rejected.
        assertError("OIDC-IQ1QPNB9NK", OidcLib.resume(discovered(), "other", "c", client));

        // A 400 from the token endpoint gives its own error code.
        provider.tokenResponse = new MockResponse().setResponseCode(400);
        assertError("OIDC-95FRPX2LAY", OidcLib.resume(discovered(), "state-1", "c", client));

        claims.put("iss", "https://evil.test");
        provider.answerTokens(provider.sign(claims, false));
        assertError("OIDC-4MKEL6LIBS", OidcLib.resume(discovered(), "state-1", "c", client));
        // An issuer other than the provider's is refused unless issuer_allowlist names it.
        assertTrue(OidcLib.resume(discovered("issuer_allowlist", new String[] {"https://evil.test"}), "state-1", "c", client).isRight());

        claims.put("iss", provider.issuer());
        claims.put("aud", "someone-else");
        provider.answerTokens(provider.sign(claims, false));
        assertError("OIDC-QE4SODB4P1", OidcLib.resume(discovered(), "state-1", "c", client));

        claims.put("aud", "client");
        // With is_websudo set, an auth_time 301 seconds old is refused and one 200 seconds old is
        // accepted, so the age limit lies between the two.
        claims.put("auth_time", System.currentTimeMillis() / 1000 - 301);
        provider.answerTokens(provider.sign(claims, false));
        assertError("OIDC-W5ALORA2DE", OidcLib.resume(discovered("is_websudo", true), "state-1", "c", client));
        claims.put("auth_time", System.currentTimeMillis() / 1000 - 200);
        // amr holds pwd and mfa, so require_amr "mfa" passes and "otp" fails.
        claims.put("amr", new String[] {"pwd", "mfa"});
        provider.answerTokens(provider.sign(claims, false));
        assertTrue(OidcLib.resume(discovered("is_websudo", true, "require_amr", "mfa"), "state-1", "c", client).isRight());
        assertError("OIDC-QPUHZZ0D27", OidcLib.resume(discovered("require_amr", "otp"), "state-1", "c", client));
    }

    @Test
    void missingDataIsNamed() {
        // The data lacks end_session_endpoint, post_logout_redirect_uri and id_token_hint. The
        // message names them in that order, separated by spaces.
        Either<String, OidcData> result = OidcLib.logout(OidcData.of(HashMap.of("client_id", "client")));
        assertError("OIDC-Z64WA8U6RK", result);
        assertTrue(result.getLeft().contains("end_session_endpoint post_logout_redirect_uri id_token_hint"), result.getLeft());
    }

    @Test
    void introspectsAccessTokensAndIdTokens() throws Exception {
        Map<String, Object> claims = provider.claims("n");
        // appid is checked against the trusted-client allowlist and scp against the required API
        // scope. The checks below change one side of each to force a failure.
        claims.put("appid", "trusted-app");
        claims.put("scp", "ksso.api");
        OidcData data = discovered("introspection_method", "jwt", "token_type_hint", "access_token",
                "access_token", provider.sign(claims, false), "introspection_trusted_client_allowlist", new String[] {"trusted-app"},
                "ksso_api_access_scope", "ksso.api");
        assertEquals("alice", OidcLib.introspection(data, client).get().get("claims", Claims.class).get().getSubject());
        assertError("OIDC-YAYFNQB8D9", OidcLib.introspection(data.update("introspection_trusted_client_allowlist", new String[] {"other"}), client));
        assertError("OIDC-F59VW3GBGX", OidcLib.introspection(data.update("ksso_api_access_scope", "admin"), client));
        // Changing only client_id also fails, with its own error code.
        assertError("OIDC-UCMPJTQKZQ", OidcLib.introspection(data.update("client_id", "api"), client));

        // In introspection mode, the provider's /introspect answers active:true, and that JSON is
        // kept under introspection_response.
        OidcData introspected = OidcLib.introspection(data.update("introspection_method", "introspection"), client).get();
        assertTrue(introspected.get("introspection_response", JSONObject.class).get().getBoolean("active"));
        RecordedRequest request = provider.take("/introspect");
        // Unlike the token request, the introspection call puts the secret into Basic auth without
        // form-encoding it.
        assertEquals(okhttp3.Credentials.basic("client", "s3+cret:x"), request.getHeader("Authorization"));
        assertTrue(request.getBody().readUtf8().contains("token_type_hint=access_token"));

        // An id_token hint makes the token be read from the id_token key.
        OidcData idToken = data.update("token_type_hint", "id_token").update("id_token", provider.sign(claims, true));
        // For ID tokens, the trusted-client allowlist decides the accepted audience: "client"
        // matches the token's aud and passes, while "x" fails with the audience error code.
        assertTrue(OidcLib.introspection(idToken.update("introspection_trusted_client_allowlist", new String[] {"client"}), client).isRight());
        assertError("OIDC-QE4SODB4P1", OidcLib.introspection(idToken.update("introspection_trusted_client_allowlist", new String[] {"x"}), client));
        // A hint that names no TokenType, such as "refresh", gives Left.
        assertTrue(OidcLib.introspection(data.update("token_type_hint", "refresh"), client).isLeft());
    }

    @Test
    void logoutUrlFromTheEndSessionEndpoint() {
        OidcData data = discovered("post_logout_redirect_uri", "https://app.test/logout?slo=finished", "id_token_hint", "t.k.n");
        // The expected URL is end_session_endpoint followed by the percent-encoded
        // post_logout_redirect_uri, then client_id, then id_token_hint, in that order.
        assertEquals(provider.issuer() + "/logout?post_logout_redirect_uri=https%3A%2F%2Fapp.test%2Flogout%3Fslo%3Dfinished&client_id=client&id_token_hint=t.k.n",
                OidcLib.logout(data).get().get("logout_uri").get());
    }

    private static void assertError(String code, Either<String, OidcData> result) {
        // A Left message must begin with the code in square brackets. The assertion failure shows
        // the whole result.
        assertTrue(result.isLeft() && result.getLeft().startsWith("[" + code + "]"), String.valueOf(result));
    }
}
