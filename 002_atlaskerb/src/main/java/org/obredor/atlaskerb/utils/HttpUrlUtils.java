/*
 * Reads the internal path and the Basic username from servlet requests, and URL-encodes values as
 * UTF-8.
 */
package org.obredor.atlaskerb.utils;

import io.vavr.control.Option;
import io.vavr.control.Try;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public final class HttpUrlUtils {
    private HttpUrlUtils() {
    }

    /**
     * The request URI without the context path: "/app/login.jsp" in context "/app" gives
     * "/login.jsp".
     */
    public static String getInternalPath(HttpServletRequest req) {
        // removeStart leaves the URI unchanged when it does not begin with the context path.
        return StringUtils.removeStart(req.getRequestURI(), req.getContextPath());
    }

    /**
     * The username of a Basic Authorization header.
     */
    public static Option<String> getUsernameFromBasicAuthHeader(HttpServletRequest req) {
        // Each step can empty the Option: no header, another scheme, undecodable Base64, or an
        // empty name. A value that decodes to "user:pw" yields "user", and the password is
        // dropped. Without a colon, the whole decoded text is the name. substring(6) skips the six
        // characters of "Basic ".
        return Option.of(req.getHeader("Authorization"))
                .filter(header -> StringUtils.startsWithIgnoreCase(header, "Basic "))
                .flatMap(header -> Try.of(() -> new String(Base64.getDecoder().decode(header.substring(6).trim()),
                        StandardCharsets.UTF_8)).toOption())
                .map(credentials -> StringUtils.substringBefore(credentials, ":"))
                .filter(StringUtils::isNotEmpty);
    }

    public static String urlEncode(String value) {
        // This is form encoding, so a space becomes "+", not "%20".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
