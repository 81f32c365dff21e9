/*
 * Runs the steps of an OpenID Connect login and token check as functions that take an OidcData
 * value and return Either<String, OidcData>. Discovery fetches the provider's configuration JSON,
 * Authentication builds the authorization URL, Resume trades the returned code for tokens,
 * validates the ID token and merges userinfo into a profile, SingleLogout builds the end-session
 * URL, and Introspect validates a presented access or ID token. Each step returns an updated
 * OidcData on the right or an error string on the left, so callers chain them with flatMap and
 * stop at the first failure. Http wraps OkHttp GET and form POST calls with status, Content-Type
 * and body checks. KeyLocator downloads the JWKS on each signature check to rebuild an RSA,
 * RSA-PSS or EC public key.
 */
package com.obtetro.oidc;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.LocatorAdapter;
import io.vavr.API;
import io.vavr.CheckedFunction0;
import io.vavr.Function1;
import io.vavr.Function2;
import io.vavr.NotImplementedError;
import io.vavr.Predicates;
import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.collection.CharSeq;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

import static com.obtetro.oidc.Util.bearerAuthToken;
import static com.obtetro.oidc.Util.createErrorMessage;
import static io.vavr.API.$;
import static io.vavr.API.Case;
import static io.vavr.API.Match;
import static io.vavr.Predicates.anyOf;
import static io.vavr.Predicates.is;

/**
 * Container for the flow steps; every nested step class has a static run entry point, while Util,
 * Http and KeyLocator are shared helpers.
 */
class Actions {
    /**
     * Builds the provider's end-session URL and stores it under "logout_uri"; no HTTP call is made
     * here.
     */
    static class SingleLogout {
        /**
         * require makes all four keys a precondition, so a missing hint or endpoint gives a Left
         * and the URL is never built.
         */
        static Either<String, OidcData> run(OidcData oidcData) {
            return
                oidcData.require(List.of("end_session_endpoint", "post_logout_redirect_uri", "client_id", "id_token_hint"))
                    .map(SingleLogout::buildLogoutURI)
                    .map(logoutUri -> oidcData.update("logout_uri", logoutUri));
        }

        /**
         * Each listed parameter that is present is UTF-8 URL-encoded and rendered as key=value;
         * blank values and encoding failures become "" and are dropped, and the rest are joined
         * with & after a leading "?". If nothing survives, the query is just "?", which is
         * replaced by "" so the result is the bare endpoint. Example: endpoint E with client_id "a
         * b" and the other two values blank gives E?client_id=a+b.
         */
        private static String buildLogoutURI(OidcData data) {
            return List.of(
                data.get("end_session_endpoint").getOrElse(""),
                List.of("post_logout_redirect_uri", "client_id", "id_token_hint")
                    .filter(data::containsKey)
                    .map(parameter ->
                        Try.of(() -> URLEncoder.encode(data.get(parameter).getOrElse(""), "UTF-8"))
                            .filter(StringUtils::isNotBlank)
                            .map(paramValue -> String.format("%s=%s", parameter, paramValue))
                            .getOrElse("")
                    ).filter(StringUtils::isNotBlank)
                    .intersperse("&")
                    .foldLeft("?", String::concat)
            ).map(logoutUri -> logoutUri.equals("?") ? "" : logoutUri)
                .foldLeft("", String::concat);
        }
    }

    /**
     * Handles the redirect back from the provider: checks state, exchanges the code, validates
     * tokens and builds the "profile" entry.
     */
    static class Resume {
        /**
         * A Right userinfo is kept only when its "sub" equals the subject of the ID token claims
         * under "claims"; a Left passes through unchanged. Because it reads "claims" with get(),
         * it may only run after parseAndValidateIdToken has stored them.
         */
        final static Function2<Either<String, JSONObject>, OidcData, Either<String, JSONObject>> validateUserInfo =
            Function2.of((eitherUserinfo, oidcData) ->
                eitherUserinfo.filterOrElse(json -> json.getString("sub").equals(oidcData.get("claims", Claims.class).get().getSubject()),
                    invalidJson -> createErrorMessage("OIDC-HQP1VZ666O", "Invalid \"sub\"-claim: Value differs between ID Token and Userinfo."))
            );

        /**
         * Null state and code become "", so the later steps never see null values. The workaround
         * key then decides which exchange path runs.
         */
        static Either<String, OidcData> run(OidcData oidcData, String maybeState, String maybeCode, OkHttpClient httpClient) {
            String state =
                Option.of(maybeState).getOrElse("");
            String code =
                Option.of(maybeCode).getOrElse("");

            // Only a workaround equal to OidcStringLiterals.GITHUB takes the GitHub path; any
            // other value, including none, uses the generic OIDC flow.
            return API.Match(oidcData.get("workaround").getOrElse(""))
                .of(
                    Case($(Predicate.isEqual(OidcStringLiterals.GITHUB)),
                        s -> githubResume(oidcData, code, httpClient)),
                    Case($(),
                        s -> generic(oidcData, state, code, httpClient))
                );
        }

        /**
         * GitHub path: it fixes the token endpoint, reads an access token from the form-encoded
         * token response, loads the user object and the e-mail list with a "token" Authorization
         * header, and then inserts the primary e-mail into the user JSON, which becomes "profile".
         * No ID token is parsed on this path, so no "claims" entry is produced. A primary e-mail
         * without "@" (including "" when none is found) stops the chain with OIDC-3EVSVDCK31.
         */
        static Either<String, OidcData> githubResume(OidcData oidcData, String code, OkHttpClient httpClient) {
            return oidcData.require(List.empty())
                .map(data -> data.update("token_endpoint", "https://github.com/login/oauth/access_token"))
                .flatMap(data -> fetchAccessTokenFromGitHub(code, data, httpClient))
                .flatMap(data -> Http.getJson(httpClient, "https://api.github.com/user", HashMap.of("Authorization", String.format("token %s", data.get("access_token").getOrElse(""))), JSONObject.class)
                    .map(json -> data.update("userinfo", json)))
                .flatMap(data -> Http.getJson(httpClient, "https://api.github.com/user/emails", HashMap.of("Authorization", String.format("token %s", data.get("access_token").getOrElse(""))), JSONArray.class)
                    .map(jsonArray -> data.update("email", extractGitHubEmailFromJsonArray(jsonArray).getOrElse(""))))
                .filterOrElse(data -> data.get("email").getOrElse("").contains("@"),
                    invalidData -> createErrorMessage("OIDC-3EVSVDCK31", String.format("Unable to retrieve valid e-mail from GitHub. Found: %s", invalidData.get("email").getOrNull())))
                .flatMap(data ->
                    Try.of(() -> data.get("userinfo", JSONObject.class).get())
                        .mapTry(userInfo -> userInfo.put("email", data.get("email").get()))
                        .toEither(createErrorMessage("OIDC-EPGC7W35CM", "Unable to consolidate Github Claims into user profile."))
                        .map(profileJson -> data.update("profile", profileJson))
                );
        }

        /**
         * The "amr" claim may be a collection or a single value; either way it is flattened to a
         * space-separated string and split. The required methods come from "require_amr", split on
         * spaces with blanks removed. The result is true when every required value appears.
         * Example: amr ["pwd","mfa"] with require_amr "mfa" is true; with require_amr "hwk" it is
         * false. When "require_amr" is absent, the required list is empty and the check always
         * passes.
         */
        static boolean validateAmr(OidcData data, Claims claims) {
            Seq<CharSeq> amrClaims =
                Try.of(() -> claims.get("amr"))
                    .map(amr -> amr instanceof Collection ? List.ofAll((Collection<?>) amr).mkString(" ") : amr.toString())
                    .map(CharSeq::of)
                    .getOrElse(CharSeq::empty)
                    .trim()
                    .split(" ");
            Seq<CharSeq> amrAssertions =
                data.get("require_amr")
                    .map(CharSeq::of)
                    .getOrElse(CharSeq::empty)
                    .trim()
                    .split(" ")
                    .filter(StringUtils::isNotBlank);

            return amrClaims.containsAll(amrAssertions);
        }

