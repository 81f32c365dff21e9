/*
 * Decides whether the SSO login-hook scripts are added to a page, by testing the current HTTP
 * request against the page type, query-string opt-outs, an optional product filter and the
 * identity provider configuration. init turns the optional comma-separated "products" parameter
 * into the set that isProductMatch consults. shouldDisplayInternal reads the request from the
 * injected HttpContext and delegates to shouldAddLoginScripts, which needs a login or logout page
 * and then shouldDoFederatedSSO. The static query-string helpers can be called by other code
 * without an instance.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.web.context.HttpContext;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.intercept.filter.AtlasKerberosMainAuthFilter;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.wrapper.model.webresource.QueryParamWrapperAPI;
import org.obredor.atlaskerb.wrapper.model.webresource.UrlBuilderWrapperAPI;
import org.obredor.atlaskerb.wrapper.webresource.UrlReadingConditionWrapper;
import org.springframework.stereotype.Component;

/**
 * Url condition to determine whether to include sso scripts.
 */
@Component
public class SsoScriptLoginHookUrlReadingCondition extends UrlReadingConditionWrapper {

    private final HttpContext httpContext;
    private final HostApp hostApp;
    private final IdpConfManager idpConfManager;
    private final KerbConfManager kerbConfManager;

    /**
     * Stays null until init sees a "products" parameter, and null means every product matches.
     */
    private Set<String> products;

    @Inject
    public SsoScriptLoginHookUrlReadingCondition(@ComponentImport final HttpContext httpContext,
                                                 final HostAppFactory hostApp,
                                                 final IdpConfManager idpConfManager,
                                                 final KerbConfManager kerbConfManager) {
        this.httpContext = httpContext;
        this.hostApp = hostApp.getInstance();
        this.idpConfManager = idpConfManager;
        this.kerbConfManager = kerbConfManager;
    }

    @Override
    public void init(final Map<String, String> params) {
        // Blank entries are dropped, so "jira, ,confluence" becomes the set {jira, confluence},
        // and a missing parameter leaves the filter off.
        final String prod = params.get("products");
        if (prod != null) {
            products = new HashSet<>();
            for (String product : prod.split(",")) {
                product = product.trim();
                if (!product.isEmpty()) {
                    products.add(product);
                }
            }
        }
    }

    /**
     * Adds nothing to the resource URL, because the decision is read from the live request rather
     * than from query parameters.
     */
    @Override
    public void addToUrlInternal(final UrlBuilderWrapperAPI urlBuilderWrapper) {
    }

    @Override
    public boolean shouldDisplayInternal(final QueryParamWrapperAPI queryParamWrapper) {
        // The request comes from the injected HttpContext and not from the query parameters passed
        // in.
        final HttpServletRequestFacade request = HttpServletRequestFacade.of(httpContext.getRequest());
        return shouldAddLoginScripts(request);
    }

    /**
     * Every check must hold. "nosso" is matched as a substring anywhere in the query string, so
     * "?a=nossox" also disables SSO, and REST API paths never get federated SSO.
     */
    public boolean shouldDoFederatedSSO(final HttpServletRequestFacade request) {
        return !hostApp.isUpgradeWarningPage(request)
                && !queryStringHasNoSso(request)
                && !hostApp.isRestApi(HttpUrlUtils.getInternalPath(request))
                && isProductMatch()
                && idpConfManager.isFederatedSsoEnabled()
                && idpConfManager.isLicenseValid()
                && idpConfManager.countActiveProviders() > 0;
    }

    /**
     * True only for a REST API path that is force-login mapped, when login is required and the
     * path is not on the preemptive exclusion list.
     */
    public boolean shouldBlockRestRequest(final HttpServletRequestFacade request) {
        return
                hostApp.isForceLoginRequestMapped(request)
                        && kerbConfManager.isRequireLogin()
                        && !AtlasKerberosMainAuthFilter.isPreemptivePathExcluded(request, kerbConfManager)
                        && hostApp.isRestApi(HttpUrlUtils.getInternalPath(request));
    }

    private boolean querystringHasNosaml(final HttpServletRequestFacade req) {
        return StringUtils.contains(req.getQueryString(), "nosaml");
    }

    public boolean shouldAddLoginScripts(final HttpServletRequestFacade request) {

        // A null request, meaning no current HTTP context, never gets scripts.
        if (request == null) {
            return false;
        }
        final boolean isLoginPage = hostApp.isPageWithLoginForm(request);
        final boolean isLogoutPage = hostApp.isLogoutPage(request);
        // A page must be a login or logout page and must also pass every federated SSO check.
        return (isLogoutPage || isLoginPage) && shouldDoFederatedSSO(request);
    }

    /**
     * MS Teams scripts depend only on a login form and the Kerberos setting, not on the federated
     * SSO checks.
     */
    public boolean shouldAddMSTeamsScripts(final HttpServletRequestFacade request) {
        return hostApp.isPageWithLoginForm(request) && kerbConfManager.isMsTeamsAuthenticationEnabled();
    }

    private static boolean querystringHasNoSaml(final HttpServletRequestFacade req) {
        return StringUtils.contains(req.getQueryString(), "nosaml");
    }

    private static boolean queryStringHasNoSso(final HttpServletRequestFacade req) {
        return StringUtils.contains(req.getQueryString(), "nosso");
    }

    /**
     * True if any of the three markers appears as a substring of the query string. For example
     * "?x=noredirect" aborts, while a null query string gives false for every check.
     */
    public static boolean shouldAbortSso(final HttpServletRequestFacade req) {
        return querystringHasNoSaml(req)
                || queryStringHasNoSso(req)
                || querystringHasNoredirect(req);
    }

    public static boolean querystringHasNoredirect(final HttpServletRequestFacade req) {
        return StringUtils.contains(req.getQueryString(), "noredirect");
    }

    /**
     * With no filter every product passes. Otherwise it returns true on the first configured
     * product that the host app accepts.
     */
    private boolean isProductMatch() {
        if (products == null) {
            return true;
        } else {
            for (String product : products) {
                if (hostApp.isProductMatch(product)) {
                    return true;
                }
            }
            return false;
        }
    }
}
