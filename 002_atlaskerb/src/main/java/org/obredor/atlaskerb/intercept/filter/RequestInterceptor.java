/*
 * Picks how the filter treats one request by running a caller-chosen list of checks in order and
 * returning the first result other than NEXT_INTERCEPT. Each check reads the scheme of the
 * Authorization header and either passes the request down the chain, blocks a REST call, sends the
 * user to the login page, or tries a login. The logins it tries are a configured username header,
 * an API token checked at the enabled OIDC providers, a password login that is allowed or refused,
 * and a SPNEGO token accepted with the service keytab through JAAS and GSS-API. Each failed login
 * is reported to the failure listener before it is returned.
 */
package org.obredor.atlaskerb.intercept.filter;

import com.atlassian.sal.api.web.context.HttpContext;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Either;

import java.security.Principal;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.commons.lang3.StringUtils;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.diagnostics.AuditLogFacade;
import org.obredor.atlaskerb.diagnostics.FailureListener;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcFactory;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapper;
import org.obredor.atlaskerb.intercept.model.AuthMethod;
import org.obredor.atlaskerb.intercept.model.Intercept;
import org.obredor.atlaskerb.intercept.model.InterceptExitCondition;
import org.obredor.atlaskerb.intercept.model.InterceptResult;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SsoScriptLoginHookUrlReadingCondition;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.obredor.atlaskerb.utils.TraditionalLoginUtils;

/**
 * Runs the main filter's checks on a request.
 */
public class RequestInterceptor {
    /**
     * Used two ways: as the scheme to match in the Authorization header, and as the challenge sent
     * back in WWW-Authenticate.
     */
    private static final String NEGOTIATE = "Negotiate";
    /**
     * The SPNEGO mechanism OID for the acceptor credential, so the accepted token is the SPNEGO
     * wrapper that browsers send rather than a raw Kerberos token.
     */
    private static final String SPNEGO_OID = "1.3.6.1.5.5.2";
    private final FailureListener failureListener;
    private final KerbConfManager kerbConfManager;
    private final UserLookupService userLookupService;
    private final HostApp hostApp;
    private final IdpConfManager idpConfManager;
    private final SsoScriptLoginHookUrlReadingCondition loginScriptCondition;
    /**
     * Built here rather than injected, and used only by the API token check.
     */
    private final OidcLibWrapper oidcLibWrapper = new OidcFactory().createOidcLibWrapper(new JsonWrapper());

    /**
     * The HTTP context and audit log are taken but not kept; the other collaborators are read from
     * the bucket once, here.
     */
    public RequestInterceptor(HttpContext httpContext, FailureListener failureListener, AuditLogFacade auditLogFacade,
            RequireAdminServletDependencyBucket bucket, SsoScriptLoginHookUrlReadingCondition loginScriptCondition) {
        this.failureListener = failureListener;
        this.kerbConfManager = bucket.getKerbConfManager();
        this.userLookupService = bucket.getUserLookupService();
        this.hostApp = bucket.getHostApp();
        this.idpConfManager = bucket.getIdpConfManager();
        this.loginScriptCondition = loginScriptCondition;
    }

    /**
     * The first result of the checks, in the order given, that is not NEXT_INTERCEPT.
     */
    public InterceptResult intercept(HttpServletRequestFacade req, HttpServletResponseFacade res, List<Intercept> order) {
        for (Intercept intercept : order) {
            InterceptResult result = intercept(intercept, req, res);
            // The listener hears only LOGIN_FAILED, together with the check that produced it, and
            // it is called before the result goes back to the filter.
            if (result.getType() == InterceptExitCondition.LOGIN_FAILED) {
                failureListener.onFailure(intercept, result.getMessage());
            }
            // The first decisive result wins. For example, with the order ALREADY_LOGGED_IN,
            // KERBEROS and a logged-in user, the first check passes the request down and Kerberos
            // never runs.
            if (result.getType() != InterceptExitCondition.NEXT_INTERCEPT) {
                return result;
            }
        }
        // An empty order, or one where every check declines, tells the filter to go on.
        return InterceptResult.next();
    }

