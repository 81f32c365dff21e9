/*
 * Writes one audit line per login attempt through a logger named for the audit category: successes
 * at info level, failures at warn level. Each line is built as a SanitizedLogStatement before it
 * is logged.
 */
package org.obredor.atlaskerb.diagnostics;

import org.obredor.atlaskerb.intercept.model.AuthMethod;
import org.obredor.atlaskerb.security.SanitizedLogStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Writes a line to the audit log for each login.
 */
@Component
public class AuditLogFacade {
    private static final Logger audit = LoggerFactory.getLogger("org.obredor.atlaskerb.audit");

    public void loginSuccess(String username, AuthMethod authMethod) {
        SanitizedLogStatement.of("Login success: user " + username + " with " + authMethod).andThenLog(audit::info);
    }

    public void loginFailed(String username, AuthMethod authMethod, String message) {
        // The failure message goes after the method, so a line reads "Login failed: user U with M:
        // message".
        SanitizedLogStatement.of("Login failed: user " + username + " with " + authMethod + ": " + message)
                .andThenLog(audit::warn);
    }
}
