/*
 * Lists the provider-specific behaviours chosen by the workaround setting, parses that setting
 * from text or the data map, and maps each provider to its domain-hint parameter and MFA request
 * parameters.
 */
package com.obtetro.oidc;

import io.vavr.API;
import io.vavr.Tuple2;
import io.vavr.control.Option;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import static io.vavr.API.$;

public enum Workaround {
    ADFS, AZURE_AD, GITHUB, GOOGLE;

    /**
     * The input is trimmed and uppercased, so " azure_ad " gives AZURE_AD. Null or blank input
     * gives empty, and an unknown name makes valueOf throw inside the Try, which also turns into
     * empty.
     */
    public static Option<Workaround> option(String workaround) {
        return Option.of(workaround)
                .map(StringUtils::trim)
                .map(String::toUpperCase)
                .filter(StringUtils::isNotBlank)
                .toTry()
                .mapTry(Workaround::valueOf)
                .toOption();
    }
    public static Option<Workaround> option(OidcData data) {
        return data.get(OidcStringLiterals.WORKAROUND)
                .flatMap(Workaround::option);
    }

    /**
     * GITHUB matches no case, so it gets an empty result.
     */
    Option<String> getDomainHintParameterName() {
        return API.Match(this)
                .option(
                        API.Case($(ADFS), OidcStringLiterals.DOMAIN_HINT),
                        API.Case($(AZURE_AD), OidcStringLiterals.DOMAIN_HINT),
                        API.Case($(GOOGLE), OidcStringLiterals.HOSTED_DOMAIN)
                );
    }
    Option<Tuple2<String, String>> getMfaParameterTuple() {
        return API.Match(this)
                .option(API.Case($(ADFS), API.Tuple("amr_values", "mfa")));
    }
    /**
     * Every branch, including the catch-all, yields mfa.
     */
    public String getMfaAmrValue() {
        return API.Match(this).of(
                API.Case($(ADFS), "mfa"),
                API.Case($(AZURE_AD), "mfa"),
                API.Case($(), "mfa")
        );
    }

    @Override
    public String toString() {
        return super.toString().toLowerCase(Locale.getDefault());
    }
}