        // Parse first e-mail object that has "primary" == true and extract "email" from that
        private static Option<String> extractGitHubEmailFromJsonArray(JSONArray jsonArray) {
            // A null array is treated as empty, so the result is none.
            jsonArray = Option.of(jsonArray).getOrElse(new JSONArray());

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject emailObject = jsonArray.optJSONObject(i);

                // An entry without "primary" counts as false, so only entries flagged true are
                // taken, and the first one found wins.
                if (emailObject.optBoolean("primary")) {
                    // optString gives "" when "email" is missing, so this can be Some(""), which
                    // the caller's "@" check then rejects.
                    return Option.of(emailObject.optString("email"));
                }
            }

            return Option.none();
        }

        /**
         * The order matters. The state is checked before any network call. The token exchange must
         * fill "token_response" before the Bearer check and the access_token copy. The ID token
         * must be validated before the userinfo fetch, because validateUserInfo compares against
         * the stored "claims". The profile merges claims with userinfo, or with an empty object
         * when no userinfo was fetched.
         */
        static Either<String, OidcData> generic(OidcData oidcData, String state, String code, OkHttpClient httpClient) {
            // When called through run, state and code were already replaced by "" if null, so
            // these Options are always defined on that path.
            Option<String> maybeState = Option.of(state);
            Option<String> maybeCode = Option.of(code);

            return oidcData.require(List.of("client_id", "client_secret", "token_endpoint", "issuer", "redirect_uri", "state", "nonce"))
                .filterOrElse(data -> data.get("state").equals(maybeState),
                    invalidData -> createErrorMessage("OIDC-IQ1QPNB9NK", String.format("OIDC state mismatch. Expected %s, but got %s.", invalidData.get("state").get(), maybeState)))

                .flatMap(data -> fetchIdTokenFromIdp(maybeCode, data, httpClient))

                .filterOrElse(Resume::assertBearerToken,
                    invalidData -> createErrorMessage("OIDC-RV67SUJAG2", "OIDC token type required to be 'Bearer' unless otherwise negotiated."))
                .map(data -> data.update("access_token", data.get("token_response", JSONObject.class).get().optString("access_token", null)))

                .flatMap(data -> parseAndValidateIdToken(data, httpClient))
                .flatMap(data -> getUserInfoJson(data, httpClient))
                .flatMap(data ->
                    consolidateProfileData(
                        data.get("claims", Claims.class).get(),
                        data.get("userinfo", JSONObject.class).getOrElse(new JSONObject()))
                        .map(profileDataJson -> data.update("profile", profileDataJson)));
        }

        /**
         * The parser requires a "nonce" claim equal to the stored nonce, allows 300 seconds of
         * clock skew, resolves signature keys through KeyLocator, and with unsecured() it can also
         * accept unsigned tokens. The token is then checked in this order: issuer, audience,
         * subject, amr, and websudo auth_time. The first failing check supplies the Left message,
         * and the validated claims are stored under "claims".
         */
        static Either<String, OidcData> parseAndValidateIdToken(OidcData data, OkHttpClient httpClient) {
            // With no "issuer_allowlist" the array is empty, so this predicate matches nothing and
            // only the configured issuer is trusted.
            Predicate<String> isAllowListedIssuer = Predicates.isIn(data.get("issuer_allowlist", String[].class).getOrElse(new String[0]));
            JwtParser jwtParser = Jwts.parser()
                .require("nonce", data.get("nonce").getOrElse(""))
                .clockSkewSeconds(300)
                .keyLocator(new KeyLocator(httpClient, data.get("jwks_uri").getOrElse("")))
                .unsecured()
                .build();

            return data.get("token_response", JSONObject.class)
                .toEither(createErrorMessage("OIDC-TEL61YMCM0", "token_response missing."))
                .map(tokenResponse -> Try.of(() -> tokenResponse.getString("id_token")))
                .flatMap(maybeToken ->
                    maybeToken.fold(throwable -> Either.left(createErrorMessage("OIDC-ZJLKDA3Y6O", throwable.getMessage())), Either::right))
                .map(idTokenString -> List.of(
                    API.Function(Function1.of((String token) ->
                            Try.of(() -> token)
                                .filterTry(jwtParser::isSigned)
                                .mapTry(jwtParser::parseSignedClaims)
                                .mapTry(Jwt::getPayload)
                                .toEither()
                                .mapLeft(throwable -> createErrorMessage("OIDC-ELBJ4LUBCQ", "Unable to parse id_token as signed JWT: " + throwable.getMessage()))
                        )
                    ),
                    API.Function(Function1.of((String token) ->
                            Try.of(() -> token)
                                .filterTry(unsignedJwt -> Util.isUsingHttps(data.get("token_endpoint")))
                                .mapTry(jwtParser::parseUnsecuredClaims)
                                .mapTry(Jwt::getPayload)
                                .toEither()
                                .mapLeft(throwable -> createErrorMessage("OIDC-F288ZJRZ6R", "Unable to parse id_token as TLS-transported, unsigned JWT: " + throwable.getMessage()))
                        )
                    )
                ).map(f -> f.apply(idTokenString)))

                .filterOrElse(idTokenParsingAttempts -> idTokenParsingAttempts.map(Either::isRight).exists(isSuccessFul -> isSuccessFul),
                    idTokenParsingAttempts -> createErrorMessage("OIDC-UXBRKQ93GH", List.of(String.format("Failed to parse id_token: %s", data.get("token_response", JSONObject.class).map(tokenResponse -> tokenResponse.getString("id_token")).getOrElse("< MISSING >")))
                        .appendAll(idTokenParsingAttempts.filter(Either::isLeft).map(Either::getLeft))
                        .intersperse(" | ")
                        .fold("", String::concat)))

                .flatMap(idTokenParsingAttempts -> idTokenParsingAttempts.filter(Either::isRight).get())

                .filterOrElse(claims -> Option.of(claims.getIssuer()).filter(Predicates.anyOf(Predicates.is(data.get("issuer").getOrElse("")), isAllowListedIssuer))
                        .orElse(Try.of(() -> claims.get("tid", String.class)).toOption().filter(isAllowListedIssuer)).isDefined(),
                    invalidClaims -> createErrorMessage("OIDC-4MKEL6LIBS", "Issuer of ID Token not trusted."))

                .filterOrElse(claims ->
                        Try.of(() -> new JSONArray(Option.of(claims.getAudience()).getOrElse(Collections.singleton(""))))
                            .recover(throwable -> new JSONArray().put(Option.of(claims.getAudience()).getOrElse(Collections.singleton(""))))
                            .mapTry(jsonArray -> List.ofAll(jsonArray.toList()).map(Object::toString).filter(s -> s.length() > 0)
                                .contains(data.get("client_id").getOrElse(""))).getOrElse(false),
                    invalidClaims -> createErrorMessage("OIDC-QE4SODB4P1",
                        "Expected aud claim to be: " + data.get("client_id").getOrNull() + ", but was: " + invalidClaims.get("aud")))

                .filterOrElse(claims -> StringUtils.isNotEmpty(claims.getSubject()),
                    invalidClaims -> createErrorMessage("OIDC-STFHQ38H2J",
                        "ID Token is REQUIRED to contain a subject identifier (sub parameter). Keys that exist in claims: " +
                            invalidClaims.keySet()))

                .filterOrElse(claims -> validateAmr(data, claims),
                    invalidClaims -> createErrorMessage("OIDC-QPUHZZ0D27",
                        "User did not authenticate with an approved method (Required 'amr'-attribute missing from id-token.)"))

                .filterOrElse(
                    claims -> com.obtetro.oidc.Util.validateAuthTimeIfWebsudo(data, claims),
                    invalidClaims -> createErrorMessage("OIDC-W5ALORA2DE",
                        "Authentication for websudo failed due to auth_time being outside of accepted 5 minute window."))

                .map(claims -> data.update("claims", claims));
        }

