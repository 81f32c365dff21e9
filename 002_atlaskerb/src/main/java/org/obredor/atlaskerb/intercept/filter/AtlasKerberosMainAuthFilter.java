/*
 * Servlet filter that decides, per request, whether to sign the user in through Kerberos, API
 * tokens, a username header or federated SSO, and otherwise lets the request through. doFilterKsso
 * marks each request with a request attribute so later passes are skipped unless the request was
 * forwarded, checks the configured products, adds login-page web resources, and then asks
 * isMappedRequest whether the request needs processing at all. Mapped requests go through
 * RequestInterceptor with a fixed intercept order, and the exit condition it returns selects the
 * outcome: finish a login, record a failure, continue the chain, redirect, dispatch to login, or
 * answer 401. Logins are completed through authenticateWithProduct, which sets the remember-me
 * cookie when that is enabled and then hands the principal to the host app. initKssoFilter must
 * run before doFilterKsso, because isProductMatch loops over the product list it parses.
 */
package org.obredor.atlaskerb.intercept.filter;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.web.context.HttpContext;
import com.obtetro.servlet.FilterChainFacade;
import com.obtetro.servlet.FilterConfigFacade;
import com.obtetro.servlet.FilterFacade;
import com.obtetro.servlet.http.CookieFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Option;

import java.io.IOException;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.cache.LastUserAgentsCache;
import org.obredor.atlaskerb.diagnostics.AuditLogFacade;
import org.obredor.atlaskerb.diagnostics.FailureListener;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.intercept.model.AuthMethod;
import org.obredor.atlaskerb.intercept.model.Intercept;
import org.obredor.atlaskerb.intercept.model.InterceptExitCondition;
import org.obredor.atlaskerb.intercept.model.InterceptResult;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SsoScriptLoginHookUrlReadingCondition;
import org.obredor.atlaskerb.security.SanitizedLogStatement;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.ContextAware;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.KssoStringUtils;
import org.obredor.atlaskerb.utils.ListParseUtils;
import org.obredor.atlaskerb.utils.TraditionalLoginUtils;
import org.obredor.atlaskerb.utils.UserManagerUtils;
import org.obredor.atlaskerb.wrapper.webresource.WebResourceManagerWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The entry points are initKssoFilter and doFilterKsso from FilterFacade. All per-request state
 * lives in request and session attributes, so the only mutable field, products, is written once at
 * init time.
 */
@UnrestrictedAccess
public class AtlasKerberosMainAuthFilter extends FilterFacade {

    public static final String LOCKOUT_TIMESTAMP = "lockout_timestamp";
    public static final String USERNAME_ANONYMOUS_USER = "usernameAnonymousUser";
    private static final Logger log = LoggerFactory.getLogger(AtlasKerberosMainAuthFilter.class);
    /**
     * Request attribute key that records that this filter has already handled the request. It is
     * prefixed with the class name so it cannot collide with attributes set by other code.
     */
    private static final String ALREADY_MATCHED_ATTR = AtlasKerberosMainAuthFilter.class.getName() + "_alreadyMatched";
    private final KerbConfManager kerbConfManager;
    private final AuditLogFacade auditLogFacade;
    private final IdpConfManager idpConfManager;
    private final HostApp hostApp;
    private final SsoScriptLoginHookUrlReadingCondition loginScriptCondition;
    private final UserLookupService userLookupService;
    private final WebResourceManagerWrapper webResourceManager;
    /**
     * Product names from the "products" init parameter, trimmed and lower-cased by initKssoFilter
     * and matched against the host app by isProductMatch.
     */
    private String[] products;
    /**
     * Built in the constructor from the same dependencies this filter receives, so interception
     * and the outcome handling here share one configuration.
     */
    private final RequestInterceptor requestInterceptor;
    private final LastUserAgentsCache lastUserAgentsCache;

