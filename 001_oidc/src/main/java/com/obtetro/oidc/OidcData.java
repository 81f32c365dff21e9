/*
 * Holds an immutable map from keys to values and hands out typed reads and updated copies. Each
 * update builds a new instance and leaves the old one as it was. The two enum getters turn
 * configured strings into TokenType and IntrospectionMethod.
 */
package com.obtetro.oidc;

import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.util.Locale;

/**
 * The immutable data an OIDC action reads and returns: configuration, provider metadata, tokens
 * and claims, by key (see OidcStringLiterals). Null keys and values are dropped.
 */
public final class OidcData {
    private final HashMap<String, Object> data;

    private OidcData(HashMap<String, Object> data) {
        this.data = Util.nullSafe(data);
    }

    public static OidcData of(HashMap<String, ?> data) {
        return new OidcData(HashMap.narrow(Util.nullSafe(data)));
    }

    public Option<String> get(String key) {
        return get(key, String.class);
    }

    public <T> Option<T> get(String key, Class<T> type) {
        // A value of another type reads as empty. For example, the one-argument get asks for a
        // String, so it gives nothing for a key that holds a JSONObject.
        return data.get(key).filter(type::isInstance).map(type::cast);
    }

    public boolean containsKey(String key) {
        return data.containsKey(key);
    }

    public OidcData update(String key, Object value) {
        return update(HashMap.of(key, value));
    }

    /**
     * Merges the values in, new values winning.
     */
    public OidcData update(HashMap<String, ?> values) {
        return new OidcData(data.merge(HashMap.narrow(Util.nullSafe(values)), (oldValue, newValue) -> newValue));
    }

    public Either<String, OidcData> require(List<String> keys) {
        return Actions.Util.require(this, keys);
    }

    public Either<String, OidcData> require(String key) {
        return require(List.of(key));
    }

    public Either<String, TokenType> getTokenTypeHint() {
        // The hint must equal a TokenType name exactly, so "access_token" succeeds. "ACCESS_TOKEN"
        // gives the error, and so does an absent hint, whose message then ends in null.
        return get(OidcStringLiterals.TOKEN_TYPE_HINT)
                .flatMap(hint -> List.of(TokenType.values()).find(type -> type.getName().equals(hint)))
                .toEither(() -> Util.createErrorMessage("OIDC-666ORE9VUG",
                        "Unknown token_type_hint: " + get(OidcStringLiterals.TOKEN_TYPE_HINT).getOrNull()));
    }

    public IntrospectionMethod getIntrospectionMethod() {
        // Trims and upper-cases before valueOf, so " jwt " gives JWT. An unknown name or an absent
        // key gives null rather than an error, so callers must handle null.
        return get(OidcStringLiterals.INTROSPECTION_METHOD)
                .map(method -> Try.of(() -> IntrospectionMethod.valueOf(method.trim().toUpperCase(Locale.ROOT))).getOrNull())
                .getOrNull();
    }

    @Override
    public String toString() {
        // Prints only the key set, never the values.
        return "OidcData" + data.keySet();
    }
}
