/*
 * Builds cookies whose Secure flag follows the host's configured base URL rather than the scheme
 * of the incoming request.
 */
package org.obredor.atlaskerb.security;

import com.atlassian.sal.api.ApplicationProperties;
import com.obtetro.servlet.http.CookieFacade;

import org.apache.commons.lang3.StringUtils;

public final class CookieSecurity {
    private CookieSecurity() {
    }

    /**
     * An HttpOnly cookie, secure when the base URL is https.
     */
    public static CookieFacade cookieWithDynamicSecurity(ApplicationProperties applicationProperties, String name,
            String value) {
        CookieFacade cookie = new CookieFacade(name, value);
        cookie.setHttpOnly(true);
        cookie.setSecure(StringUtils.startsWithIgnoreCase(applicationProperties.getBaseUrl(), "https://"));
        return cookie;
    }
}