    @Inject
    public AtlasKerberosMainAuthFilter(@ComponentImport HttpContext httpContext,
            WebResourceManagerWrapper webResourceManager, FailureListener failureListener,
            AuditLogFacade auditLogFacade, RequireAdminServletDependencyBucket bucket,
            SsoScriptLoginHookUrlReadingCondition ssoScriptLoginHookUrlReadingCondition,
            LastUserAgentsCache lastUserAgentsCache) {
        this.kerbConfManager = bucket.getKerbConfManager();
        this.auditLogFacade = auditLogFacade;
        this.userLookupService = bucket.getUserLookupService();
        this.webResourceManager = webResourceManager;
        this.hostApp = bucket.getHostApp();
        this.idpConfManager = bucket.getIdpConfManager();
        this.loginScriptCondition = ssoScriptLoginHookUrlReadingCondition;
        this.requestInterceptor = new RequestInterceptor(httpContext, failureListener, auditLogFacade, bucket,
                ssoScriptLoginHookUrlReadingCondition);
        this.lastUserAgentsCache = lastUserAgentsCache;
    }

    /**
     * Splits the comma-separated "products" parameter and normalises each entry in place. For
     * example, " Jira, Confluence" becomes ["jira", "confluence"]. When the parameter is absent,
     * products keeps its previous value.
     */
    public void initKssoFilter(FilterConfigFacade filterConfig) {
        String productsParam = filterConfig.getInitParameter("products");
        if (productsParam != null) {
            products = productsParam.split(",");
            for (int i = 0; i < products.length; i++) {
                products[i] = products[i].trim().toLowerCase();
            }
        }
    }