        /**
         * Missing "token_response" or "token_type" yields false; otherwise "Bearer" is compared
         * ignoring case, so "bearer" passes.
         */
        private static Boolean assertBearerToken(OidcData data) {
            return data.get("token_response", JSONObject.class)
                .toOption()
                .map(json -> json.optString("token_type", ""))
                .map(maybeBearerString -> StringUtils.equalsIgnoreCase(maybeBearerString, "Bearer"))
                .getOrElse(false);
        }

        /**
         * The supported methods come from discovery data, defaulting to client_secret_basic when
         * the list is absent. The cases are tried in a fixed preference order, basic, then post,
         * then none, regardless of the list's order. Example:
         * ["client_secret_post","client_secret_basic"] selects basic. A list matching none of the
         * three gives a Left.
         */
        private static Either<String, OidcData> fetchIdTokenFromIdp(Option<String> code, OidcData data, OkHttpClient httpClient) {
            List<String> authMethodsSupported = data.get("token_endpoint_auth_methods_supported", JSONArray.class)
                .map(JSONArray::toList)
                .map(List::ofAll)
                .map(list -> list.map(Object::toString))
                .getOrElse(List.of("client_secret_basic"));

            return API.Match(authMethodsSupported)
                .option(
                    Case($(supported -> supported.contains("client_secret_basic")),
                        API.Function(Resume::fetchIdTokenFromIdpWithBasicAuth)),
                    Case($(supported -> supported.contains("client_secret_post")),
                        API.Function(Resume::fetchIdTokenFromIdpWithPostAuth)),
                    Case($(supported -> supported.contains("none")),
                        API.Function(Resume::fetchIdTokenFromIdpWithNoAuth))
                )
                .map(func -> func.apply(code, data, httpClient))
                .getOrElse(Either.left("token_endpoint_auth_methods_supported at IDP not compatible."));
        }

        /**
         * client_id and client_secret are URL-encoded before being packed into the Basic header;
         * if encoding fails, the raw value is used. "token_endpoint" is read with get(), which
         * relies on generic's require having checked it. The method used is recorded under
         * "auth_method_used".
         */
        private static Either<String, OidcData> fetchIdTokenFromIdpWithBasicAuth(Option<String> code, OidcData data, OkHttpClient httpClient) {
            return Http.postForJson(httpClient,
                data.get("token_endpoint").get(),
                HashMap.of(
                    "Content-Type", "application/x-www-form-urlencoded",
                    "Authorization", Credentials.basic(
                        Util.softUrlEncode(data.get("client_id").getOrElse("")),
                        Util.softUrlEncode(data.get("client_secret").getOrElse("")))),
                HashMap.of(
                    "grant_type", "authorization_code",
                    "code", code.getOrElse(""),
                    "redirect_uri", data.get("redirect_uri").getOrElse("")
                )

            ).map(tokenJson ->
                data.update("token_response", tokenJson)
                    .update("auth_method_used", "client_secret_basic"));

        }

        /**
         * Sends the client credentials as form fields in the body instead of an Authorization
         * header.
         */
        private static Either<String, OidcData> fetchIdTokenFromIdpWithPostAuth(Option<String> code, OidcData data, OkHttpClient httpClient) {
            return Http.postForJson(httpClient,
                data.get("token_endpoint").get(),
                HashMap.of(
                    "Content-Type", "application/x-www-form-urlencoded"),
                HashMap.of(
                    "grant_type", "authorization_code",
                    "code", code.getOrElse(""),
                    "client_id", data.get("client_id").getOrElse(""),
                    "client_secret", data.get("client_secret").getOrElse(""),
                    "redirect_uri", data.get("redirect_uri").getOrElse("")
                )

            ).map(tokenJson ->
                data.update("token_response", tokenJson)
                    .update("auth_method_used", "client_secret_post"));
        }

        /**
         * Sends only the grant fields; no client credentials of any kind go to the token endpoint.
         */
        private static Either<String, OidcData> fetchIdTokenFromIdpWithNoAuth(Option<String> code, OidcData data, OkHttpClient httpClient) {
            return Http.postForJson(httpClient,
                data.get("token_endpoint").get(),
                HashMap.of(
                    "Content-Type", "application/x-www-form-urlencoded"),
                HashMap.of(
                    "grant_type", "authorization_code",
                    "code", code.getOrElse(""),
                    "redirect_uri", data.get("redirect_uri").getOrElse("")
                )

            ).map(tokenJson ->
                data.update("token_response", tokenJson)
                    .update("auth_method_used", "none"));
        }

        /**
         * The GitHub token response is parsed as form-encoded text rather than JSON. The regex
         * takes the value after "access_token=" up to the next "&", so
         * "access_token=abc&scope=user" yields "abc". When there is no match, the token is "", and
         * the later API calls are sent with that empty token.
         */
        private static Either<String, OidcData> fetchAccessTokenFromGitHub(String code, OidcData data, OkHttpClient httpClient) {
            Function1<String, String> extractToken =
                Function1.of(rawResponse -> {
                        Matcher matcher =
                            Pattern.compile("access_token=([^&]+)").matcher(rawResponse);
                        return matcher.find() ? matcher.group(1).trim() : "";
                    }
                );

            // "token_endpoint" was set just before by githubResume, so get() here is expected to
            // find it.
            return Http.post(httpClient,
                data.get("token_endpoint").get(),
                HashMap.of("Content-Type", "application/x-www-form-urlencoded",
                    "Authorization", Credentials.basic(
                        Util.softUrlEncode(data.get("client_id").getOrElse("")),
                        Util.softUrlEncode(data.get("client_secret").getOrElse("")))
                ),
                HashMap.of("grant_type", "authorization_code", "code", code, "redirect_uri", data.get("redirect_uri").getOrElse(""))

            ).map(extractToken).map(accessToken ->
                data.update("access_token", accessToken));
        }

        /**
         * Userinfo is fetched only when "skip_userinfo_request" is not true and both an access
         * token and a "userinfo_endpoint" are present; otherwise the data passes through unchanged
         * as a Right.
         */
        static Either<String, OidcData> getUserInfoJson(OidcData data, OkHttpClient httpClient) {
            if (!data.get("skip_userinfo_request", Boolean.class).exists(Boolean.TRUE::equals)
                && !data.get("access_token").isEmpty()
                && !data.get("userinfo_endpoint").isEmpty()) {
                return getUserInfo(data, httpClient)
                    .map(userinfoJson -> data.update("userinfo", userinfoJson));
            } else {
                return Either.right(data);
            }
        }

        private boolean isSuccessfulResponse(Try<Response> maybeResponse) {
            return maybeResponse
                .filter(response -> response.header("Content-Type") != null, () -> new RuntimeException("Empty Content-Type"))
                .filter(response -> response.body() != null, () -> new RuntimeException("Unspecified response body"))
                .isSuccess();
        }

        /**
         * The Bearer request's Content-Type decides the parsing. A JWT body is verified against
         * the JWKS and its claims are turned into JSON; a JSON body is parsed directly; any other
         * type fails. All failures become OIDC-Z60JTZ1TP0 with the endpoint appended, and the
         * result then goes through the "sub" cross-check.
         */
        private static Either<String, JSONObject> getUserInfo(OidcData data, OkHttpClient httpClient) {
            String userInfoEndpoint = data.get("userinfo_endpoint").getOrElse("");
            HashMap<String, String> headers = HashMap.of("Authorization", bearerAuthToken(data.get("access_token").getOrElse("")));

            Either<String, JSONObject> userInfo = Http.get(httpClient, userInfoEndpoint, headers)
                .flatMapTry(response -> {
                        // A JWT response can only be verified when "jwks_uri" is set; an empty URI
                        // makes extractJwtBody fail.
                        if (MediaTypeParser.APPLICATION_JWT.matches(response.header("Content-Type"))) {
                            return Http.getJwtBody(response, httpClient, data.get("jwks_uri").getOrElse(""));
                        } else if (MediaTypeParser.APPLICATION_JSON.matches(response.header("Content-Type"))) {
                            return Http.getJsonBody(response, JSONObject.class);
                        } else {
                            throw new IllegalArgumentException("Unknown Content-Type header. Not matching application/json or application/jwt structure.");
                        }
                    }
                )
                .fold(
                    throwable -> Either.left(
                        createErrorMessage("OIDC-Z60JTZ1TP0",
                            "Failed fetching userinfo: " + throwable.getMessage() + data.get("userinfo_endpoint").map(url -> ", requested url: " + url).getOrElse(""))),
                    Either::right);

            // Runs even when the fetch failed; a Left simply passes through.
            return validateUserInfo.apply(userInfo, data);
        }

