/*
 * Servlet filter that starts SAML single logout (SLO) for the identity provider the user signed in
 * with, and otherwise passes the request down the chain. initKssoFilter parses the "products" init
 * parameter. doFilterKsso checks the product and the opt-out parameters, then resolves an IdP id
 * from a cookie through the logout helper, or from session attributes when the request is for the
 * logout page. When that IdP exists and has SLO enabled, it hands off to
 * SingleLogoutAppHelper.initiateLogout. On pages other than the logout page it first stores the
 * requested URI in a cookie so the logout flow can return there.
 */
package org.obredor.atlaskerb.saml.logout;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.sal.api.ApplicationProperties;
import com.obtetro.servlet.FilterChainFacade;
import com.obtetro.servlet.FilterConfigFacade;
import com.obtetro.servlet.FilterFacade;
import com.obtetro.servlet.http.CookieFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Try;

import java.io.IOException;
import java.util.Objects;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.util.SessionIdentificationHelper;
import org.obredor.atlaskerb.security.CookieSecurity;
import org.obredor.samllib.validation.SAMLSessionIdentification;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UnrestrictedAccess
public class SingleLogoutFilter extends FilterFacade {
    private static final Logger log = LoggerFactory.getLogger(SingleLogoutFilter.class);
    private final IdpConfManager idpConfManager;
    private final HostApp hostApp;
    private final SingleLogoutAppHelper logoutAppHelper;
    private final ApplicationProperties applicationProperties;

    /**
     * Trimmed, lower-cased product names from the filter config that isProductMatch tests against
     * the host app.
     */
    private String[] products;
    /**
     * Name of the cookie that holds the URI requested before logout.
     */
    public static final String SINGLE_LOGOUT_JSM_URL = "ksso.single.logout.jsm.url";

    @Inject
    public SingleLogoutFilter(final IdpConfManager idpConfManager,
                              final HostAppFactory hostAppFactory,
                              final SingleLogoutAppHelperFactory singleLogoutAppHelperFactory,
                              final ApplicationProperties applicationProperties) {
        this.idpConfManager = idpConfManager;
        this.hostApp = hostAppFactory.getInstance();
        this.logoutAppHelper = singleLogoutAppHelperFactory.getInstance();
        this.applicationProperties = applicationProperties;
    }

    @Override
    public void initKssoFilter(final FilterConfigFacade filterConfig) {
        final String productsParam = filterConfig.getInitParameter("products");
        if (productsParam != null) {
            // For example " JIRA ,Confluence" becomes ["jira", "confluence"].
            products = productsParam.split(",");
            for (int i = 0; i < products.length; i++) {
                products[i] = products[i].trim().toLowerCase();
            }
        }
    }