    /**
     * Per-request pipeline. Toggle the Kerberos session flag, skip requests already handled or for
     * other products, record the user agent, mark the request, add login-page resources, then
     * intercept only mapped requests and act on the exit condition. The order matters: the matched
     * marker is set before the mapping check, so even unmapped requests are not re-examined on a
     * later pass.
     */
    public void doFilterKsso(HttpServletRequestFacade request, HttpServletResponseFacade response,
            FilterChainFacade chain) throws IOException {
        HttpServletRequestFacade req = HttpServletRequestFacade.of(request);
        HttpServletResponseFacade res = HttpServletResponseFacade.of(response);
        boolean alreadyMatched = (req.getAttribute(ALREADY_MATCHED_ATTR) != null);
        String requestURI = req.getRequestURI();
        // Evaluated before the early return, so the host app's login-page check runs for every
        // request, including those skipped below.
        boolean isLoginPage = hostApp.isPageWithLoginForm(req);

        // Enable or disable Kerberos for this session based on the query string
        toggleKerberosSessionFromQueryString(req);

        // Skip requests already matched, unless they have been forwarded ----------------------------------
        if ((alreadyMatched && !isForwarded(req)) || !isProductMatch()) {
            log.trace("Already matched request, !isForwarded and !isProductMatch. Passing filter down chain");
            chain.doFilterKsso(request, response);
            return;
        }

        String userAgent = req.getHeader("User-Agent");
        // The user agent is cached only when collection is enabled in configuration. It is read
        // regardless, because logRequestDetails also uses it.
        if (kerbConfManager.isCollectUserAgentsEnabled()) {
            lastUserAgentsCache.put(userAgent);
        }

        logRequestDetails(req, userAgent);

        // Mark this request as matched ---------------------------------------------------------------------------------------------------------------------
        req.setAttribute(ALREADY_MATCHED_ATTR, Boolean.TRUE);

        // Login-disabling resources are added only on pages with a login form, when the prevention
        // rule applies to this request, and when the query string does not contain
        // "forceUIForTest". The legacy or current login experience picks which of the two
        // resources is used.
        if (isLoginPage && TraditionalLoginUtils.shouldTraditionalLoginBePreventedForThisPage(kerbConfManager,
                userLookupService, hostApp, req)
                && !isForceUIForTest(req)) {
            log.trace("Including disabling-login elements in page since traditional login is disabled for {}",
                    requestURI);
            if (hostApp.shouldUseLegacyLoginExperience()) {
                webResourceManager.requireResource(PluginKey.getPluginKey() + ":entrypoint-disable-legacy-login");
            } else {
                webResourceManager.requireResource(PluginKey.getPluginKey() + ":entrypoint-disable-login");
            }
        }

        // Unmapped requests leave here, after the matched marker and login-page resources have
        // already been applied.
        if (!isMappedRequest(req, res)) {
            log.trace("Request for {} is not mapped for further processing. Passing down filter chain", requestURI);
            chain.doFilterKsso(request, response);
            return;
        }

        addLoginScripts(req);
        logAuthorizationHeaders(req);
        logSessionAttributes(req);
        logForwardedRequest(req);
        log.trace("AtlasKerberosMainAuthFilter processing requestUri {}, method {}", requestURI, req.getMethod());

        // This list is the sequence handed to the interceptor. It is wrapped unmodifiable so the
        // interceptor cannot reorder or extend it. Traditional login handling sits before
        // KERBEROS, and PASS_DOWN_FILTER_CHAIN is last as the fallback.
        List<Intercept> interceptOrder = Collections
                .unmodifiableList(Arrays.asList(Intercept.REQUIRE_API_TOKEN_FOR_REST_API_ACCESS,
                        Intercept.ALREADY_LOGGED_IN, Intercept.LICENSE,
                        Intercept.ANONYMOUS_BROWSING, Intercept.USERNAME_FROM_HEADER, Intercept.API_TOKEN,
                        Intercept.OTHER_AUTH_TOKEN, Intercept.HANDLE_TRADITIONAL_LOGIN,
                        // perform trad login
                        // before
                        // kerberos
                        Intercept.KERBEROS, Intercept.FEDERATED_SSO, Intercept.REQUIRE_AUTHENTICATION_FOR_REST_API,
                        Intercept.PASS_DOWN_FILTER_CHAIN));
        logInterceptOrder(requestURI,
                interceptOrder);

        // The rest of the method depends only on the returned result type. Each branch either
        // writes the response itself or passes the request on, and no branch does both, except
        // that DISPATCH_TO_LOGIN first lets the result write its own request and response changes.
        InterceptResult interceptResult = requestInterceptor.intercept(req, res, interceptOrder);

        log.trace("Intercepted request on URI {} with result {}", requestURI, interceptResult);
        switch (interceptResult.getType()) {
        case LOGIN_SUCCESS:
            finishLogin(req, res, chain, interceptResult);
            break;
        case LOGIN_FAILED:
            // A failure is audited with "anonymous" when the result carries no username. A failure
            // while writing the response is only logged, so the method still returns normally.
            auditLogFacade.loginFailed(interceptResult.getMaybeUsername().getOrElse("anonymous"),
                    interceptResult.getAuthMethod(), interceptResult.getMessage());
            interceptResult.writeRequestAndResponse(req,
                    res)
                    .onFailure(
                            t -> log.warn(
                                    ErrorUtils.createErrorMessage("KSSO-2GRKFGW5YE", "Failed to write response: "),
                                    t));
            break;
        case PASS_DOWN_FILTER_CHAIN:
            // Both failure handlers run before the error is rethrown as a RuntimeException. The
            // error-level log depends on a configuration switch, while the debug log always runs.
            interceptResult.doFilter(request, response, chain)
                    .onFailure(t -> {
                        if (kerbConfManager.isShouldLogErrorsPassingFilters()) {
                            log.error(String.format("Could not pass down custom filter with result %s: %s",
                                    interceptResult.getType(), interceptResult.getMessage()),
                                    t);
                        }
                    })
                    .onFailure(t -> log
                            .debug("Failed to pass down filter chain for user "
                                    + interceptResult.getMaybeUsername().getOrElse("anonymous") + " with result "
                                    + interceptResult.getType() + " " + interceptResult.getMessage(),
                                    t))
                    .getOrElseThrow(t -> new RuntimeException(t));
            break;
        case SEND_REDIRECT:
            Option<String> redirectTarget = interceptResult.getMaybeRedirectTarget();
            // A redirect result without a target does not fail the request: it is logged and
            // passed down the chain instead.
            if (redirectTarget.isDefined()) {
                res.sendRedirect(redirectTarget.get());
            } else {
                log.warn(
                        ErrorUtils.createErrorMessage("KSSO-MKKZK2YMWF",
                                "Redirect target not defined for result type: "
                                        + interceptResult.getType()
                                        + ". Passing down filter chain"));
                chain.doFilterKsso(request, response);
            }
            break;
        case DISPATCH_TO_LOGIN:
            interceptResult.writeRequestAndResponse(req, res)
                    .onFailure(
                            t -> log.warn(ErrorUtils.createErrorMessage("KSSO-T2RJWACUNX",
                                    "Failed to write response."), t));
            // After the result has written its changes, a REST call that the login-script
            // condition blocks gets a 401 instead of the login page.
            if (loginScriptCondition.shouldBlockRestRequest(request)) {
                blockUnauthenticatedRestCalls(res);
            } else {
                dispatchToLogin(req, res, chain);
            }
            break;
        case BLOCK_REST_REQUEST:
            blockUnauthenticatedRestCalls(res);
            break;

        // NEXT_INTERCEPT is not expected after the full intercept list, so it is treated like a
        // pass-through and logged as a warning.
        case NEXT_INTERCEPT:
            log.warn(
                    "KSSO: Ended up in CONTINUE path after all processing in filter. No further processing at this point. Passing down filter chain...");
            chain.doFilterKsso(request, response);
            break;

        default:
            log.warn(ErrorUtils.createErrorMessage("KSSO-K1DFM4MUTP",
                    "Unexpected value after filter intercept. Passing down filter chain: ")
                    + interceptResult.getType());
            chain.doFilterKsso(request, response);
            break;
        }
    }