        /**
         * vavr's merge keeps this map's value on a key collision, so ID token claims win over
         * userinfo values for the same key. Example: both carry "email", and the claim's value
         * ends up in the profile.
         */
        private static Either<String, JSONObject> consolidateProfileData(Claims claims, JSONObject json) {
            return Try.of(() -> new JSONObject(HashMap.ofAll(claims).merge(HashMap.ofAll(json.toMap())).toJavaMap()))
                .toEither(createErrorMessage("OIDC-K9UTXCQQTQ", "Unable to consolidate data from ID Token and UserInfo-endpoint."));
        }
    }

    /**
     * Builds the authorization request URL that the user agent is sent to; no HTTP call is made
     * here.
     */
    static class Authentication {
        /**
         * Same workaround dispatch as Resume.run: only the GitHub constant takes the
         * fixed-endpoint path.
         */
        static Either<String, OidcData> run(OidcData oidcData, List<String> scopes) {
            return
                API.Match(oidcData.get("workaround").getOrElse(""))
                    .of(
                        Case($(Predicate.isEqual(OidcStringLiterals.GITHUB)),
                            s -> github(oidcData, scopes)),
                        Case($(),
                            s -> generic(oidcData, scopes))
                    );
        }

        /**
         * state and nonce must already be in the data; this step stores the finished URL under
         * "authorization_url" and does not create those values.
         */
        private static Either<String, OidcData> generic(OidcData oidcData, List<String> scopes) {
            return oidcData.require(List.of("authorization_endpoint", "client_id", "redirect_uri", "state", "nonce"))
                .map(data -> data.update("authorization_url",
                    Util.buildUrl(data.get("authorization_endpoint").getOrElse(""), getParameterMap(scopes, data))));
        }

        /**
         * Only client_id and redirect_uri are checked here, but the call to generic requires state
         * and nonce as well, so the GitHub path also fails without them.
         */
        private static Either<String, OidcData> github(OidcData oidcData, List<String> scopes) {
            String authorizationEndpoint = "https://github.com/login/oauth/authorize";
            return oidcData.require(List.of("client_id", "redirect_uri"))
                .map(data -> data.update("authorization_endpoint", authorizationEndpoint))
                .flatMap(data -> generic(data, scopes));
        }

        /**
         * Query parameters are client_id, redirect_uri, state, nonce and login_hint when present,
         * plus scope and response_type=code. MFA and domain-hint pairs are added only when a
         * workaround applies. Pairs with a blank key or a blank value are removed at the end, so
         * an empty scope or an unset hint never appears in the URL.
         */
        private static HashMap<String, String> getParameterMap(List<String> scopes, OidcData oidcData) {
            // This is a ("","") placeholder unless "require_amr" is set and Workaround supplies a
            // parameter pair; the placeholder is dropped by the final blank-key filter.
            Tuple2<String, String> mfaParam =
                Option.of(oidcData)
                    .filter(data -> data.containsKey("require_amr"))
                    .flatMap(Workaround::option)
                    .flatMap(Workaround::getMfaParameterTuple)
                    .getOrElse(Tuple.of("", ""));
            // The parameter name comes from Workaround; when it gives none, the name is "" and the
            // final key filter drops the pair even if a hint value exists.
            Tuple2<String, String> domainHintParam =
                Option.of(oidcData)
                    .filter(data -> data.containsKey("domain_hint"))
                    .map(data -> Tuple.of(
                        Workaround.option(data)
                            .flatMap(Workaround::getDomainHintParameterName)
                            .getOrElse(""),
                        data.get("domain_hint").getOrElse("")))
                    .getOrElse(Tuple.of("", ""));

            // Only keys whose value is defined are kept, so missing optional values such as
            // login_hint are simply omitted.
            return HashMap.ofEntries(List.of("client_id", "redirect_uri", "state", "nonce", "login_hint").map(s -> Tuple.of(s, oidcData.get(s))))
                .filterValues(Option::isDefined)
                .mapValues(maybeParam -> maybeParam.getOrElse(""))
                .merge(HashMap.of("scope", compileScope(scopes), "response_type", "code"))
                .merge(Workaround.option(oidcData)
                    .map(wa -> HashMap.ofEntries(domainHintParam, mfaParam))
                    .getOrElse(HashMap.empty()))
                .filterKeys(StringUtils::isNotBlank)
                .filterValues(StringUtils::isNotBlank);
        }

        /**
         * A null list gives "". Nulls are removed before trimming so trim cannot fail; then
         * empties are removed, duplicates are dropped keeping the first occurrence, and the rest
         * are joined with spaces. Example: [" openid","email","openid",""] gives "openid email".
         */
        static String compileScope(List<String> scope) {
            return Option.of(scope)
                .getOrElse(List.empty())
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .distinct()
                .intersperse(" ")
                .foldLeft("", String::concat);
        }
    }

    /**
     * Loads the provider's discovery document into the data under "discovery".
     */
    static class Discovery {
        /**
         * The GitHub workaround skips discovery and returns the data unchanged. Otherwise
         * "discovery_url" must be present and the fetched JSON object is stored; any GET or parse
         * failure becomes a Left.
         */
        static Either<String, OidcData> run(OidcData oidcData, OkHttpClient httpClient) {
            return
                API.Match(oidcData.get("workaround").getOrElse(""))
                    .of(
                        Case($(OidcStringLiterals.GITHUB),
                            s -> Either.right(oidcData)),
                        Case($(),
                            s ->
                                oidcData.require("discovery_url")
                                    .flatMap(data ->
                                        data.get("discovery_url", String.class)
                                            .toEither(createErrorMessage("OIDC-ANOESIZ585", "Failed to retrieve Discovery URL."))
                                            .flatMap(discoveryUrl -> Http.getJson(httpClient, discoveryUrl, HashMap.empty(), JSONObject.class))
                                            .map(json -> oidcData.update(HashMap.of("discovery", json)))
                                    )
                        )
                    );
        }
    }

    /**
     * Validates a token presented to this resource server, as either an access-token JWT or an ID
     * token, and can then ask the provider's introspection endpoint.
     */
    static class Introspect {
        /**
         * The token type hint picks the validator. The Match has cases only for ACCESS_TOKEN and
         * ID_TOKEN, so any other value makes vavr throw a MatchError rather than return a Left.
         * After validation, the introspection method decides whether a POST follows.
         */
        static Either<String, OidcData> run(OidcData oidcData, OkHttpClient okHttpClient) {
            return oidcData.require(List.of("client_id", "client_secret", "introspection_method", "issuer", "token_type_hint"))
                .flatMap(OidcData::getTokenTypeHint)
                .flatMap(tokenTypeHint ->
                    API.Match(tokenTypeHint)
                        .of(
                            Case($(TokenType.ACCESS_TOKEN),
                                s -> parseAndValidateClientAccessTokenJwtForIntrospection(oidcData, okHttpClient)),
                            Case($(TokenType.ID_TOKEN),
                                s -> parseAndValidateClientIdTokenForIntrospection(oidcData, okHttpClient))))
                // JWT keeps the parsed claims, INTROSPECTION additionally calls the introspection endpoint.
                .flatMap(data ->
                            API.Match(data.getIntrospectionMethod())
                            .of(
                                Case($(IntrospectionMethod.JWT),
                                    introspectionMethod -> Either.right(data)
                                ),
                                Case($(IntrospectionMethod.INTROSPECTION),
                                    introspectionMethod -> introspectWithBasicAuth(data, okHttpClient)
                                )
                            )
                );
        }

        /**
         * The token is looked up in the data under the hint's name, and the literal
         * "TOKEN_TYPE_NOT_FOUND" is sent when it is missing. A missing "introspection_endpoint"
         * becomes an empty URL, which fails inside the POST's Try and so comes back as a Left. The
         * JSON reply is stored under "introspection_response".
         */
        private static Either<String, OidcData> introspectWithBasicAuth(OidcData data, OkHttpClient httpClient) {
            return Http.postForJson(httpClient,
                    data.get("introspection_endpoint").getOrElse(""),
                    HashMap.ofEntries(
                        Tuple.of("Content-Type", "application/x-www-form-urlencoded"),
                        Tuple.of("Authorization", Credentials.basic(data.get("client_id").getOrElse(""), data.get("client_secret").getOrElse("")))),
                    HashMap.of(
                        "token", data.getTokenTypeHint().toOption().flatMap(tokenType -> data.get(tokenType.getName())).getOrElse("TOKEN_TYPE_NOT_FOUND"),
                        "token_type_hint", data.getTokenTypeHint().map(TokenType::getName).getOrElse("TOKEN_TYPE_NOT_FOUND")
                    )
                )
                .map(introspectionResponse ->
                    data.update("introspection_response", introspectionResponse)
                        .update("auth_method_used", "client_secret_basic"));
        }

        /**
         * The parser has no unsecured() and no nonce requirement, so only signed access tokens can
         * pass. Checks run in this order: issuer or tid allowlist, aud equal to client_id, client
         * allowlist, then the scope claim. Passing tokens have their claims stored under "claims".
         */
        static Either<String, OidcData> parseAndValidateClientAccessTokenJwtForIntrospection(OidcData data, OkHttpClient httpClient) {
            Predicate<String> isAllowListedIssuer = Predicates.isIn(data.get("issuer_allowlist", String[].class).getOrElse(new String[0]));

            // A failure while building the parser is kept as a Left, so the chain below never
            // starts.
            Either<String, JwtParser> maybeJwtParser =
                Try.of(() -> Jwts.parser()
                        .clockSkewSeconds(300)
                        .keyLocator(new KeyLocator(httpClient, data.get("jwks_uri").getOrElse("")))
                        .build())
                    .fold(throwable -> Either.left("Failed to instantiate jwtParser: " + throwable), Either::right);

            // The attempts list holds a single signed parser, but it keeps the same shape and the
            // joined error message used for ID tokens. The client allowlist check applies only
            // when "introspection_trusted_client_allowlist" is set. It reads the claim named by
            // "access_token_client_id_custom_claim" and falls back to "appid" when that key is
            // unset, the claim is absent, or reading it fails. Example: allowlist ["c1"] with azp
            // "c1" as the custom claim passes. The scope check compares the configured value with
            // the claim named by "access_token_jwt_scope_claim", read as a string.
            return maybeJwtParser.flatMap(jwtParser ->
                    data.get("access_token", String.class)
                        .toEither(createErrorMessage("OIDC-KTDA9O5PPK", "access_token missing."))
                        .map(tokenString -> List.of(
                            API.Function(Function1.of((String token) ->
                                        Try.of(() -> token)
                                            .filterTry(jwtParser::isSigned)
                                            .mapTry(jwtParser::parseSignedClaims)
                                            .mapTry(Jwt::getPayload)
                                            .toEither()
                                            .mapLeft(throwable -> createErrorMessage("OIDC-XD3HZ6CELC", "Unable to parse access_token as signed JWT: " + throwable.getMessage()))
                                    )
                                )
                        ).map(f -> f.apply(tokenString)))
                        .filterOrElse(accessTokenParsingAttempts -> accessTokenParsingAttempts.map(Either::isRight).exists(isSuccessFul -> isSuccessFul),
                            accessTokenParsingAttempts -> createErrorMessage("OIDC-XSQUA4LV5X"
                                , List.of(String.format("Failed to parse access_token jwt: %s"
                                        , data.get("access_token", String.class).getOrElse("< MISSING >"))
                                )
                                    .appendAll(accessTokenParsingAttempts.filter(Either::isLeft).map(Either::getLeft))
                                    .intersperse(" | ")
                                    .fold("", String::concat)
                            )
                        )
                        .flatMap(accessTokenParsingAttempts -> accessTokenParsingAttempts.filter(Either::isRight).get())
                        .filterOrElse(claims -> Option.of(claims.getIssuer()).filter(anyOf(is(data.get("issuer").getOrElse("")), isAllowListedIssuer))
                                .orElse(Try.of(() -> claims.get("tid", String.class)).toOption().filter(isAllowListedIssuer)).isDefined(),
                            invalidClaims -> createErrorMessage("OIDC-BOVP9289YJ", "Issuer of Access Token not trusted."))
                        .filterOrElse(claims ->
                                Try.of(() -> new JSONArray(Option.of(claims.getAudience()).getOrElse(Collections.singleton(""))))
                                    .recover(throwable -> new JSONArray().put(Option.of(claims.getAudience()).getOrElse(Collections.singleton(""))))
                                    .mapTry(jsonArray -> List.ofAll(jsonArray.toList()).map(Object::toString)
                                        .filter(s -> s.length() > 0).exists(clientId -> data.get("client_id").exists(cid -> cid.equals(clientId)))).getOrElse(false),
                            invalidClaims -> createErrorMessage("OIDC-UCMPJTQKZQ",
                                "Expected aud claim to be trusted client during JWT validation: " + data.get("client_id").getOrNull() + ", but was: " + invalidClaims.get("aud")))
                        .filterOrElse(jwtPayload -> data.get("introspection_trusted_client_allowlist", String[].class).map(
                                    trustedClientIds ->
                                        data.get("access_token_client_id_custom_claim")
                                            .flatMap(claimKey -> Option.of(jwtPayload.get(claimKey)).toTry().mapTry(claim -> {
                                                    // A collection claim passes when it contains any
                                                    // allowlisted client id.
                                                    if (Collection.class.isAssignableFrom(claim.getClass())) {
                                                        return List.of(trustedClientIds).exists(id -> ((Collection) claim).contains(id));
                                                    } else if (Map.class.isAssignableFrom(claim.getClass())) {
                                                        // A map-shaped claim never matches the allowlist.
                                                        return false;
                                                    } else {
                                                        // Any other value is cast to String. A non-string
                                                        // value makes the cast throw inside mapTry, which
                                                        // turns into the "appid" fallback.
                                                        return Arrays.asList(trustedClientIds).contains((String) claim);
                                                    }
                                                }).toOption()
                                            ).getOrElse( // Falls back to the "appid" claim.
                                                Option.of(jwtPayload.get("appid", String.class))
                                                    .exists(clientId -> Arrays.asList(trustedClientIds).contains(clientId))
                                            )
                                ).getOrElse(true),
                            invalidClaims -> createErrorMessage("OIDC-YAYFNQB8D9",
                                "Client that got the access token not trusted by this resource server. Expected client ID claim " + data.get("access_token_client_id_custom_claim").getOrElse("appid") + " to be in allowlist " + data.get("introspection_trusted_client_allowlist", String[].class).map(Arrays::toString).getOrElse("") +
                                    " but was " +
                                    invalidClaims.get(data.get("access_token_client_id_custom_claim").getOrElse("appid"))
                            ))
                        .filterOrElse(claims ->
                                data.get("ksso_api_access_scope")
                                    .flatMap(scopeValue ->
                                        Option.of(claims.get(data.get("access_token_jwt_scope_claim").getOrElse("scp"))) // Defaults to "scp".
                                            .map(String.class::cast)
                                            .map(apiAccessClaim -> scopeValue.equals(apiAccessClaim))
                                    ).getOrElse(true),
                            invalidClaims ->
                                createErrorMessage("OIDC-F59VW3GBGX"
                                    , String.format("KSSO Read API Access claim %s not equal to true ", data.get("ksso_api_access_claim").getOrNull()))
                        )
                        .map(claims -> data.update("claims", claims))
            );
        }

        /**
         * Validates a signed ID token for introspection: there is no nonce requirement and no
         * unsecured parsing, and the amr and auth_time checks are not applied. The audience must
         * contain a client from "introspection_trusted_client_allowlist", not client_id; when that
         * allowlist is unset, the audience check always fails.
         */
        static Either<String, OidcData> parseAndValidateClientIdTokenForIntrospection(OidcData data, OkHttpClient httpClient) {
            // As in the other validators, an absent allowlist makes this predicate match nothing.
            Predicate<String> isAllowListedIssuer = Predicates.isIn(data.get("issuer_allowlist", String[].class).getOrElse(new String[0]));
            JwtParser jwtParser = Jwts.parser()
                .clockSkewSeconds(300)
                .keyLocator(new KeyLocator(httpClient, data.get("jwks_uri").getOrElse("")))
                .build();

            // The token is read from the data's own "id_token" entry, not from "token_response".
            return data.get("id_token", String.class)
                .toEither(createErrorMessage("OIDC-TEL61YMCM0", "id_token missing."))
                .map(idTokenString -> List.of(
                    API.Function(Function1.of((String token) ->
                        Try.of(() -> token)
                            .filterTry(jwtParser::isSigned)
                            .mapTry(jwtParser::parseSignedClaims)
                            .mapTry(Jwt::getPayload)
                            .toEither()
                            .mapLeft(throwable -> createErrorMessage("OIDC-ELBJ4LUBCQ", "Unable to parse id_token as RSA-signed JWT: " + throwable.getMessage()))
                    )
                    )
                ).map(f -> f.apply(idTokenString)))

                .filterOrElse(idTokenParsingAttempts -> idTokenParsingAttempts.map(Either::isRight).exists(isSuccessFul -> isSuccessFul),
                    idTokenParsingAttempts -> createErrorMessage("OIDC-UXBRKQ93GH"
                        , List.of(String.format("Failed to parse id_token: %s"
                                , data.get("token_response", JSONObject.class).map(tokenResponse -> tokenResponse.getString("id_token")).getOrElse("< MISSING >"))
                            )
                            .appendAll(idTokenParsingAttempts.filter(Either::isLeft).map(Either::getLeft))
                            .intersperse(" | ")
                            .fold("", String::concat)
                    )
                )
                .flatMap(idTokenParsingAttempts -> idTokenParsingAttempts.filter(Either::isRight).get())
                .filterOrElse(claims -> Option.of(claims.getIssuer()).filter(anyOf(is(data.get("issuer").getOrElse("")), isAllowListedIssuer))
                        .orElse(Try.of(() -> claims.get("tid", String.class)).toOption().filter(isAllowListedIssuer)).isDefined(),
                    invalidClaims -> createErrorMessage("OIDC-4MKEL6LIBS", "Issuer of ID Token not trusted."))
                .filterOrElse(claims ->
                        Try.of(() -> new JSONArray(Option.of(claims.getAudience()).getOrElse(Collections.singleton(""))))
                            .recover(throwable -> new JSONArray().put(Option.of(claims.getAudience()).getOrElse(Collections.singleton(""))))
                            .mapTry(jsonArray -> List.ofAll(jsonArray.toList()).map(Object::toString)
                                .filter(s -> s.length() > 0).exists(clientId -> data.get("introspection_trusted_client_allowlist", String[].class).map(List::of).map(l -> l.contains(clientId)).getOrElse(false))
                            ).getOrElse(false),
                    invalidClaims -> createErrorMessage("OIDC-QE4SODB4P1",
                        "Expected aud claim to be trusted client: " + data.get("introspection_trusted_client_allowlist").getOrNull() + ", but was: " + invalidClaims.get("aud")))
                .filterOrElse(claims -> StringUtils.isNotEmpty(claims.getSubject()),
                    invalidClaims -> createErrorMessage("OIDC-STFHQ38H2J",
                        "ID Token is REQUIRED to contain a subject identifier (sub parameter). Keys that exist in claims: " + invalidClaims.keySet()))
                .map(claims -> data.update("claims", claims));
        }
    }

    /**
     * Shared helpers for key checks, random strings, URL encoding and URL assembly.
     */
    static class Util {
        /**
         * An empty requirement list always gives a Right. Otherwise the missing keys are listed in
         * order after the message prefix. Example: requiring [a,b,c] with only a present gives
         * "Missing the following data: b c".
         */
        static Either<String, OidcData> require(OidcData oidcData, List<String> requirements) {
            if (requirements.forAll(oidcData::containsKey)) {
                return Either.right(oidcData);
            } else {
                return Either.left(createErrorMessage("OIDC-Z64WA8U6RK",
                    requirements.filter(x -> !oidcData.containsKey(x))
                        .intersperse(" ")
                        .foldLeft("Missing the following data: ", String::concat)));
            }
        }

        /**
         * 48 random bytes are a multiple of 3, so the URL-safe Base64 string is exactly 64
         * characters with no '=' padding.
         */
        static String cryptoString(SecureRandom secureRandom) {
            byte[] characters = new byte[48];
            secureRandom.nextBytes(characters);
            return Base64.getUrlEncoder().encodeToString(characters);
        }

        static Boolean isUsingHttps(Option<String> maybeUrl) {
            return maybeUrl.map(url -> url.startsWith("https://")).getOrElse(false);
        }

        /**
         * Form-style encoding, so a space becomes "+". An encoding failure yields "", which
         * buildUrl's callers treat like an absent value.
         */
        static String urlEncode(@NotNull String arg) {
            return Try.of(() -> URLEncoder.encode(arg, StandardCharsets.UTF_8.name())).getOrElse("");
        }

        /**
         * Same encoding, but a failure returns the input unchanged instead of "".
         */
        static String softUrlEncode(@NotNull String arg) {
            return Try.of(() -> URLEncoder.encode(arg, StandardCharsets.UTF_8.name())).getOrElse(arg);
        }

        /**
         * Parameters with blank values are dropped; values are URL-encoded and keys are not, and
         * pairs are joined with "&" in the map's iteration order. Blank pieces are then removed
         * before joining with "?", so an empty query leaves the bare URL. Example: base E with
         * {state:"a b"} gives E?state=a+b.
         */
        static String buildUrl(@NotNull String url, HashMap<String, String> parameters) {
            return List.of(
                    url,
                    parameters
                        .filterValues(param -> param.trim().length() > 0)
                        .toList()
                        .map(keyValuePair -> keyValuePair._1 + "=" + Util.urlEncode(keyValuePair._2))
                        .intersperse("&")
                        .foldLeft("", String::concat))
                .filter(s -> s.trim().length() > 0)
                .intersperse("?")
                .foldLeft("", String::concat);
        }

    }

    /**
     * OkHttp wrappers that turn network errors, non-200 status codes and bad bodies into Try
     * failures or Left messages.
     */
    static class Http {
        /**
         * Shared mapper that turns any POST failure into the OIDC-K6JCV4L81E message.
         */
        private static final Function1<Throwable, Either<String, String>> errorMessagePost =
            Function1.of(throwable -> Either.left(
                createErrorMessage(
                    "OIDC-K6JCV4L81E",
                    "Failed performing OIDC POST request: " + throwable.getMessage())));

        /**
         * Every failure, network, status, Content-Type or JSON, is reported as one OIDC-MW1EJY4X7F
         * message that includes the URL.
         */
        static <T> Either<String, T> getJson(OkHttpClient okHttpClient, String url, HashMap<String, String> headers, Class<T> type) {
            return get(okHttpClient, url, headers)
                .flatMapTry(response -> getJsonBody(response, type))
                .fold(throwable -> Either.left(
                    createErrorMessage(
                        "OIDC-MW1EJY4X7F",
                        "Failed performing OIDC GET request: " + throwable.getMessage() + ", requested url: " + url)),
                    Either::right);
        }

        /**
         * The target type is built by reflection through a public constructor taking the body
         * String, which JSONObject and JSONArray both have; a type without one makes the Try fail.
         */
        static <T> Try<T> getJsonBody(@NotNull Response response, Class<T> type) {
            return extractBodyJson(response).mapTry(json -> type.getConstructor(json.getClass()).newInstance(json));
        }

        /**
         * The claims map returned by the JWT verification is copied into a JSONObject so it can be
         * used like a JSON userinfo response.
         */
        static Try<JSONObject> getJwtBody(@NotNull Response response, OkHttpClient okHttpClient, String jwksUri) {
            return extractJwtBody(okHttpClient, jwksUri, response).mapTry(claims -> new JSONObject(claims));
        }


        @NotNull
        private static Try<Response> get(OkHttpClient okHttpClient, String url, HashMap<String, String> headers) {
            return Try.of(() -> okHttpClient
                    .newCall(new Request.Builder().url(url).headers(Headers.of(headers.toJavaMap())).build())
                    .execute())
                .filterTry(response -> response.code() == 200, Http::http200Error)
                .filter(response -> response.header("Content-Type") != null, () -> new RuntimeException("Empty Content-Type"))
                .filter(response -> response.body() != null, () -> new RuntimeException("Unspecified response body"));
        }

        /**
         * A Left from post is wrapped in a Throwable so that transport errors and JSON parse
         * errors both end up as a single OIDC-95FRPX2LAY message, with the POST error text nested
         * inside it.
         */
        static Either<String, JSONObject> postForJson(OkHttpClient okHttpClient, String url, HashMap<String, String> headers, HashMap<String, String> data) {
            return post(okHttpClient, url, headers, data)
                .fold(left -> Try.failure(new Throwable(left)), Try::success)
                .mapTry(obj -> (String) obj)
                .map(JSONObject::new)
                .fold(throwable -> Either.left(
                    createErrorMessage(
                        "OIDC-95FRPX2LAY",
                        "Failed parsing JSON returned from OIDC POST request: " + throwable.getMessage() + ", requested url: " + url)),
                    Either::right);
        }

        /**
         * Map entries become form fields, and OkHttp's FormBody handles their encoding. The body
         * is read fully as a String; a non-200 status is turned into a failure by http200Error.
         */
        static Either<String, String> post(OkHttpClient okHttpClient, String url, HashMap<String, String> headers, HashMap<String, String> data) {
            FormBody.Builder formBodyBuilder = new FormBody.Builder();
            data.forEach(entry -> formBodyBuilder.add(entry._1, entry._2));
            FormBody formBody = formBodyBuilder.build();

            // executePostRequest only returns a deferred call, so the request actually runs inside
            // Try.of and its IOException or bad-URL exception becomes a failure instead of
            // escaping.
            return Try.<Response>of(
                    executePostRequest(okHttpClient, url, headers, formBody))
                .filterTry(response -> response.code() == 200, Http::http200Error)
                .mapTry(Response::body)
                .mapTry(ResponseBody::string)
                .fold(errorMessagePost, Either::right);
        }

        /**
         * The response is closed before the message is built so its connection is released. A 401
         * gets a hint about client_secret; other codes report the status code and reason phrase.
         */
        static Throwable http200Error(Response invalidResponse) {
            invalidResponse.close();
            return API.Match(invalidResponse.code()).of(
                Case($(401), () -> new Throwable("Expected HTTP 200 OK. Actual response was HTTP 401 UNAUTHORIZED " +
                    " Please check that your client_secret is correct.")),
                Case($(), () -> new Throwable("Expected HTTP 200 OK. Actual response was HTTP " + invalidResponse.code() + " " + invalidResponse.message() + "."))
            );
        }

        /**
         * Returned as a CheckedFunction0 so the call is not made until the caller's Try invokes
         * it.
         */
        private static CheckedFunction0<Response> executePostRequest(OkHttpClient okHttpClient, String url, HashMap<String, String> headers, FormBody formBody) {
            return () -> okHttpClient.newCall(new Request.Builder().url(url).post(formBody).headers(Headers.of(headers.toJavaMap())).build()).execute();
        }
    }

    /**
     * jjwt calls locate with each signed token's header to get the verification key. The JWKS is
     * fetched again on every call, and nothing is cached.
     */
    public static class KeyLocator extends LocatorAdapter<Key> {
        /**
         * This is the mask generation function name passed to PSSParameterSpec for the PS
         * algorithms.
         */
        public static final String DEFAULT_MASK_GENERATION_FUNCTION_MGF_1 = "MGF1";
        public static final int PSS_SALT_LEN = 32;
        /**
         * The trailer field value 1 passed to PSSParameterSpec for the PS algorithms.
         */
        public static final int PSS_TRAILER_FIELD = 1;
        public static final List<String> PURE_RSA_ALGS = List.of("RS256", "RS384", "RS512");
        public static final List<String> RSA_PSS_ALGS = List.of("PS256", "PS384", "PS512");
        public static final List<String> EC_DSA_ALGS = List.of("ES256", "ES384", "ES512");
        /**
         * extractJwtBody checks a userinfo JWT's alg against this list before verifying it.
         */
        public final static List<String> SUPPORTED_ALGS = PURE_RSA_ALGS.appendAll(RSA_PSS_ALGS).appendAll(EC_DSA_ALGS);

        private final OkHttpClient httpClient;
        private final String jwksUri;

        KeyLocator(OkHttpClient httpClient, String jwksUri) {
            this.httpClient = httpClient;
            this.jwksUri = jwksUri;
        }


        /**
         * Only keys with "use" exactly "sig" and a kty of RSA or EC are candidates, so keys
         * without "use" are skipped. The sort is stable and false orders before true, so after
         * reverse a kid match comes first; with no match, the last eligible key is used. Example:
         * keys [A(kid1), B(kid2)] with header kid3 gives B. An empty candidate list fails with
         * NoSuchElementException.
         */
        @Override
        public Key locate(JwsHeader header) {
            Either<String, Key> maybeKey =
                Actions.Http.getJson(httpClient, jwksUri, HashMap.empty(), JSONObject.class)
                    .flatMap(json ->
                        List.ofAll(json.getJSONArray("keys"))
                            .map(JSONObject.class::cast)
                            // Only signing keys of type RSA or EC are considered; a key matching the header's kid is preferred.
                            .filter(k -> k.optString("use").equals("sig"))
                            .filter(k -> k.optString("kty").equals("RSA") || k.optString("kty").equals("EC"))
                            .sortBy(k -> k.optString("kid").equals(header.getKeyId()))
                            .reverse()
                            .peekOption()
                                .toTry()
                                .mapTry(keyJson -> parseKey(keyJson, header))
                                .fold(throwable -> Either.left("Unable to parse JWT key: " + throwable.getClass().getName() + "[" + throwable.getMessage() + "]"), Either::right)
                    );

            // Any Left is rethrown as JwtException, which the parse call inside the callers' Try
            // turns into a failed attempt.
            if (maybeKey.isLeft()) {
                throw new io.jsonwebtoken.JwtException("Could not resolve JWS signing key: " + maybeKey.getLeft());
            } else {
                return maybeKey.getOrElseThrow(() -> new io.jsonwebtoken.JwtException("Could not resolve JWS signing key."));
            }
        }

        /**
         * A key without its own "alg" borrows the token header's algorithm, and only both being
         * blank is an error.
         */
        private Key parseKey(JSONObject key, JwsHeader header)
                        throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException {
            final String alg = Option.of(key.optString("alg")).filter(StringUtils::isNotBlank)
                    .getOrElse(header.getAlgorithm());  // "alg" should either be present in key parameters or have a default value.

            if (! StringUtils.isNotBlank(alg) && ! StringUtils.isNotBlank(key.optString("alg")))
                throw new io.jsonwebtoken.JwtException("'alg' parameter not present in JWT");

            // The key type is matched with contains rather than equals; any type containing
            // neither string is rejected.
            if (key.optString("kty").contains("RSA"))
                return parseRsaPublicKey(key, alg);
            else if (key.optString("kty").contains("EC"))
                return parseEcPublicKey(key, alg);
            else
                throw new io.jsonwebtoken.JwtException("Unknown key type used to sign ID Token.");
        }

        /**
         * A key with no "alg" of its own always takes the plain RSA branch, even when the header
         * says PS256. The modulus and exponent are decoded from base64url and read as unsigned
         * big-endian integers.
         */
        private PublicKey parseRsaPublicKey(JSONObject key, String alg) throws NoSuchAlgorithmException, InvalidKeySpecException {
            if (PURE_RSA_ALGS.contains(alg) || StringUtils.isBlank(key.optString("alg"))) {
                // The signum 1 keeps a leading high bit from being read as a negative number.
                BigInteger e = new BigInteger(1, Base64.getUrlDecoder().decode(key.getString("e")));
                BigInteger n = new BigInteger(1, Base64.getUrlDecoder().decode(key.getString("n")));
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");

                RSAPublicKeySpec keySpec = new RSAPublicKeySpec(n, e);
                return keyFactory.generatePublic(keySpec);
            }
            else if (RSA_PSS_ALGS.contains(alg)) {
                BigInteger e = new BigInteger(1, Base64.getUrlDecoder().decode(key.getString("e")));
                BigInteger n = new BigInteger(1, Base64.getUrlDecoder().decode(key.getString("n")));
                // PSS keys need the RSASSA-PSS factory so the parameter spec is attached to the
                // key.
                KeyFactory keyFactory = KeyFactory.getInstance("RSASSA-PSS");

                // The digest, the MGF1 hash and the salt length all follow the alg. Example: PS384
                // uses SHA-384 with a 48-byte salt, because the salt length is the digest length.
                PSSParameterSpec pssParameterSpec =
                    new PSSParameterSpec(parseMgf1ParameterSpec(alg).getDigestAlgorithm(), DEFAULT_MASK_GENERATION_FUNCTION_MGF_1, parseMgf1ParameterSpec(alg), MessageDigest.getInstance(parseMgf1ParameterSpec(alg).getDigestAlgorithm()).getDigestLength(), PSS_TRAILER_FIELD);
                RSAPublicKeySpec keySpec = new RSAPublicKeySpec(n, e, pssParameterSpec);
                return keyFactory.generatePublic(keySpec);
            } else {
                // The key carries an "alg" that is neither RS nor PS, which reaches locate as a
                // parse failure.
                throw new NoSuchAlgorithmException("Unsupported JWA algorithm.");
            }
        }

        // EC keys for ES256, ES384, ES512
        private PublicKey parseEcPublicKey(JSONObject key, String alg) throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException {
            // The curve is derived from alg, and x and y are decoded as unsigned base64url
            // coordinates of the public point.
            if (EC_DSA_ALGS.contains(alg)) {
                BigInteger x = new BigInteger(1, Base64.getUrlDecoder().decode(key.getString("x")));
                BigInteger y = new BigInteger(1, Base64.getUrlDecoder().decode(key.getString("y")));
                KeyFactory keyFactory = KeyFactory.getInstance("EC");
                AlgorithmParameters ecAlgorithmParameters;
                try {
                    // The checked exception is rethrown unchecked; it still fails the key lookup
                    // inside locate's Try.
                    ecAlgorithmParameters = AlgorithmParameters.getInstance("EC");
                } catch (NoSuchAlgorithmException e) {
                    throw new RuntimeException(e);
                }
                // The named curve is expanded into full domain parameters for ECPublicKeySpec.
                ecAlgorithmParameters.init(new ECGenParameterSpec(parseEcParameterSpecStdNameFromAlg(alg)));
                ECParameterSpec parameterSpec = ecAlgorithmParameters.getParameterSpec(ECParameterSpec.class);
                ECPublicKeySpec publicKeySpec = new ECPublicKeySpec(new ECPoint(x, y), parameterSpec);
                return keyFactory.generatePublic(publicKeySpec);
            }
            else {
                throw new NoSuchAlgorithmException("Unsupported JWA algorithm.");
            }
        }

        /**
         * Maps each ES alg to its standard curve name; any other alg throws JwtException.
         */
        private static String parseEcParameterSpecStdNameFromAlg(String alg) {
            return Match(alg).of(
                    Case($(is("ES256")), () -> "secp256r1"),
                    Case($(is("ES384")), () -> "secp384r1"),
                    Case($(is("ES512")), () -> "secp521r1"),
                    Case($(), () -> { throw new io.jsonwebtoken.JwtException("Unable to obtain EcParameterSpectStdName. Unknown ED-DSA algorithm not matching ES256, ES385 or ES512."); })
            );
        }

        /**
         * Maps each PS alg to the MGF1 spec of the same hash size; any other alg throws
         * JwtException.
         */
        private static MGF1ParameterSpec parseMgf1ParameterSpec(String alg) {
            return Match(alg).of(
                Case($(is("PS256")), () -> MGF1ParameterSpec.SHA256),
                Case($(is("PS384")), () -> MGF1ParameterSpec.SHA384),
                Case($(is("PS512")), () -> MGF1ParameterSpec.SHA512),
                Case($(), () -> { throw new io.jsonwebtoken.JwtException("Unable to obtain MGF parameter spec. Unknown SHA message digest with RSA/PSS algorithm"); })
            );
        }
    }

    /**
     * Reading the body consumes the stream, so it can be read only once per response. A null body
     * or a Content-Type that is neither JSON nor a +json type gives a failure.
     */
    private static Try<String> extractBodyJson(Response response) {
        String contentType = response.header("Content-Type");
        ResponseBody body = response.body();

        return Option.of(body).toTry()
            .filterTry(responseBody ->
                    MediaTypeParser.APPLICATION_JSON.matches(contentType) ||
                    MediaTypeParser.APPLICATION_JSON_EXTENDED.matches(contentType),
                () -> new IllegalArgumentException("Expected content-type to match application/json or extended json type ending with +json"))
            .mapTry(ResponseBody::string);
    }

    /**
     * The body is read as text, and the alg is taken from the unverified JOSE header only to
     * choose whether verification is possible. The token is then verified through KeyLocator with
     * 300 seconds of clock skew. Every throw inside mapTry, including NotImplementedError, ends up
     * as a failed Try.
     */
    private static Try<Claims> extractJwtBody(OkHttpClient okHttpClient, String jwksUri, Response response) {
        String contentType = response.header("Content-Type");

        return Option.of(response.body()).toTry()
            .mapTry(ResponseBody::string)
            .filterTry(Objects::nonNull)
            .mapTry(bodyString ->
            {
                if (StringUtils.startsWith(contentType, "application/jwt")) {
                    // The header is the text before the first dot of the compact JWT.
                    String rawHeader = bodyString.split("\\.")[0];
                    JSONObject jwtHeader = new JSONObject(new String(Base64.getUrlDecoder().decode(rawHeader.getBytes(StandardCharsets.UTF_8))));

                    // A header without "alg" makes get throw, which fails the Try.
                    String alg = jwtHeader.get("alg").toString();
                    if (KeyLocator.SUPPORTED_ALGS.contains(alg)) {
                        // The signed body can only be checked against a JWKS, so a blank jwks_uri
                        // fails instead of returning unverified claims.
                        if (StringUtils.isNotBlank(jwksUri)) {
                            return Jwts.parser().clockSkewSeconds(300).keyLocator(new KeyLocator(okHttpClient, jwksUri))
                                .build().parseSignedClaims(bodyString).getPayload();
                        } else {
                            throw new IllegalArgumentException("Trying to verify signed jwt, but the jwks_uri was not present...");
                        }
                    } else {
                        // The supported list is built with a leading ", " because the fold starts
                        // from an empty string.
                        throw new NotImplementedError("Signed JWT verification using the " + alg + " algorithm is not supported. Supported algorithms: " + KeyLocator.SUPPORTED_ALGS.foldLeft("", (acc, algorithm) -> acc + ", " + algorithm));
                    }
                } else {
                    throw new IllegalArgumentException("Expected content-type application/jwt");
                }
            });
    }

}
