package org.obredor.atlaskerb.security;

import java.util.function.Consumer;

/**
 * A value to log with its line breaks removed, so that it cannot forge log lines.
 */
public final class SanitizedLogStatement {
    private final String sanitized;

    private SanitizedLogStatement(String sanitized) {
        this.sanitized = sanitized;
    }

    public static SanitizedLogStatement of(Object value) {
        return new SanitizedLogStatement(String.valueOf(value).replaceAll("[\\r\\n]", ""));
    }

    public void andThenLog(Consumer<String> logger) {
        logger.accept(sanitized);
    }
}