    /**
     * The value of the configured username header, or null.
     */
    public String getUsernameFromHeader(HttpServletRequestFacade req) {
        String header = kerbConfManager.getUsernameHeader();
        // A null header name turns the feature off; a blank value such as "  " becomes null, so it
        // counts as absent.
        return header == null ? null : StringUtils.trimToNull(req.getHeader(header));
    }

    private InterceptResult intercept(Intercept intercept, HttpServletRequestFacade req, HttpServletResponseFacade res) {
        // A missing header becomes "", so the scheme is "" rather than null. A header without a
        // space is all scheme: "Negotiate YII..." gives "Negotiate", and "Basic" alone gives
        // "Basic".
        String authorization = StringUtils.defaultString(req.getHeader("Authorization"));
        String scheme = StringUtils.substringBefore(authorization, " ");
        switch (intercept) {
        case REQUIRE_API_TOKEN_FOR_REST_API_ACCESS:
            // A block needs all three: a REST path, Basic credentials, and the setting that
            // requires API tokens for REST.
            return hostApp.isRestApi(HttpUrlUtils.getInternalPath(req)) && "Basic".equalsIgnoreCase(scheme) && kerbConfManager.isRequireApiTokenForRest()
                    ? InterceptResult.of(InterceptExitCondition.BLOCK_REST_REQUEST, "API token required for REST")
                    : InterceptResult.next();
        case ALREADY_LOGGED_IN:
            return passDownIf(userLookupService.getLoggedInUsername(req) != null, "Already logged in");
        case LICENSE:
            // Without a valid licence the request is passed down at this point, so no later SSO
            // check in the order runs.
            return passDownIf(!idpConfManager.isLicenseValid(), "No valid licence");
        case ANONYMOUS_BROWSING:
            // getSession(false) never creates a session just to look for the opt-out attribute.
            return passDownIf(req.getSession(false) != null
                    && req.getSession(false).getAttribute("nokerberosSession") != null, "SSO off for this session");
        case USERNAME_FROM_HEADER:
            return usernameFromHeader(req);
        case API_TOKEN:
            // The token is the header minus its scheme, trimmed: "Bearer abc" gives "abc".
            return hostApp.shouldTryApiTokenAuthentication(req) ? apiToken(authorization.substring(scheme.length()).trim())
                    : InterceptResult.next();
        case OTHER_AUTH_TOKEN:
            // Any non-empty scheme other than the three handled here is left for the rest of the
            // chain; no scheme at all falls through.
            return passDownIf(!scheme.isEmpty() && !StringUtils.equalsAnyIgnoreCase(scheme, "Basic", NEGOTIATE, "Bearer"),
                    "Authorization scheme " + scheme + " is not handled");
        case HANDLE_TRADITIONAL_LOGIN:
            // Only Basic credentials or a request for the login page reach the password rule.
            if (!"Basic".equalsIgnoreCase(scheme) && !hostApp.isLoginRequest(req)) {
                return InterceptResult.next();
            }
            // A refused password login carries no challenge, so the 401 has no WWW-Authenticate
            // header.
            return TraditionalLoginUtils.shouldTraditionalLoginBePreventedForThisPage(kerbConfManager, userLookupService, hostApp, req)
                    ? InterceptResult.loginFailed(AuthMethod.PASSWORD, null, "Password login is disabled", null)
                    : InterceptResult.of(InterceptExitCondition.PASS_DOWN_FILTER_CHAIN, "Password login");
        case KERBEROS:
            return kerberos(req, authorization, scheme);
        case FEDERATED_SSO:
            IdpConfiguration instantRedirect = hostApp.getInstantRedirectProvider(req, res, loginScriptCondition);
            return instantRedirect == null ? InterceptResult.next()
                    : InterceptResult.dispatchToLogin(AuthMethod.NONE, "Instant redirect to " + instantRedirect.getId(), null);
        case REQUIRE_AUTHENTICATION_FOR_REST_API:
            return loginScriptCondition.shouldBlockRestRequest(req)
                    ? InterceptResult.of(InterceptExitCondition.BLOCK_REST_REQUEST, "Login required for REST")
                    : InterceptResult.next();
        default:
            // Reached by PASS_DOWN_FILTER_CHAIN, which ends the checks for any order that includes
            // it.
            return InterceptResult.of(InterceptExitCondition.PASS_DOWN_FILTER_CHAIN, "End of checks");
        }
    }

