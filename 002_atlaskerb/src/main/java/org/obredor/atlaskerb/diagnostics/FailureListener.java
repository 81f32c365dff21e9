/*
 * Logs each failed check at warn level, prefixing the message with the intercept's string form and
 * building it as a SanitizedLogStatement first.
 */
package org.obredor.atlaskerb.diagnostics;

import org.obredor.atlaskerb.intercept.model.Intercept;
import org.obredor.atlaskerb.security.SanitizedLogStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Told of each check that failed, and logs it.
 */
@Component
public class FailureListener {
    private static final Logger log = LoggerFactory.getLogger(FailureListener.class);

    public void onFailure(Intercept intercept, String message) {
        SanitizedLogStatement.of(intercept + " failed: " + message).andThenLog(log::warn);
    }
}