    /**
     * Sends 401 with a JSON-style message as the error text. How that text reaches the client
     * depends on the container's error handling.
     */
    private static void blockUnauthenticatedRestCalls(HttpServletResponseFacade res) throws IOException {
        res.sendError(HttpServletResponse.SC_UNAUTHORIZED, "{ \"message\": \"Unauthenticated access denied.\" }");
    }

    /**
     * Builds a one-line dump of all headers for trace logging. Authorization values keep only
     * their scheme, for example "Negotiate abc123" is logged as "Negotiate <REDACTED>", and Cookie
     * values are hidden completely.
     */
    private static void logRequestDetails(HttpServletRequestFacade req, String userAgent) {
        log.debug("Host:" + req.getRemoteHost() + ", , Request URI: " + HttpUrlUtils.getInternalPath(req)
                + ", IP address: " + req.getRemoteAddr() + ", X-forwarded-for: " + req.getHeader("x-forwarded-for")
                + ", User Agent: " + userAgent);

        StringBuilder headers = new StringBuilder();
        // The header string is built on every call, whether or not trace logging is enabled.
        for (Enumeration<String> headerNames = req.getHeaderNames(); headerNames.hasMoreElements();) {
            String headerName = headerNames.nextElement();
            String value;
            if ("Authorization".equalsIgnoreCase(headerName)
                    && StringUtils.isNotBlank(req.getHeader(headerName))) {
                String authHeaderVal = req.getHeader(headerName);
                String[] schemeAndValue = authHeaderVal.split(" ");
                if (schemeAndValue.length > 0) {
                    String scheme = schemeAndValue[0];
                    value = scheme + " <REDACTED>";
                } else {
                    value = "<REDACTED>";
                }
            } else if ("Cookie".equalsIgnoreCase(headerName)) {
                // Cookies carry session and remember-me tokens
                value = "<REDACTED>";
            } else {
                value = req.getHeader(headerName);
            }
            headers.append("[").append(headerName).append(": ").append(value).append("] ");
        }
        log.trace("All headers: " + headers);
    }

    /**
     * Joins the intercept names with a comma and space for the trace log, converting to a vavr
     * list so it can map each enum to its name.
     */
    private void logInterceptOrder(String requestURI, List<Intercept> interceptOrder) {

        log.trace("Intercepting request on"
                + requestURI
                + ". Perform the following checks: "
                + ListParseUtils.listToSeparatedString(io.vavr.collection.List.ofAll(interceptOrder).map(Enum::toString),
                        KssoStringUtils.StringLiteral.COMMA_AND_SPACE));
    }