    private static InterceptResult passDownIf(boolean condition, String message) {
        return condition ? InterceptResult.of(InterceptExitCondition.PASS_DOWN_FILTER_CHAIN, message) : InterceptResult.next();
    }

    private InterceptResult usernameFromHeader(HttpServletRequestFacade req) {
        String username = getUsernameFromHeader(req);
        // No header value means this check declines, rather than failing the login.
        if (username == null) {
            return InterceptResult.next();
        }
        Principal user = userLookupService.findUser(username);
        // The header value is used as the username as it stands; a name with no user fails the
        // login with an error code and no challenge.
        return user == null
                ? InterceptResult.loginFailed(AuthMethod.USERNAME_FROM_HEADER, username,
                        ErrorUtils.createErrorMessage("KSSO-Z0YXNJ5XSH", "Unknown user in header"), null)
                : InterceptResult.loginSuccess(AuthMethod.USERNAME_FROM_HEADER, user, null);
    }

    /**
     * The token is accepted by the first enabled OIDC provider that allows API tokens and whose
     * introspection accepts it.
     */
    private InterceptResult apiToken(String accessToken) {
        // Collects one " id: reason" entry per provider that was tried, for the final message.
        String errors = "";
        for (IdpConfiguration idp : idpConfManager.getEnabledIdentityProviders()) {
            // Skips SAML providers and OIDC providers without API tokens; the cast runs only after
            // the isOidc test.
            if (!idp.isOidc() || !((OidcIdpConfiguration) idp).isApiTokenEnabled()) {
                continue;
            }
            OidcIdpConfiguration oidcIdp = (OidcIdpConfiguration) idp;
            // Introspection gives a Left error or the token data; the username claim is read only
            // on success, and a missing claim becomes a Left naming the claim.
            Either<String, String> username = oidcLibWrapper.introspectAccessToken(oidcIdp, accessToken)
                    .flatMap(data -> oidcLibWrapper.getClaim(data, oidcIdp.getUsernameClaim())
                            .toEither("No claim " + oidcIdp.getUsernameClaim() + " in the token"));
            // The first provider that yields a username decides the outcome; an unknown user fails
            // here without trying the remaining providers.
            if (username.isRight()) {
                Principal user = userLookupService.findUser(username.get());
                return user == null
                        ? InterceptResult.loginFailed(AuthMethod.API_TOKEN, username.get(), "Unknown user of API token", null)
                        : InterceptResult.loginSuccess(AuthMethod.API_TOKEN, user, 0);
            }
            // For example, " idp1: inactive idp2: No claim sub in the token" after two providers
            // have been tried.
            errors += " " + idp.getId() + ": " + username.getLeft();
        }
        // With no eligible provider the message is just "API token not accepted.".
        return InterceptResult.loginFailed(AuthMethod.API_TOKEN, null,
                ErrorUtils.createErrorMessage("KSSO-3A7AV1WX00", "API token not accepted." + errors), null);
    }

