/*
 * Formats an error message with a bracketed code prefix: code "E1" and message "fail" give "[E1]
 * fail".
 */
package org.obredor.atlaskerb.utils;

public final class ErrorUtils {
    private ErrorUtils() {
    }

    public static String createErrorMessage(String code, String message) {
        return String.format("[%s] %s", code, message);
    }
}
