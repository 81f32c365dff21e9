package com.obtetro.oidc;

import io.vavr.Tuple;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.control.Either;

import java.security.SecureRandom;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

/**
 * The library's public entry: one call for each job. Each takes the data so far and returns it
 * updated, or an error message.
 */
public final class OidcLib {
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private OidcLib() {
    }

    /**
     * Fetches the discovery document and copies its top-level fields into the data.
     */
    public static Either<String, OidcData> discovery(OidcData data, OkHttpClient httpClient) {
        return Actions.Discovery.run(data, httpClient)
                .map(discovered -> discovered.get(OidcStringLiterals.DISCOVERY, JSONObject.class)
                        .map(json -> discovered.update(HashMap.ofEntries(List.ofAll(json.keySet())
                                .map(key -> Tuple.of(key, json.get(key))))))
                        .getOrElse(discovered));
    }

    /**
     * Sets state and nonce when absent and builds the authorization URL.
     */
    public static Either<String, OidcData> authorization(OidcData data, List<String> scopes) {
        OidcData withState = data
                .update(OidcStringLiterals.STATE, data.get(OidcStringLiterals.STATE)
                        .getOrElse(() -> Actions.Util.cryptoString(SECURE_RANDOM)))
                .update(OidcStringLiterals.NONCE, data.get(OidcStringLiterals.NONCE)
                        .getOrElse(() -> Actions.Util.cryptoString(SECURE_RANDOM)));
        return Actions.Authentication.run(withState, scopes);
    }

    /**
     * Exchanges the code, validates the ID token and userinfo, and merges the profile.
     */
    public static Either<String, OidcData> resume(OidcData data, String state, String code, OkHttpClient httpClient) {
        return Actions.Resume.run(data, state, code, httpClient);
    }

    public static Either<String, OidcData> introspection(OidcData data, OkHttpClient httpClient) {
        return Actions.Introspect.run(data, httpClient);
    }

    public static Either<String, OidcData> logout(OidcData data) {
        return Actions.SingleLogout.run(data);
    }
}
