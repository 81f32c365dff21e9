/*
 * Holds the immutable outcome of one check. It is built only through the static factories, which
 * set the exit condition, status and challenge together. The filter reads the type to choose a
 * path, then calls writeRequestAndResponse to apply the message, challenge and status, and
 * doFilter to continue the chain. Both return a Try that holds any exception instead of throwing
 * it.
 */
package org.obredor.atlaskerb.intercept.model;

import com.obtetro.servlet.FilterChainFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Option;
import io.vavr.control.Try;

import java.security.Principal;

/**
 * The outcome of a check: what to do next, and what it found.
 */
public final class InterceptResult {
    /**
     * The request attribute that carries the message of a failed login.
     */
    public static final String ERROR_MESSAGE_ATTRIBUTE = "ksso.login.error";

    private final InterceptExitCondition type;
    private final AuthMethod authMethod;
    private final String message;
    private final String username;
    private final Principal principal;
    /**
     * Null unless a success sets it; an API token login sets 0.
     */
    private final Integer failedLoginAttempts;
    private final String challenge;
    /**
     * 0 means writeRequestAndResponse leaves the response status alone.
     */
    private final int status;

    private InterceptResult(InterceptExitCondition type, AuthMethod authMethod, String message, String username,
            Principal principal, Integer failedLoginAttempts, String challenge, int status) {
        this.type = type;
        this.authMethod = authMethod;
        this.message = message;
        this.username = username;
        this.principal = principal;
        this.failedLoginAttempts = failedLoginAttempts;
        this.challenge = challenge;
        this.status = status;
    }

    public static InterceptResult of(InterceptExitCondition type, String message) {
        // Carries no user, principal or challenge, and status 0.
        return new InterceptResult(type, AuthMethod.NONE, message, null, null, null, null, 0);
    }

    public static InterceptResult next() {
        return of(InterceptExitCondition.NEXT_INTERCEPT, null);
    }

    public static InterceptResult loginSuccess(AuthMethod authMethod, Principal principal, Integer failedLoginAttempts) {
        // The principal must be non-null; its name becomes the username.
        return new InterceptResult(InterceptExitCondition.LOGIN_SUCCESS, authMethod, "Login succeeded",
                principal.getName(), principal, failedLoginAttempts, null, 0);
    }

    /**
     * Answered with 401, and with the challenge when one is given.
     */
    public static InterceptResult loginFailed(AuthMethod authMethod, String username, String message, String challenge) {
        // The username may be null when no name was found.
        return new InterceptResult(InterceptExitCondition.LOGIN_FAILED, authMethod, message, username, null, null,
                challenge, 401);
    }

    /**
     * The login page is shown with 401 and this challenge.
     */
    public static InterceptResult dispatchToLogin(AuthMethod authMethod, String message, String challenge) {
        return new InterceptResult(InterceptExitCondition.DISPATCH_TO_LOGIN, authMethod, message, null, null, null,
                challenge, challenge == null ? 0 : 401);
    }

    public InterceptExitCondition getType() {
        return type;
    }

    public AuthMethod getAuthMethod() {
        return authMethod;
    }

    public String getMessage() {
        return message;
    }

    /**
     * none when no username was recorded.
     */
    public Option<String> getMaybeUsername() {
        return Option.of(username);
    }

    public Option<Principal> getMaybePrincipal() {
        return Option.of(principal);
    }

    /**
     * No result of the checks redirects.
     */
    public Option<String> getMaybeRedirectTarget() {
        return Option.none();
    }

    public Option<Integer> getMaybeFailedLoginAttempts() {
        return Option.of(failedLoginAttempts);
    }

    /**
     * Writes what the result carries: the challenge, the status, and the message as a request
     * attribute. A failed login is answered here.
     */
    public Try<Void> writeRequestAndResponse(HttpServletRequestFacade req, HttpServletResponseFacade res) {
        return Try.run(() -> {
            // Every result with a message sets the attribute, successes included, which set "Login
            // succeeded".
            if (message != null) {
                req.setAttribute(ERROR_MESSAGE_ATTRIBUTE, message);
            }
            // The header is set before sendError, because headers added after the response is
            // committed are ignored.
            if (challenge != null) {
                res.setHeader("WWW-Authenticate", challenge);
            }
            // A failed login ends the response with sendError. Other results set the status only
            // when it is non-zero, so a dispatch without a challenge keeps the default status.
            if (type == InterceptExitCondition.LOGIN_FAILED) {
                res.sendError(status, message);
            } else if (status != 0) {
                res.setStatus(status);
            }
        });
    }

    public Try<Void> doFilter(HttpServletRequestFacade req, HttpServletResponseFacade res, FilterChainFacade chain) {
        // Any exception from the chain is held in the Try.
        return Try.run(() -> chain.doFilterKsso(req, res));
    }

    @Override
    public String toString() {
        // Example: "LOGIN_FAILED/KERBEROS: Unknown Kerberos user bob@R".
        return type + "/" + authMethod + ": " + message;
    }
}
