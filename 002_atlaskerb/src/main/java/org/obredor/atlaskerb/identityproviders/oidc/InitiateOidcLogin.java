/*
 * Begins an OIDC login: it loads the provider's discovery data, adds the callback URL, hints,
 * target, provider id and the test and websudo flags, and asks the library for an authorization
 * URL. On success the whole data set is cached under the state value in the authorized data, which
 * the callback servlet later takes out again. On any failure nothing is cached and the error text
 * is returned instead.
 */
package org.obredor.atlaskerb.identityproviders.oidc;

import com.obtetro.oidc.OidcData;
import com.obtetro.oidc.OidcStringLiterals;

import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.control.Either;

import org.obredor.atlaskerb.saml.IdpConfManager;
import org.springframework.stereotype.Component;

/**
 * Starts an OIDC login: the authorization URL, with the login's data cached under its state.
 */
@Component
public class InitiateOidcLogin {
    /**
     * Data keys of the plug-in's own, beside the library's.
     */
    public static final String IDP_ID = "ksso_idp_id";
    public static final String TARGET = "ksso_target";
    public static final String IS_TEST = "ksso_is_test";

    public OidcLoginResult run(OidcIdpConfiguration oidcConfig, IdpConfManager idpConfManager, String callbackUrl,
            String loginHint, String domainHint, OidcDataCache oidcDataCache, String redirectTargetUrl,
            OidcLibWrapper oidcLibWrapper, boolean isTest, boolean isWebsudo) {
        // The hints and target are added with put after the four fixed pairs, so null values for
        // them are carried as they are.
        Either<String, OidcData> authorized = oidcLibWrapper.discover(oidcConfig)
                .map(data -> data.update(HashMap.of(
                        OidcStringLiterals.REDIRECT_URI, callbackUrl,
                        OidcStringLiterals.IS_WEBSUDO, isWebsudo,
                        IDP_ID, oidcConfig.getId(),
                        IS_TEST, isTest)
                        .put(OidcStringLiterals.LOGIN_HINT, loginHint)
                        .put(OidcStringLiterals.DOMAIN_HINT, domainHint)
                        .put(TARGET, redirectTargetUrl)))
                .flatMap(data -> oidcLibWrapper.authorize(data, List.ofAll(oidcConfig.getScopes())));
        // Runs only when authorization succeeded; the state value is the key the callback later
        // uses with take.
        authorized.forEach(data -> oidcDataCache.put(data.get(OidcStringLiterals.STATE).get(), data));
        return new OidcLoginResult(authorized.map(data -> data.get(OidcStringLiterals.AUTHORIZATION_URL).get()));
    }

    /**
     * Call getAuthorizationUrl only when isSuccess is true, and getError only when it is false;
     * the wrapped Either throws otherwise.
     */
    public static class OidcLoginResult {
        private final Either<String, String> authorizationUrl;

        OidcLoginResult(Either<String, String> authorizationUrl) {
            this.authorizationUrl = authorizationUrl;
        }

        public boolean isSuccess() {
            return authorizationUrl.isRight();
        }

        public String getAuthorizationUrl() {
            return authorizationUrl.get();
        }

        public String getError() {
            return authorizationUrl.getLeft();
        }
    }
}
