/*
 * Answers the plug-in's questions about the host by comparing each request's internal path, query
 * string, parameters and Authorization header against the fixed paths and prefixes declared below.
 * Logins are carried out by delegating to the host's authentication listener, remember-me service,
 * user manager and event publisher. The login-form, force-login, manual-login, post-login and
 * dispatch decisions all reuse isMainLoginPage, so changing LOGIN_PAGE moves all of them together.
 * The instant-redirect choice reads the enabled providers from IdpConfManager, gated by the SSO
 * script condition the caller passes in.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.auth.Authenticator;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.seraph.service.rememberme.RememberMeService;
import com.obtetro.servlet.FilterChainFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Try;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SsoScriptLoginHookUrlReadingCondition;
import org.obredor.atlaskerb.utils.HttpUrlUtils;

/**
 * The host that the stand-in under stubs/host runs: its login page, logout page, REST API and
 * upgrade page, at the internal paths below.
 */
public class StandaloneHostApp implements HostApp {
    public static final String LOGIN_PAGE = "/login.jsp";
    public static final String LOGOUT_PAGE = "/logout";
    public static final String UPGRADE_PAGE = "/upgrade";
    public static final String REST_PREFIX = "/rest/";
    public static final String SERVICE_DESK_PREFIX = "/servicedesk/";
    public static final String SERVLET_PREFIX = "/plugins/servlet/";
    public static final String USERNAME_FIELD = "os_username";

    private final ApplicationProperties applicationProperties;
    private final UserManager userManager;
    private final AuthenticationListener authenticationListener;
    private final RememberMeService rememberMeService;
    private final EventPublisher eventPublisher;
    private final IdpConfManager idpConfManager;

    StandaloneHostApp(ApplicationProperties applicationProperties, UserManager userManager,
            AuthenticationListener authenticationListener, RememberMeService rememberMeService,
            EventPublisher eventPublisher, IdpConfManager idpConfManager) {
        this.applicationProperties = applicationProperties;
        this.userManager = userManager;
        this.authenticationListener = authenticationListener;
        this.rememberMeService = rememberMeService;
        this.eventPublisher = eventPublisher;
        this.idpConfManager = idpConfManager;
    }

    /**
     * Every page check goes through this internal path and compares it exactly, so "/login.jsp/"
     * does not count as the login page.
     */
    private static String path(HttpServletRequest req) {
        return HttpUrlUtils.getInternalPath(req);
    }

    @Override
    public boolean isProductMatch(String product) {
        // Compared ignoring case, so "JIRA" matches a platform id of "jira"; a null product
        // matches only a null platform id.
        return StringUtils.equalsIgnoreCase(product, applicationProperties.getPlatformId());
    }

    @Override
    public boolean isPageWithLoginForm(HttpServletRequest req) {
        // Only the main login page counts as carrying a login form, so dispatchToLogin lets that
        // page render and forwards every other page to it.
        return isMainLoginPage(req);
    }

    @Override
    public boolean isMainLoginPage(HttpServletRequest req) {
        return LOGIN_PAGE.equals(path(req));
    }

    @Override
    public boolean isLogoutPage(HttpServletRequest req) {
        return LOGOUT_PAGE.equals(path(req));
    }

    @Override
    public boolean isJsmLogoutPage(HttpServletRequest req) {
        // Both must hold: a path under "/servicedesk/" and "logout=true" somewhere in the query,
        // for example "a=1&logout=true".
        return path(req).startsWith(SERVICE_DESK_PREFIX) && StringUtils.contains(req.getQueryString(), "logout=true");
    }

    @Override
    public boolean isUpgradeWarningPage(HttpServletRequest req) {
        return UPGRADE_PAGE.equals(path(req));
    }

    @Override
    public boolean isRestApi(String internalPath) {
        // A null path gives false instead of throwing, because StringUtils.startsWith is
        // null-tolerant.
        return StringUtils.startsWith(internalPath, REST_PREFIX);
    }

    /**
     * The host here has the current login page.
     */
    @Override
    public boolean shouldUseLegacyLoginExperience() {
        return false;
    }

    @Override
    public boolean isRequestMapped(HttpServletRequest req, String internalPath) {
        // Uses the internal path passed in, not the request, and tries single sign-on only on the
        // login page.
        return LOGIN_PAGE.equals(internalPath);
    }

    /**
     * Every page but the login and logout pages and the plug-ins' servlets.
     */
    @Override
    public boolean isForceLoginRequestMapped(HttpServletRequest req) {
        // The callback at "/plugins/servlet/no.obredor.oidc/callback" falls under SERVLET_PREFIX,
        // so it stays reachable without a login; any other page, such as "/browse", requires one.
        return !isMainLoginPage(req) && !isLogoutPage(req) && !path(req).startsWith(SERVLET_PREFIX);
    }