    private InterceptResult kerberos(HttpServletRequestFacade req, String authorization, String scheme) {
        String keytab = kerbConfManager.getKerberosKeytab();
        String servicePrincipal = kerbConfManager.getKerberosServicePrincipal();
        // Kerberos is skipped entirely when it is not configured or when the browser's User-Agent
        // is excluded.
        if (keytab == null || servicePrincipal == null || kerbConfManager.isKerberosDisabledUserAgent(req.getHeader("User-Agent"))) {
            return InterceptResult.next();
        }
        if (!NEGOTIATE.equalsIgnoreCase(scheme)) {
            // A request with no Negotiate token gets the login page with a 401 Negotiate
            // challenge, which lets a browser that can do SPNEGO retry with a token.
            return InterceptResult.dispatchToLogin(AuthMethod.KERBEROS, "No Kerberos token", NEGOTIATE);
        }
        String name;
        try {
            // Bad Base64 throws IllegalArgumentException, which is handled by the same catch as
            // JAAS and GSS errors.
            name = acceptSpnegoToken(Base64.getDecoder().decode(authorization.substring(scheme.length()).trim()),
                    keytab, servicePrincipal);
        } catch (Exception e) {
            // Every failure is answered with a Negotiate challenge, and the exception text goes
            // into the message.
            return InterceptResult.loginFailed(AuthMethod.KERBEROS, null,
                    ErrorUtils.createErrorMessage("KSSO-8NRZYBMFWZ", "Kerberos token not accepted: " + e), NEGOTIATE);
        }
        // The principal "alice@REALM" is the host user "alice".
        Principal user = userLookupService.findUser(StringUtils.substringBefore(name, "@"));
        // On failure the full principal name, realm included, is kept as the username.
        return user == null
                ? InterceptResult.loginFailed(AuthMethod.KERBEROS, name, "Unknown Kerberos user " + name, null)
                : InterceptResult.loginSuccess(AuthMethod.KERBEROS, user, null);
    }

    /**
     * Accepts the token with the service's key from the keytab, and returns the client's name.
     */
    private static String acceptSpnegoToken(byte[] token, String keytab, String servicePrincipal) throws Exception {
        // keytab and servicePrincipal are non-null here because of the earlier check, which Map.of
        // requires. isInitiator=false and storeKey=true log in as an acceptor that holds the
        // service key, and doNotPrompt stops any password prompt.
        Map<String, String> options = Map.of("useKeyTab", "true", "keyTab", keytab, "principal", servicePrincipal,
                "storeKey", "true", "isInitiator", "false", "doNotPrompt", "true");
        // The configuration ignores the entry name and always returns one required Krb5LoginModule
        // entry with these options.
        Configuration configuration = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
            }
        };
        // The empty name and null callback handler work because the configuration ignores the name
        // and the options forbid prompting.
        LoginContext loginContext = new LoginContext("", new Subject(), null, configuration);
        // Throws LoginException when the key for the principal cannot be read from the keytab.
        loginContext.login();
        try {
            // Running as the logged-in subject lets GSS find the service key among the subject's
            // credentials.
            return Subject.doAs(loginContext.getSubject(), (PrivilegedExceptionAction<String>) () -> {
                GSSManager manager = GSSManager.getInstance();
                // A null name with ACCEPT_ONLY builds an acceptor credential from the keys in the
                // subject.
                GSSCredential credential = manager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME,
                        new Oid(SPNEGO_OID), GSSCredential.ACCEPT_ONLY);
                GSSContext context = manager.createContext(credential);
                try {
                    // Only one accept call is made, so only a token that completes the context in
                    // one step succeeds; any other case throws.
                    context.acceptSecContext(token, 0, token.length);
                    if (!context.isEstablished()) {
                        throw new IllegalStateException("Kerberos context not established");
                    }
                    // The source name is the client principal, such as "alice@REALM".
                    return context.getSrcName().toString();
                } finally {
                    // The context is disposed whether acceptance succeeded or threw.
                    context.dispose();
                }
            });
        } finally {
            // Logout runs even when acceptance fails.
            loginContext.logout();
        }
    }
}
