/*
 * Serves a discovery document and a JWKS from a MockWebServer, and signs tokens with its own keys.
 * It hands out the token, userinfo and introspection answers that tests place in its fields. The
 * dispatcher routes requests by path, and take() reads recorded requests back. Tests create one
 * instance per test and close it afterwards.
 */
package com.obtetro.oidc;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.SignatureAlgorithm;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A local OpenID provider on 127.0.0.1 with an RSA key, for {@link #rsaAlg}, and an ES256 key made
 * on the spot. Its discovery names no token endpoint auth methods. The token and userinfo answers
 * are set by each test. It also answers GitHub's paths, which {@link #routedClient()} sends here.
 */
public class TestProvider implements AutoCloseable {
    public final MockWebServer server = new MockWebServer();
    public final KeyPair rsa = Jwts.SIG.RS256.keyPair().build();
    public final KeyPair ec = Jwts.SIG.ES256.keyPair().build();
    /**
     * jwks() and sign() both read this field on each call, so a change affects both the advertised
     * alg and the next signature. The fields are volatile because tests write them while the
     * server's threads read them.
     */
    public volatile String rsaAlg = "RS256";
    /**
     * Until a test sets its tokens, the token endpoint answers 500.
     */
    public volatile MockResponse tokenResponse = new MockResponse().setResponseCode(500);
    public volatile MockResponse userinfoResponse = json("{\"sub\":\"alice\"}");
    public volatile MockResponse introspectionResponse = json("{\"active\":true}");

    public TestProvider() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Routing uses the encoded path only, so a query string does not affect it.
                // GitHub's paths share the same answers as their OIDC counterparts.
                switch (request.getRequestUrl().encodedPath()) {
                    case "/.well-known/openid-configuration": return json(discovery().toString());
                    case "/jwks": return json(jwks().toString());
                    case "/token": case "/login/oauth/access_token": return tokenResponse;
                    case "/userinfo": case "/user": return userinfoResponse;
                    case "/user/emails": return json("[{\"email\":\"x@old\",\"primary\":false},{\"email\":\"alice@example.com\",\"primary\":true}]");
                    case "/introspect": return introspectionResponse;
                    default: return new MockResponse().setResponseCode(404);
                }
            }
        });
        // Port 0 picks a free port, so issuer() differs for each instance.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public String issuer() {
        // Strips the trailing slash of the root URL, so endpoints can be built as issuer() +
        // "/token".
        return server.url("/").toString().replaceAll("/$", "");
    }

    public String discoveryUrl() {
        return issuer() + "/.well-known/openid-configuration";
    }

    /**
     * Lists no token_endpoint_auth_methods_supported. Tests add that key after discovery when they
     * need it.
     */
    JSONObject discovery() {
        return new JSONObject().put("issuer", issuer())
                .put("authorization_endpoint", issuer() + "/authorize")
                .put("token_endpoint", issuer() + "/token")
                .put("userinfo_endpoint", issuer() + "/userinfo")
                .put("jwks_uri", issuer() + "/jwks")
                .put("end_session_endpoint", issuer() + "/logout")
                .put("introspection_endpoint", issuer() + "/introspect");
    }

    JSONObject jwks() {
        // The key ids "rsa" and "ec" match the kid that sign() writes into the token header.
        RSAPublicKey rsaKey = (RSAPublicKey) rsa.getPublic();
        ECPublicKey ecKey = (ECPublicKey) ec.getPublic();
        return new JSONObject().put("keys", new JSONArray()
                .put(new JSONObject().put("kty", "RSA").put("use", "sig").put("kid", "rsa").put("alg", rsaAlg)
                        .put("n", b64(rsaKey.getModulus())).put("e", b64(rsaKey.getPublicExponent())))
                .put(new JSONObject().put("kty", "EC").put("use", "sig").put("kid", "ec").put("alg", "ES256")
                        .put("x", b64(ecKey.getW().getAffineX())).put("y", b64(ecKey.getW().getAffineY()))));
    }

    private static String b64(BigInteger value) {
        // Base64url without padding of the big-endian two's-complement bytes, which carry a
        // leading zero byte when the top bit is set.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.toByteArray());
    }

    public static MockResponse json(String body) {
        // Always labels the body as JSON with a charset parameter.
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body);
    }

    /**
     * Claims of a valid token for the client "client" and the user "alice".
     */
    public Map<String, Object> claims(String nonce) {
        // Times are in seconds since the epoch: iat is now and exp is 300 seconds ahead.
        long now = System.currentTimeMillis() / 1000;
        // Makes a mutable copy, because Map.of is immutable and tests put and replace claims.
        return new java.util.HashMap<>(Map.of("iss", issuer(), "aud", "client", "sub", "alice",
                "nonce", nonce, "iat", now, "exp", now + 300, "preferred_username", "alice"));
    }

    public String sign(Map<String, ?> claims, boolean useEc) {
        // Picks the kid and the algorithm together: ES256 with the EC key, or otherwise rsaAlg
        // with the RSA key, looked up by id in Jwts.SIG.
        return Jwts.builder().header().keyId(useEc ? "ec" : "rsa").and()
                .claims(claims)
                .signWith(useEc ? ec.getPrivate() : rsa.getPrivate(), (SignatureAlgorithm) Jwts.SIG.get().forKey(useEc ? "ES256" : rsaAlg)).compact();
    }

    /**
     * The token endpoint answers with this ID token and the access token "access-1".
     */
    public void answerTokens(String idToken) {
        tokenResponse = json(new JSONObject().put("access_token", "access-1").put("token_type", "Bearer")
                .put("id_token", idToken).toString());
    }

    /**
     * A client that sends every request, GitHub's fixed addresses included, to this provider.
     */
    public OkHttpClient routedClient() {
        // Rewrites the scheme, host and port of each request to the mock server and keeps the path
        // and query, so GitHub paths such as /login/oauth/access_token reach the dispatcher.
        return new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().url().newBuilder().scheme("http").host(server.getHostName()).port(server.getPort()).build())
                .build())).build();
    }

    public RecordedRequest take(String path) throws InterruptedException {
        // Waits up to five seconds for each next request and drops those with other paths from the
        // queue. Matching is by prefix, so "/user" would also match "/user/emails"; the earliest
        // recorded match wins. It fails once no request arrives in time.
        for (RecordedRequest request; (request = server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS)) != null; ) {
            if (request.getPath().startsWith(path)) {
                return request;
            }
        }
        throw new AssertionError("no request to " + path);
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
