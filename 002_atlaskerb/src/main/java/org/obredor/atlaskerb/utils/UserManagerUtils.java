/*
 * Gives a principal's name for display, falling back to "anonymous" when the principal or its name
 * is null.
 */
package org.obredor.atlaskerb.utils;

import java.security.Principal;

public final class UserManagerUtils {
    private UserManagerUtils() {
    }

    public static String nullsafeUsernameOrAnonymous(Principal principal) {
        return principal == null || principal.getName() == null ? "anonymous" : principal.getName();
    }
}