    /**
     * Returns true as soon as one configured product matches the host app.
     */
    private boolean isProductMatch() {
        for (String product : products) {
            if (hostApp.isProductMatch(product)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void doFilterKsso(final HttpServletRequestFacade request,
                             final HttpServletResponseFacade response, final FilterChainFacade chain)
            throws IOException {

        HttpServletRequestFacade req = HttpServletRequestFacade.of(request);
        HttpServletResponseFacade res = HttpServletResponseFacade.of(response);

        // The presence of nosaml or nosso as a request parameter opts out, whatever its value,
        // even an empty one.
        if (isProductMatch() && req.getParameter("nosaml") == null
                && req.getParameter("nosso") == null) {

            // StringUtils.contains returns false on a null query string, so a request with no
            // query string is not treated as finished. A path such as
            // /servicedesk/customer/portal/1 with no logout=true in the query or the referer is
            // passed straight through.
            String qs = req.getQueryString();

            // Skip when SLO already finished; service desk paths are only handled after a logout
            if (!StringUtils.contains(qs, "slo=finished")
                    &&
                    (!StringUtils.contains(req.getRequestURI(), "/servicedesk/")
                            || StringUtils.contains(qs, "logout=true")
                            || StringUtils.contains(req.getHeader("referer"), "logout=true")
                    )
            ) {
                log.debug("Intercepting logout request: {}", req.getRequestURI());

                String idpConfigId;

                // The first candidate id comes from the helper's cookie handling. On the logout
                // page it is replaced below.
                idpConfigId = logoutAppHelper.getIdpSessionIdFromCookieAndSetInSession(req, res);

                // On pages other than the logout page, idpConfigId stays at the helper's value and
                // the URI is remembered for after SLO.
                if (!hostApp.isLogoutPage(req)) {
                    // Remember the requested URL in a cookie
                    final CookieFacade cookie = CookieSecurity.cookieWithDynamicSecurity(applicationProperties,
                            SINGLE_LOGOUT_JSM_URL, req.getRequestURI());
                    // A path of context path plus "/" makes the cookie visible to every path under
                    // the application.
                    cookie.setPath(req.getContextPath() + "/");
                    res.addCookie(cookie);

                } else {
                    try {
                        // Any exception here, including a failed JSON parse or an unknown provider
                        // in the log call, is caught and logged. The id found so far is then kept.
                        Object samlSessionIdentification = req.getSessionKsso().getAttribute("ksso.saml.session.identification");
                        log.debug("Single Logout: Getting session identification: {}", samlSessionIdentification);
                        if (samlSessionIdentification != null) {
                            log.debug("Session identification object: {}", samlSessionIdentification);
                            SAMLSessionIdentification sessionIdentification = SessionIdentificationHelper.fromJson(samlSessionIdentification.toString());
                            idpConfigId = sessionIdentification.getIdpId();
                            log.debug("idpConfigId: {} , idpConfiguration name: {}", idpConfigId, idpConfManager.getIdentityProviderById(idpConfigId).getName());
                        } else {
                            log.debug("Session identification object is null. This may be because this was not set correctly during SAML login, or this is a non-SAML logout.");
                        }
                    } catch (Exception e) {
                        log.error("Problem finding idpConfigId", e);
                    }

                    // A missing session, a missing attribute, an unknown provider or a provider
                    // without SLO each leaves the Try empty, and the request then continues
                    // unchanged. onFailure sits before the provider lookup, so only session and
                    // attribute problems are logged there.
                    Try<IdpConfiguration> maybeIdpConfiguration = Try.of(() -> req.getSession(false))
                            .filterTry(Objects::nonNull)
                            .mapTry((session -> session.getAttribute("ksso.idp.id.session.key")))
                            .filterTry(Objects::nonNull)
                            .mapTry(Object::toString)
                            .onFailure((e) -> {
                                log.debug("Unable to find IdP session.");
                            })
                            .mapTry(idpConfManager::getIdentityProviderById)
                            .filterTry(IdpConfiguration::isSingleLogoutEnabled);
                    if (maybeIdpConfiguration.isEmpty()) {
                        log.debug("No idpConfigId found in session. Skipping SLO.");
                        chain.doFilterKsso(request, response);
                        return;
                    }
                    log.debug("Continuing with SLO.");
                    // The id from the session key takes precedence over the one read from the
                    // session identification.
                    idpConfigId = maybeIdpConfiguration.get().getId();

                }

                // SLO starts only for a known provider with single logout enabled. Otherwise the
                // chain continues with the wrapped request and response.
                if (idpConfigId != null && idpConfManager.getIdentityProviderById(idpConfigId) != null
                        && idpConfManager.getIdentityProviderById(idpConfigId).isSingleLogoutEnabled()) {
                    this.logoutAppHelper.initiateLogout(req, res, idpConfigId);
                } else {
                    chain.doFilterKsso(req, res);
                }

            } else {
                // Reached when SLO has already finished, or for service desk paths with no logout
                // marker.
                chain.doFilterKsso(request, response);
            }

        } else {
            // Reached when the product does not match or the request opts out through nosaml or
            // nosso.
            chain.doFilterKsso(req, res);
        }

    }

    @Override
    public void destroy() {
    }
}