    /**
     * Completes a LOGIN_SUCCESS result. Without a principal, the login is audited as failed and
     * the request continues unauthenticated. Otherwise the auth method picks the completion path:
     * KERBEROS, API_TOKEN and USERNAME_FROM_HEADER are each audited as successes first, and any
     * other method passes the request on without logging into the product.
     */
    private void finishLogin(HttpServletRequestFacade req, HttpServletResponseFacade res, FilterChainFacade chain,
            InterceptResult result) throws IOException {
        if (result.getMaybePrincipal().isEmpty()) {
            auditLogFacade.loginFailed(result.getMaybeUsername().getOrElse("anonymous"),
                    result.getAuthMethod(), result.getMessage());
            log.error("Unable to finish login. Principal is not set. Passing down filter chain");
            chain.doFilterKsso(req, res);
            return;
        }
        Principal principal = result.getMaybePrincipal().get();
        if (result.getType() == InterceptExitCondition.LOGIN_SUCCESS) {
            log.debug("Successful login with {}", result.getAuthMethod());
            String username = principal.getName();
            if (result.getAuthMethod() == AuthMethod.KERBEROS) {
                auditLogFacade.loginSuccess(username, result.getAuthMethod());
                finishSuccessfulKerberosLogin(req, res, principal, chain);
            } else if (result.getAuthMethod() == AuthMethod.API_TOKEN) {
                auditLogFacade.loginSuccess(username, result.getAuthMethod());
                finishSuccessfulApiTokenLogin(req, res, chain, result, principal);
            } else if (result.getAuthMethod() == AuthMethod.USERNAME_FROM_HEADER) {
                auditLogFacade.loginSuccess(username, result.getAuthMethod());
                // For header-based logins, the authenticated event is published before the product
                // session is established, and only then is the result's filter run.
                hostApp.publishUserAuthenticatedEvent(principal, req, res);
                authenticateWithProduct(req, res, principal);
                result.doFilter(req, res, chain)
                        .onFailure(
                                t -> log.error("Could not pass down custom filter after successful login...", t))
                        .getOrElseThrow(t -> new RuntimeException(t));
            } else {
                log.debug("Incorrect authmethod {}. Passing down filter chain...", result.getAuthMethod());
                chain.doFilterKsso(req, res);
            }
        } else {
            // Only reached when the result type is not LOGIN_SUCCESS, which is treated as a failed
            // login for auditing.
            auditLogFacade.loginFailed(result.getMaybeUsername().getOrElse("anonymous"),
                    result.getAuthMethod(), result.getMessage());
            log.warn("Ended up in successful login path with unidentified result {}...", result);
            log.debug("Passing down filter chain...");
            chain.doFilterKsso(req, res);
        }
    }

    /**
     * Logs the user into the product first, then, when the result carries a failed-attempt count,
     * stores it through the host app. Any failure along this vavr chain is only logged as a
     * warning, so the request still continues through result.doFilter.
     */
    private void finishSuccessfulApiTokenLogin(HttpServletRequestFacade req, HttpServletResponseFacade res,
            FilterChainFacade chain, InterceptResult result, @NonNull Principal principal) {
        Option<Integer> maybeFailedLoginAttempts = result.getMaybeFailedLoginAttempts();
        authenticateWithProduct(req, res, principal);
        maybeFailedLoginAttempts.toTry()
                .peek(failedLoginAttempts -> log.debug("Persisting failed login attempts for {}: {}",
                        UserManagerUtils.nullsafeUsernameOrAnonymous(principal), failedLoginAttempts))
                .flatMapTry(
                        attempts -> hostApp.setFailedLoginAttempts(principal,
                                attempts))
                .onFailure(e -> log.warn("Failed to persist login attempts during API token authentication:", e));
        // A failure while continuing the chain after a successful login is rethrown unchecked,
        // after logging it at error level.
        result.doFilter(req, res, chain)
                .onFailure(t -> log.error("Could not pass down custom filter after successful login...", t))
                .getOrElseThrow(t -> new RuntimeException(t));
    }

    /**
     * The SAML login entry point is chosen by the legacy-login flag, the same way the
     * disable-login resources are chosen in doFilterKsso. The MS Teams script is decided
     * independently, so a page can receive both.
     */
    private void addLoginScripts(HttpServletRequestFacade req) {
        if (loginScriptCondition.shouldAddLoginScripts(req)) {
            log.trace("Adding login scripts");
            if (hostApp.shouldUseLegacyLoginExperience()) {
                webResourceManager.requireResource(PluginKey.getPluginKey() +
                        ":entrypoint-saml-legacy-login");
            } else {
                webResourceManager.requireResource(PluginKey.getPluginKey() +
                        ":entrypoint-saml-login");
            }
        }
        if (loginScriptCondition.shouldAddMSTeamsScripts(req)) {
            log.trace("Adding MSTeams login scripts");
            webResourceManager.requireResource(PluginKey.getPluginKey() +
                    ":entrypoint-msteams-login");
        }
    }