    @Override
    public boolean isLoginRequest(HttpServletRequest req) {
        // Only the presence of the parameter matters, so an empty os_username still counts as a
        // login request.
        return req.getParameter(USERNAME_FIELD) != null;
    }

    @Override
    public boolean shouldLoginManually(HttpServletRequest req, HttpServletResponseFacade resp) {
        // True only for the login page reached with "logout=true" in the query, which is where the
        // host lands after a logout.
        return isMainLoginPage(req) && StringUtils.contains(req.getQueryString(), "logout=true");
    }

    @Override
    public boolean shouldTryKerberosForRest(HttpServletRequest req, String internalPath) {
        // Needs a REST path and a header starting "Negotiate " with its trailing space, in any
        // case; a missing header gives false.
        return isRestApi(internalPath) && StringUtils.startsWithIgnoreCase(req.getHeader("Authorization"), "Negotiate ");
    }

    @Override
    public boolean shouldTryApiTokenAuthentication(HttpServletRequest req) {
        // Checked on any path, not only REST, and case-insensitively, so "bearer abc" qualifies.
        return StringUtils.startsWithIgnoreCase(req.getHeader("Authorization"), "Bearer ");
    }

    @Override
    public String getTargetParameterName() {
        return "os_destination";
    }

    @Override
    public String getRedirectTarget(HttpServletRequest req) {
        // A blank target such as "  " becomes null, so callers fall back to their default.
        return StringUtils.trimToNull(req.getParameter(getTargetParameterName()));
    }

    @Override
    public Principal authenticateWithProduct(HttpServletRequestFacade req, HttpServletResponseFacade res, Principal user) {
        // Fires the host's success listener and returns the same principal unchanged.
        authenticationListener.authenticationSuccess(new Authenticator.Result.Success(user), req, res);
        return user;
    }

    @Override
    public void setRememberMeCookie(HttpServletRequestFacade req, HttpServletResponseFacade res, String username) {
        rememberMeService.addRememberMeCookie(req, res, username);
    }

    @Override
    public void publishUserAuthenticatedEvent(Principal principal, HttpServletRequestFacade req, HttpServletResponseFacade res) {
        // The event carries only the user's name and the client's remote address.
        eventPublisher.publish(new UserAuthenticatedEvent(principal.getName(), req.getRemoteAddr()));
    }

    @Override
    public Try<Void> setFailedLoginAttempts(Principal principal, Integer attempts) {
        // Any exception from the user manager is captured in the returned Try instead of being
        // thrown.
        return Try.run(() -> userManager.setFailedLoginAttempts(principal.getName(), attempts));
    }

    /**
     * On the login page the user goes on to the target, or home; elsewhere the request goes on.
     */
    @Override
    public void postSuccessfulLoginWithKerberosAction(Principal principal, HttpServletRequestFacade req,
            HttpServletResponseFacade res, FilterChainFacade chain) throws IOException {
        if (isMainLoginPage(req)) {
            // With no target, the redirect goes to the context root, for example "/jira/" for
            // context path "/jira".
            res.sendRedirect(StringUtils.defaultIfEmpty(getRedirectTarget(req), req.getContextPath() + "/"));
        } else {
            chain.doFilterKsso(req, res);
        }
    }

    @Override
    public void dispatchToLogin(HttpServletRequestFacade req, HttpServletResponseFacade resp, FilterChainFacade chain)
            throws IOException {
        // The login page itself continues down the chain; every other page is forwarded to
        // LOGIN_PAGE, keeping any status already set on the response.
        if (isPageWithLoginForm(req)) {
            chain.doFilterKsso(req, resp);
        } else {
            try {
                req.getRequestDispatcher(LOGIN_PAGE).forward(req, resp);
            } catch (ServletException e) {
                // The interface declares only IOException, so a ServletException is wrapped in
                // one.
                throw new IOException(e);
            }
        }
    }

    @Override
    public IdpConfiguration getInstantRedirectProvider(HttpServletRequestFacade req, HttpServletResponseFacade resp,
            SsoScriptLoginHookUrlReadingCondition loginScriptCondition) {
        // No provider is chosen unless the script condition allows federated SSO and the request
        // has not asked to abort it.
        if (!loginScriptCondition.shouldDoFederatedSSO(req) || SsoScriptLoginHookUrlReadingCondition.shouldAbortSso(req)) {
            return null;
        }
        // Takes the first enabled provider flagged instantRedirect, in the order IdpConfManager
        // lists them, or null when none is flagged.
        return idpConfManager.getEnabledIdentityProviders().stream().filter(IdpConfiguration::isInstantRedirect)
                .findFirst().orElse(null);
    }

    /**
     * Published when a user was logged in from a header.
     */
    public record UserAuthenticatedEvent(String username, String remoteAddress) {
    }
}
