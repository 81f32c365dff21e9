/*
 * Handles the provider's redirect back after an OIDC login: it takes the login's cached data out
 * by its state, lets the OIDC library finish the code exchange, and then either shows a test page
 * or looks up the user from the configured claim and logs them in through SessionUtil. The
 * failures checked here end in an error page rather than an exception.
 */
package org.obredor.atlaskerb.identityproviders.oidc;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.obtetro.oidc.OidcData;
import com.obtetro.oidc.OidcStringLiterals;
import com.obtetro.servlet.http.HttpServletFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Either;

import java.io.IOException;
import java.security.Principal;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONObject;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.saml.util.ErrorPageRenderer;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.obredor.atlaskerb.utils.SessionUtil;

/**
 * The OIDC callback: resumes the login that the state names and logs its user in.
 */
@UnrestrictedAccess
public class ResumeOidcLoginServlet extends HttpServletFacade {
    public static final String CALLBACK_PATH = "/plugins/servlet/no.obredor.oidc/callback";
    private final OidcDataCache oidcDataCache;
    private final OidcLibWrapper oidcLibWrapper;
    private final ErrorPageRenderer errorPageRenderer;
    private final ApplicationProperties applicationProperties;
    private final RequireAdminServletDependencyBucket bucket;

    @Inject
    public ResumeOidcLoginServlet(OidcDataCache oidcDataCache, OidcFactory oidcFactory, JsonWrapper jsonWrapper,
            ErrorPageRenderer errorPageRenderer, @ComponentImport ApplicationProperties applicationProperties,
            RequireAdminServletDependencyBucket bucket) {
        this.oidcDataCache = oidcDataCache;
        this.oidcLibWrapper = oidcFactory.createOidcLibWrapper(jsonWrapper);
        this.errorPageRenderer = errorPageRenderer;
        this.applicationProperties = applicationProperties;
        this.bucket = bucket;
    }

    public static String getCallbackUrl(ApplicationProperties applicationProperties) {
        // Drops one trailing slash from the base URL, so a base ending in "/" still gives a single
        // slash before the callback path.
        return StringUtils.removeEnd(applicationProperties.getBaseUrl(), "/") + CALLBACK_PATH;
    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // An error parameter from the provider takes precedence over everything else. Otherwise
        // take removes the data for this state, so a replayed callback finds nothing; a missing
        // state also yields null and the "Unknown or used" message.
        Either<String, OidcData> resumed = req.getParameter("error") != null
                ? Either.left("The identity provider answered: " + req.getParameter("error") + " "
                        + StringUtils.defaultString(req.getParameter("error_description")))
                : Either.<String, OidcData>right(oidcDataCache.take(req.getParameter(OidcStringLiterals.STATE)))
                        .filterOrElse(data -> data != null, data -> "Unknown or used login state.")
                        .flatMap(data -> oidcLibWrapper.resume(data, req.getParameter(OidcStringLiterals.STATE),
                                req.getParameter(OidcStringLiterals.CODE)));
        if (resumed.isLeft()) {
            // A failed or unknown login answers 400 with the message and leaves the session
            // untouched.
            errorPageRenderer.renderError(Response.Status.BAD_REQUEST, resumed.getLeft(), req.getRequestURI(), resp);
            return;
        }
        OidcData data = resumed.get();
        // InitiateOidcLogin always stores IDP_ID, so data that came through the cache carries it.
        String idpId = data.get(InitiateOidcLogin.IDP_ID).get();
        // The cast relies on the provider with this id being an OIDC one, as it was when the login
        // started.
        OidcIdpConfiguration idp = (OidcIdpConfiguration) bucket.getIdpConfManager().getIdentityProviderById(idpId);
        // A test login only shows the provider's name and the HTML-escaped, indented profile; no
        // user is logged in.
        if (data.get(InitiateOidcLogin.IS_TEST, Boolean.class).getOrElse(false)) {
            resp.setContentType("text/html;charset=UTF-8");
            resp.getWriter().print("<!DOCTYPE html><html><body><h1>Test login with " + StringEscapeUtils.escapeHtml4(idp.getName())
                    + " succeeded</h1><pre>" + StringEscapeUtils.escapeHtml4(data.get(OidcStringLiterals.PROFILE, JSONObject.class)
                            .map(profile -> profile.toString(2)).getOrElse("")) + "</pre></body></html>");
            return;
        }
        // A missing claim and an unknown user both answer 403, naming the claim and any value
        // found.
        String username = oidcLibWrapper.getClaim(data, idp.getUsernameClaim()).getOrNull();
        Principal user = username == null ? null : bucket.getUserLookupService().findUser(username);
        if (user == null) {
            errorPageRenderer.renderError(Response.Status.FORBIDDEN, "No user for " + idp.getUsernameClaim() + " "
                    + StringUtils.defaultString(username), req.getRequestURI(), resp);
            return;
        }
        // The ID token is stored in the session only after the login, and only when the token
        // response contains one.
        SessionUtil.logInThroughIdp(req, resp, user, idpId, bucket, applicationProperties);
        data.get(OidcStringLiterals.TOKEN_RESPONSE, JSONObject.class)
                .map(tokens -> tokens.optString(OidcStringLiterals.ID_TOKEN, null))
                .forEach(idToken -> req.getSessionKsso().setAttribute(SessionUtil.ID_TOKEN, idToken));
        // Redirects to the target saved when the login began, or to the context root when there is
        // none.
        resp.sendRedirect(StringUtils.defaultIfEmpty(data.get(InitiateOidcLogin.TARGET).getOrNull(), req.getContextPath() + "/"));
    }
}