    /**
     * Reads the IdP session user only when the IdP manager reports an active session, and falls
     * back to a placeholder when the attribute is missing.
     */
    private void logSessionAttributes(HttpServletRequestFacade req) {
        if (idpConfManager.isIdpSessionActive(req)) {
            log.trace("KSSO session active for user "
                    + Option.of(req.getSession(false).getAttribute("ksso.idp.session.user")).map(String.class::cast)
                            .getOrElse("<anonoymous>"));
        }
    }

    private void logForwardedRequest(HttpServletRequestFacade req) {
        if (isForwarded(req)) {
            // The original URI of a forwarded request is logged through SanitizedLogStatement,
            // because it is client-controlled.
            SanitizedLogStatement.of(req.getAttribute("javax.servlet.forward.request_uri"))
                    .andThenLog(sanitizedAttribute -> log
                            .trace("Initiating SSO on forwarded request from; {} to: {}", sanitizedAttribute,
                                    req.getRequestURI()));
        }
    }

    /**
     * For REST paths, logs only the scheme of each Authorization header, numbered from 0, never
     * its credentials.
     */
    private void logAuthorizationHeaders(HttpServletRequestFacade req) {
        if (hostApp.isRestApi(HttpUrlUtils.getInternalPath(req)) && log.isDebugEnabled()) {
            Enumeration<String> authorizationHeaders = req.getHeaders("Authorization");
            int i = 0;
            while (authorizationHeaders.hasMoreElements()) {
                log.trace("Authorization Headers:");
                String header = authorizationHeaders.nextElement();
                String scheme = header.split(" ")[0];
                log.trace("Header Authorization " + i + ": " + scheme);
                i++;
            }
        }
    }

