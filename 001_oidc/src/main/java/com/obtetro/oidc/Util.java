/*
 * Small static helpers for the OIDC code: null filtering of vavr collections, random ids,
 * error-message formatting, Bearer header values, and a freshness check on auth_time that applies
 * only when the websudo flag is set.
 */
package com.obtetro.oidc;

import io.jsonwebtoken.Claims;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.control.Option;

import java.util.Objects;

class Util {
    /**
     * A null map becomes empty, and any entry whose key or value is null is dropped.
     */
    static <K, V> HashMap<K, V> nullSafe(HashMap<K, V> data) {
        return Option
                .of(data)
                .getOrElse(HashMap.empty())
                .filter((a, b) -> a != null && b != null);
    }
    /**
     * A null list becomes empty, and null elements are removed.
     */
    static <T> List<T> nullSafe(List<T> data) {
        return Option
                .of(data)
                .getOrElse(List.empty())
                .filter(Objects::nonNull);
    }
    static String UUID() {
        return java.util.UUID.randomUUID().toString();
    }
    static String createErrorMessage(String code, String message) {
        return String.format("[%s] %s", code, message);
    }
    public static String bearerAuthToken(String bearerTokenValue) {
        return "Bearer " + bearerTokenValue;
    }
    public static boolean validateAuthTimeIfWebsudo(OidcData data, Claims claims) {
        if (data.get(OidcStringLiterals.IS_WEBSUDO, Boolean.class).getOrElse(false)) {
            // A missing auth_time counts as 0, so the age equals the whole epoch in seconds and
            // the check fails; an auth_time 400 seconds old gives 400 > 300, so it also fails.
            long authTimeSeconds = (claims.containsKey(OidcStringLiterals.AUTH_TIME))
                    ? claims.get(OidcStringLiterals.AUTH_TIME, Long.class)
                    : 0L;
            long currentTimeSeconds = System.currentTimeMillis()/1000;
            long ageInSeconds = currentTimeSeconds - authTimeSeconds;
            return (ageInSeconds <= 5 * 60); // no older than 5 minutes
        }
        return true;
    }
}
