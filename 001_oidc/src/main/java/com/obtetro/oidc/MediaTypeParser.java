/*
 * Classifies a Content-Type value against three media-type patterns, comparing only the part
 * before the first semicolon, trimmed and lower-cased.
 */
package com.obtetro.oidc;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Content types the library reads. Parameters such as "; charset=utf-8" are ignored.
 */
public enum MediaTypeParser {
    APPLICATION_JSON("application/json"),
    APPLICATION_JSON_EXTENDED("application/[^/;\\s]+\\+json"),
    APPLICATION_JWT("application/jwt");

    private final Pattern pattern;

    MediaTypeParser(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    public boolean matches(String contentType) {
        // For example, "Application/Problem+JSON; charset=utf-8" is reduced to
        // "application/problem+json", which only APPLICATION_JSON_EXTENDED matches; a null value
        // never matches.
        return contentType != null
                && pattern.matcher(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT)).matches();
    }
}
