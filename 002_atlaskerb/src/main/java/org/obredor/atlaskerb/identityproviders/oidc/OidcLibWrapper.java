package org.obredor.atlaskerb.identityproviders.oidc;

import com.obtetro.oidc.OidcData;
import com.obtetro.oidc.OidcLib;
import com.obtetro.oidc.OidcStringLiterals;

import io.jsonwebtoken.Claims;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.control.Either;
import io.vavr.control.Option;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.obredor.atlaskerb.utils.JsonWrapper;

/**
 * The plug-in's calls into the OIDC library, with its HTTP client.
 */
public class OidcLibWrapper {
    private final OkHttpClient httpClient;
    private final JsonWrapper jsonWrapper;

    OidcLibWrapper(OkHttpClient httpClient, JsonWrapper jsonWrapper) {
        this.httpClient = httpClient;
        this.jsonWrapper = jsonWrapper;
    }

    /**
     * The provider's client settings, with its discovery document.
     */
    public Either<String, OidcData> discover(OidcIdpConfiguration idp) {
        return OidcLib.discovery(OidcData.of(HashMap.of(
                OidcStringLiterals.CLIENT_ID, idp.getClientId(),
                OidcStringLiterals.CLIENT_SECRET, idp.getClientSecret(),
                OidcStringLiterals.DISCOVERY_URL, idp.getDiscoveryUrl(),
                OidcStringLiterals.INTROSPECTION_METHOD, idp.getIntrospectionMethod())
                .put(OidcStringLiterals.WORKAROUND, idp.getWorkaround())), httpClient);
    }

    public Either<String, OidcData> authorize(OidcData data, List<String> scopes) {
        return OidcLib.authorization(data, scopes);
    }

    public Either<String, OidcData> resume(OidcData data, String state, String code) {
        return OidcLib.resume(data, state, code, httpClient);
    }

    public Either<String, OidcData> logout(OidcData data) {
        return OidcLib.logout(data);
    }

    /**
     * Checks an access token the provider issued to this client. With the introspection method,
     * the provider's introspection answer must say it is active.
     */
    public Either<String, OidcData> introspectAccessToken(OidcIdpConfiguration idp, String accessToken) {
        return discover(idp).flatMap(data -> OidcLib.introspection(data
                .update(OidcStringLiterals.TOKEN_TYPE_HINT, OidcStringLiterals.ACCESS_TOKEN)
                .update(OidcStringLiterals.ACCESS_TOKEN, accessToken), httpClient))
                .filterOrElse(data -> data.get(OidcStringLiterals.INTROSPECTION_RESPONSE, JSONObject.class)
                        .forAll(response -> response.optBoolean("active")), data -> "The token is not active");
    }

    /**
     * The claim of the user's profile, or of the token's claims when there is no profile.
     */
    public Option<String> getClaim(OidcData data, String claim) {
        return data.get(OidcStringLiterals.PROFILE, JSONObject.class)
                .orElse(() -> data.get(OidcStringLiterals.CLAIMS, Claims.class).map(JSONObject::new))
                .flatMap(json -> Option.of(jsonWrapper.optString(json, claim)));
    }
}
