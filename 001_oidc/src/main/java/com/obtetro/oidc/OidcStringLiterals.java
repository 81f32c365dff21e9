/*
 * Shared string constants used as keys into the OIDC data map and as names of OIDC request
 * parameters, discovery-document fields and token claims, so every caller uses one spelling
 * instead of repeated literals. Most values are written out directly, but the provider names near
 * the end are derived from the Workaround enum, and the four client authentication method values
 * are package-private rather than public.
 */
package com.obtetro.oidc;

public class OidcStringLiterals {
    // OIDC data map key
    public static final String CLIENT_ID = "client_id";
    public static final String CLIENT_SECRET = "client_secret";
    public static final String DISCOVERY = "discovery";
    public static final String DISCOVERY_URL = "discovery_url";
    public static final String REDIRECT_URI = "redirect_uri";
    public static final String REDIRECT_URIS = "redirect_uris";
    public static final String LOGIN_HINT = "login_hint";
    public static final String STATE = "state";
    public static final String NONCE = "nonce";
    public static final String CLAIMS = "claims";
    public static final String PROFILE = "profile";
    public static final String POST_LOGOUT_REDIRECT_URI = "post_logout_redirect_uri";
    public static final String ID_TOKEN_HINT = "id_token_hint";
    /**
     * Google's hosted-domain parameter is named hd, whereas ADFS and Azure AD use domain_hint;
     * Workaround.getDomainHintParameterName picks between these two names per provider.
     */
    public static final String HOSTED_DOMAIN = "hd";
    public static final String DOMAIN_HINT = "domain_hint";
    public static final String AUTHORIZATION_URL = "authorization_url";
    public static final String TOKEN_RESPONSE = "token_response";
    public static final String TOKEN_TYPE = "token_type";
    public static final String ID_TOKEN = "id_token";
    public static final String INTROSPECTION_ENDPOINT = "introspection_endpoint";
    public static final String INTROSPECTION_METHOD = "introspection_method";
    public static final String INTROSPECTION_RESPONSE = "introspection_response";
    public static final String KSSO_API_ACCESS_SCOPE = "ksso_api_access_scope";
    public static final String ACCESS_TOKEN_JWT_SCOPE_CLAIM = "access_token_jwt_scope_claim";
    public static final String KSSO_API_ACCESS_CLAIM = "ksso_api_access_claim";
    public static final String INTROSPECTION_TRUSTED_CLIENT_ALLOWLIST = "introspection_trusted_client_allowlist";
    /**
     * The value is a claim name, appid, to look up inside an access token, not a key into the data
     * map.
     */
    public static final String ACCESS_TOKEN_CLIENT_ID_DEFAULT_CLAIM = "appid";
    public static final String ACCESS_TOKEN_CLIENT_ID_CUSTOM_CLAIM = "access_token_client_id_custom_claim";
    /**
     * Both this and AUDIENCE_CLAIM hold aud, the standard JWT audience claim, so either constant
     * reads the same claim.
     */
    public static final String ID_TOKEN_CLIENT_ID_AUD_CLAIM = "aud";
    public static final String AUDIENCE_CLAIM = "aud";
    public static final String SKIP_USERINFO_REQUEST = "skip_userinfo_request";
    public static final String TOKEN = "token";
    public static final String TOKEN_TYPE_HINT = "token_type_hint";
    /**
     * From here through USERINFO_ENDPOINT, the public constants match standard OpenID Connect
     * discovery metadata field names; the four package-private ones below are instead values of
     * the auth-methods field.
     */
    public static final String ISSUER = "issuer";
    public static final String AUTHORIZATION_ENDPOINT = "authorization_endpoint";
    public static final String TOKEN_ENDPOINT = "token_endpoint";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String JWKS_URI = "jwks_uri";
    public static final String RESPONSE_TYPES_SUPPORTED = "response_types_supported";
    public static final String SUBJECT_TYPES_SUPPORTED = "subject_types_supported";
    public static final String TOKEN_ENDPOINT_AUTH_METHODS_SUPPORTED = "token_endpoint_auth_methods_supported";
    /**
     * Standard client authentication methods a provider may list under
     * token_endpoint_auth_methods_supported for calls to its token endpoint.
     */
    static final String CLIENT_SECRET_BASIC = "client_secret_basic";
    static final String CLIENT_SECRET_POST = "client_secret_post";
    static final String NONE = "none";
    static final String PRIVATE_KEY_JWT = "private_key_jwt";
    public static final String ID_TOKEN_SIGNING_ALG_VALUES_SUPPORTED = "id_token_signing_alg_values_supported";
    public static final String END_SESSION_ENDPOINT = "end_session_endpoint";
    public static final String REGISTRATION_ENDPOINT = "registration_endpoint";
    public static final String SCOPES_SUPPORTED = "scopes_supported";
    public static final String USERINFO_ENDPOINT = "userinfo_endpoint";
    public static final String GRANT_TYPE = "grant_type";
    public static final String AUTHORIZATION_CODE = "authorization_code";
    public static final String CODE = "code";
    /**
     * The same word is written literally in Util.bearerAuthToken, which builds the header value as
     * Bearer, a space, then the token.
     */
    public static final String BEARER = "Bearer";
    public static final String USERINFO = "userinfo";
    public static final String PREFERRED_USERNAME = "preferred_username";
    public static final String WORKAROUND = "workaround"; // Possible values adfs, azure_ad, github, google
    public static final String EMAIL = "email";
    public static final String LOGOUT_URI = "logout_uri";
    public static final String RESPONSE_TYPE = "response_type";
    public static final String SCOPE = "scope";
    public static final String ISSUER_ALLOWLIST = "issuer_allowlist";
    /**
     * Like aud and appid, tid is a claim name read from a token, not a data map key.
     */
    public static final String TENANT_ID = "tid";
    public static final String CONFIG = "configuration";
    public static final String CALLBACK_DATA = "callback_data";
    public static final String AUTH_METHOD_USED = "auth_method_used";
    public static final String REQUIRE_AMR = "require_amr";
    public static final String TRUSTED_TLS_FINGERPRINT = "trusted_tls_fingerprint";
    /**
     * Claim holding the authentication time in epoch seconds; Util.validateAuthTimeIfWebsudo reads
     * it as a Long and compares it with the current time in seconds.
     */
    public static final String AUTH_TIME = "auth_time";

    /**
     * Built from Workaround.toString, which lowercases the enum name, giving azure_ad, github and
     * google; ADFS has no matching constant here.
     */
    public static final String AZURE_AD = Workaround.AZURE_AD.toString();
    public static final String GITHUB = Workaround.GITHUB.toString();
    public static final String GOOGLE = Workaround.GOOGLE.toString();

    /**
     * Flag read as a Boolean by Util.validateAuthTimeIfWebsudo; when it is absent it counts as
     * false and the auth-time age check is skipped.
     */
    public static final String IS_WEBSUDO = "is_websudo";
}
