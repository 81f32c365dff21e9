package org.obredor.atlaskerb.hostapp;

import com.obtetro.servlet.FilterChainFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Try;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.SsoScriptLoginHookUrlReadingCondition;

/**
 * What the plug-in needs of the host application: its pages, which requests the plug-in
 * handles, and logging a user in.
 */
public interface HostApp {
    boolean isProductMatch(String product);

    boolean isPageWithLoginForm(HttpServletRequest req);

    boolean isMainLoginPage(HttpServletRequest req);

    boolean isLogoutPage(HttpServletRequest req);

    boolean isJsmLogoutPage(HttpServletRequest req);

    boolean isUpgradeWarningPage(HttpServletRequest req);

    boolean isRestApi(String internalPath);

    boolean shouldUseLegacyLoginExperience();

    /**
     * Requests on which the plug-in tries single sign-on.
     */
    boolean isRequestMapped(HttpServletRequest req, String internalPath);

    /**
     * Requests that require login when the plug-in is set to require it.
     */
    boolean isForceLoginRequestMapped(HttpServletRequest req);

    /**
     * A password login through the login form.
     */
    boolean isLoginRequest(HttpServletRequest req);

    /**
     * The login page shown after the user logged out.
     */
    boolean shouldLoginManually(HttpServletRequest req, HttpServletResponseFacade resp);

    boolean shouldTryKerberosForRest(HttpServletRequest req, String internalPath);

    boolean shouldTryApiTokenAuthentication(HttpServletRequest req);

    String getTargetParameterName();

    /**
     * Where to go after login, or null.
     */
    String getRedirectTarget(HttpServletRequest req);

    /**
     * Logs the user in through the host and returns them.
     */
    Principal authenticateWithProduct(HttpServletRequestFacade req, HttpServletResponseFacade res, Principal user);

    void setRememberMeCookie(HttpServletRequestFacade req, HttpServletResponseFacade res, String username);

    void publishUserAuthenticatedEvent(Principal principal, HttpServletRequestFacade req, HttpServletResponseFacade res);

    Try<Void> setFailedLoginAttempts(Principal principal, Integer attempts);

    void postSuccessfulLoginWithKerberosAction(Principal principal, HttpServletRequestFacade req,
            HttpServletResponseFacade res, FilterChainFacade chain) throws IOException;

    /**
     * Lets the login page render, or forwards there keeping the status already set.
     */
    void dispatchToLogin(HttpServletRequestFacade req, HttpServletResponseFacade resp, FilterChainFacade chain)
            throws IOException;

    /**
     * The enabled identity provider set to redirect to at once, when federated SSO applies and
     * is not aborted on this request; else null.
     */
    IdpConfiguration getInstantRedirectProvider(HttpServletRequestFacade req, HttpServletResponseFacade resp,
            SsoScriptLoginHookUrlReadingCondition loginScriptCondition);
}