    /**
     * Returns true if the request path (with query string) starts with one of the configured paths
     * excluded from required login. A trailing "*" on an excluded path is ignored.
     */
    public static boolean isPreemptivePathExcluded(HttpServletRequestFacade req, KerbConfManager kerbConfManager) {
        // A forwarded request is never excluded, so after an internal forward the required-login
        // rule still applies.
        if (isForwarded(req)) {
            // Forwarded requests are never excluded
            return false;
        }
        // Strips the context path and lower-cases the path; the query string is appended
        // unchanged. For example, context "/app" and URI "/app/Rest/Api/2" with query "x=1" give
        // "/rest/api/2?x=1".
        String r = req.getRequestURI().substring(req.getContextPath().length()).toLowerCase();
        if (req.getQueryString() != null) {
            r = r + "?" + req.getQueryString();
        }
        for (String excludedPath : kerbConfManager.getRequireLoginExcludedPaths()) {
            if (excludedPath != null && excludedPath.endsWith("*")) {
                excludedPath = excludedPath.substring(0, excludedPath.length() - 1);
            }
            if (StringUtils.startsWithIgnoreCase(r, excludedPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks run in a fixed order and the first one that holds maps the request. Only requests
     * that fail every check skip interception. Several checks depend on whether any IdP forces a
     * re-login after logout.
     */
    private boolean isMappedRequest(HttpServletRequestFacade req, HttpServletResponseFacade resp) {
        String r = HttpUrlUtils.getInternalPath(req);

        // Requests the host app maps for processing
        if (hostApp.isRequestMapped(req, r)) {
            log.trace("isRequestMapped({}) => true", r);
            return true;
        }

        // If "Require login for all except excluded pages" is configured
        if (hostApp.isForceLoginRequestMapped(req) && kerbConfManager.isRequireLogin()) {
            // and this request does not come from excluded paths
            if (!isPreemptivePathExcluded(req, kerbConfManager)) {
                log.trace("isRequireLogin({}) => true", r);
                return true;
            }
        }

        if (hostApp.isLoginRequest(req)) {
            log.trace("isLoginRequest({}) => true", r);
            return true;
        }

        // Manual login or logout pages are mapped only when some provider forces a re-login after
        // logout. Jira Service Management logout pages have their own provider check.
        if (hostApp.shouldLoginManually(req, resp) && idpConfManager.isAnyProviderForcingReLoginAfterLogout()) {
            log.trace("shouldLoginManually() && isAnyProviderForcingReLoginAfterLogout() ({}) => true", r);
            return true;
        }

        if (hostApp.isLogoutPage(req) && idpConfManager.isAnyProviderForcingReLoginAfterLogout()) {
            log.trace("isLogoutPage() && isAnyProviderForcingReLoginAfterLogout() ({}) => true", r);
            return true;
        }

        if (hostApp.isJsmLogoutPage(req) && idpConfManager.isAnyProviderForcingReLoginAfterLogoutForJsm()) {
            return true;
        }

        if (hostApp.shouldTryKerberosForRest(req, r)) {
            log.trace("shouldTryKerberosForRest({}) => true", r);
            return true;
        }

        if (hostApp.shouldTryApiTokenAuthentication(req)) {
            log.trace("shouldTryApiAuthentication({}) => true", r);
            return true;
        }

        // Any request carrying a Basic auth username, or a username in the configured header, is
        // mapped so that the interceptor can handle those credentials.
        if (HttpUrlUtils.getUsernameFromBasicAuthHeader(req).isDefined()) {
            log.trace("getUsernameFromBasicAuthHeader({}) => true", r);
            return true;
        }

        if (StringUtils.isNotEmpty(requestInterceptor.getUsernameFromHeader(req))) {
            log.trace("getUsernameFromHeader({}) => true", r);
            return true;
        }

        log.trace("isMappedRequest({}) => FALSE", r);
        return false;
    }

    /**
     * The product login and the success counter come first. The host app's post-login action
     * receives the chain, so it decides how the request continues.
     */
    private void finishSuccessfulKerberosLogin(HttpServletRequestFacade req, HttpServletResponseFacade res,
            Principal principal, FilterChainFacade chain) throws IOException {
        authenticateWithProduct(req, res, principal);
        kerbConfManager.getStats().success();
        res.setHeader("Persistent-Auth", "false");
        log.trace("Kerberos ticket OK -> login success");
        hostApp.postSuccessfulLoginWithKerberosAction(principal, req, res, chain);
    }

    /**
     * Matches the marker anywhere in the query string, even as part of another parameter's name or
     * value.
     */
    private boolean isForceUIForTest(HttpServletRequestFacade req) {
        String qry = req.getQueryString();
        return qry != null && qry.contains("forceUIForTest");
    }

    private boolean querystringHas(String queryStringPart, HttpServletRequestFacade req) {
        return StringUtils.contains(req.getQueryString(), queryStringPart);
    }

    /**
     * The "nokerberosSession" check must come first: it contains "kerberosSession" as a substring,
     * so checking the enable marker first would also match every disable request.
     */
    private void toggleKerberosSessionFromQueryString(HttpServletRequestFacade req) {
        if (querystringHas("nokerberosSession", req)) {
            // Disable Kerberos for this session!
            req.getSessionKsso().setAttribute("nokerberosSession", Boolean.TRUE);
        } else if (querystringHas("kerberosSession", req)) {
            // Enable Kerberos for this session again
            req.getSessionKsso().removeAttribute("nokerberosSession");
        }
    }

    /**
     * The servlet container sets this attribute on forwarded requests, so its presence identifies
     * a forward.
     */
    private static boolean isForwarded(HttpServletRequestFacade req) {
        return req.getAttribute("javax.servlet.forward.request_uri") != null;
    }

    /**
     * Returns true as soon as any configured product matches the host app, and false for an empty
     * list.
     */
    private boolean isProductMatch() {
        for (String product : products) {
            if (hostApp.isProductMatch(product)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses between an instant redirect to the identity provider and the host app's normal login
     * dispatch. A remember-me cookie is looked for only when remember-me is enabled and the
     * request has cookies.
     */
    private void dispatchToLogin(HttpServletRequestFacade req, HttpServletResponseFacade resp, FilterChainFacade chain)
            throws IOException {
        log.trace("is response committed {}", resp.isCommitted());
        IdpConfiguration autoRedirect = hostApp.getInstantRedirectProvider(req, resp, loginScriptCondition);
        boolean hasCookie = false;
        if (kerbConfManager.isRemembermeCookieEnabled() && req.getCookies() != null) {
            for (CookieFacade cookie : req.getCookiesKsso()) {
                if ("seraph.rememberme.cookie".equals(cookie.getName())
                        || "seraph.confluence".equals(cookie.getName())) {
                    hasCookie = true;
                    break;
                }
            }
        }

        // An instant redirect requires all of the following: federated SSO is enabled, an
        // auto-redirect provider exists, and there is no remember-me cookie. The request must also
        // be either a force-login mapping with required and forced login, or the main login page.
        // Finally, the user agent must not be disabled for the IdP.
        if (idpConfManager.isFederatedSsoEnabled() && autoRedirect != null && !hasCookie
                && ((hostApp.isForceLoginRequestMapped(req)
                        && kerbConfManager.isRequireLogin() && kerbConfManager.isForceLogin())
                        || hostApp.isMainLoginPage(req))
                && !kerbConfManager.isIdpDisabledUserAgent(req.getHeader("User-Agent"))) {
            performInstantRedirect(req, resp, autoRedirect);
        } else {
            hostApp.dispatchToLogin(req, resp, chain);
        }
    }

    /**
     * Writes an HTML page whose meta refresh sends the browser to the service provider login URL
     * after one second. The original target travels URL-encoded in the "target" parameter.
     */
    protected final void performInstantRedirect(HttpServletRequestFacade req, HttpServletResponseFacade resp,
            IdpConfiguration idpConfiguration) throws IOException {
        String target = hostApp.getRedirectTarget(req);
        ContextAware pathHelper = ContextAware.of(req);
        resp.setContentType("text/html");

        String url;
        // A target supplied by the host app is used as is. Otherwise the current URI and query are
        // used, and on the main login page a root target is added. For example, "?a=1" becomes
        // "?a=1&<targetParam>=/" and an empty query becomes "?<targetParam>=/".
        if (target != null) {
            url = target;
        } else {
            String qs = req.getQueryString() != null ? "?" + req.getQueryString() : "";
            if (hostApp.isMainLoginPage(req)) {
                // Target goes to root if no target is specified
                if (StringUtils.isNotBlank(qs) && !StringUtils.contains(qs, hostApp.getTargetParameterName())) {
                    qs += "&" + hostApp.getTargetParameterName() + "=/";
                } else if (StringUtils.isBlank(qs)) {
                    qs = "?" + hostApp.getTargetParameterName() + "=/";
                }
            }
            url = req.getRequestURI() + qs;
            log.trace("Instant redirect: Target value built from query string: " + url);
        }

        // Remember the target on the session for non-REST requests
        if (!StringUtils.contains(url, pathHelper.path("/rest/"))) {
            req.getSessionKsso().setAttribute("samlInstantLoginUrl", url);
        }

        url = idpConfManager.getServiceProviderLoginUrl(req, idpConfiguration.getId()) + "?"
                + "target=" + HttpUrlUtils.urlEncode(url);
        log.trace("Instant redirect: Return value sent to IdP: " + url);

        // Pass the first known domain as hosted domain hint to the IdP
        if (idpConfiguration.isHostedDomain() && idpConfiguration.getKnownDomains().iterator().hasNext()) {
            url += "&hd=" + idpConfiguration.getKnownDomains().iterator().next();
        }

        // The whole URL is HTML-escaped because it is placed inside the meta refresh attribute
        // value.
        resp.getWriter().print(
                "<html><head><link rel=\"icon\" href=\"data:image/x-icon;base64,AA==\" /><meta http-equiv=\"refresh\" content=\"1;URL='"
                        + StringEscapeUtils
                                .escapeHtml4(url)
                        + "'\" /></head><p>Redirecting to sign-on..</p></html>");
    }

    @Override
    public void destroy() {
        // Nothing to do
    }

    /**
     * Instance shortcut that supplies this filter's configuration and host app. Its callers here
     * ignore the returned principal.
     */
    private Principal authenticateWithProduct(HttpServletRequestFacade req, HttpServletResponseFacade res,
            Principal user) {
        return authenticateWithProduct(req, res, user, kerbConfManager, hostApp);
    }

    /**
     * The remember-me cookie is set, when enabled, before the product login, and both use the same
     * user name. The return value is whatever the host app's authentication yields.
     */
    public static Principal authenticateWithProduct(HttpServletRequestFacade req, HttpServletResponseFacade res,
            Principal user, KerbConfManager kerbConfManager, HostApp hostApp) {
        if (kerbConfManager.isRemembermeCookieEnabled()) {
            hostApp.setRememberMeCookie(req, res, user.getName());
        }
        return hostApp.authenticateWithProduct(req, res, user);
    }
}
