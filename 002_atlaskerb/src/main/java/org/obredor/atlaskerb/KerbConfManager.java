/*
 * Reads each setting from the host's global plug-in settings on every call, with no caching, so a
 * changed setting counts from the next read. Raw values pass through one private reader and are
 * then parsed as booleans, trimmed strings or lists. The component also holds one in-memory Stats
 * counter for its lifetime.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * The plug-in's settings, read from the host's global plug-in settings under {@link #PREFIX}
 * followed by one of the names below. Lists are comma- or line-separated.
 */
@Component
public class KerbConfManager {
    public static final String PREFIX = "org.obredor.atlaskerb.";
    public static final String COLLECT_USER_AGENTS = "collectUserAgents";
    public static final String LOG_ERRORS_PASSING_FILTERS = "logErrorsPassingFilters";
    public static final String REQUIRE_LOGIN = "requireLogin";
    public static final String REQUIRE_LOGIN_EXCLUDED_PATHS = "requireLoginExcludedPaths";
    public static final String FORCE_LOGIN = "forceLogin";
    public static final String REMEMBERME_COOKIE = "remembermeCookie";
    public static final String IDP_DISABLED_USER_AGENTS = "idpDisabledUserAgents";
    public static final String MS_TEAMS_AUTHENTICATION = "msTeamsAuthentication";
    public static final String REQUIRE_API_TOKEN_FOR_REST = "requireApiTokenForRest";
    public static final String USERNAME_HEADER = "usernameHeader";
    public static final String KERBEROS_KEYTAB = "kerberosKeytab";
    public static final String KERBEROS_SERVICE_PRINCIPAL = "kerberosServicePrincipal";
    public static final String KERBEROS_DISABLED_USER_AGENTS = "kerberosDisabledUserAgents";
    public static final String DISABLE_TRADITIONAL_LOGIN = "disableTraditionalLogin";
    public static final String TRADITIONAL_LOGIN_USERS = "traditionalLoginUsers";
    public static final String FEDERATED_SSO = "federatedSso";
    public static final String IDENTITY_PROVIDERS = "identityProviders";

    private final PluginSettingsFactory pluginSettingsFactory;
    /**
     * One instance per component, shared by every caller of getStats.
     */
    private final Stats stats = new Stats();

    @Inject
    public KerbConfManager(@ComponentImport PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    private String get(String name) {
        Object value = pluginSettingsFactory.createGlobalSettings().get(PREFIX + name);
        // Stored values become text through toString. An unset key gives null, which the helpers
        // below read as off, empty or absent.
        return value == null ? null : value.toString();
    }

    private boolean isEnabled(String name) {
        // After trimming, only "true" in any letter case counts, so " TRUE " is on while "yes",
        // empty or null is off.
        return Boolean.parseBoolean(StringUtils.trim(get(name)));
    }

    private List<String> getList(String name) {
        // Splits on commas and line feeds, trims each part and drops blanks, so "a, b\n\n c" gives
        // [a, b, c]. A carriage return before a line feed is trimmed away too, and an unset value
        // gives an empty list.
        return Arrays.stream(StringUtils.defaultString(get(name)).split("[,\\n]"))
                .map(String::trim).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
    }

    private boolean containsAnyOf(String name, String userAgent) {
        // Plain case-sensitive substring test. A null user agent or an empty list never matches.
        return userAgent != null && getList(name).stream().anyMatch(userAgent::contains);
    }

    public boolean isCollectUserAgentsEnabled() {
        return isEnabled(COLLECT_USER_AGENTS);
    }

    public boolean isShouldLogErrorsPassingFilters() {
        return isEnabled(LOG_ERRORS_PASSING_FILTERS);
    }

    public boolean isRequireLogin() {
        return isEnabled(REQUIRE_LOGIN);
    }

    public List<String> getRequireLoginExcludedPaths() {
        return getList(REQUIRE_LOGIN_EXCLUDED_PATHS);
    }

    public boolean isForceLogin() {
        return isEnabled(FORCE_LOGIN);
    }

    public boolean isRemembermeCookieEnabled() {
        return isEnabled(REMEMBERME_COOKIE);
    }

    /**
     * True when one of the configured fragments occurs in the user agent.
     */
    public boolean isIdpDisabledUserAgent(String userAgent) {
        return containsAnyOf(IDP_DISABLED_USER_AGENTS, userAgent);
    }

    public boolean isMsTeamsAuthenticationEnabled() {
        return isEnabled(MS_TEAMS_AUTHENTICATION);
    }

    public boolean isRequireApiTokenForRest() {
        return isEnabled(REQUIRE_API_TOKEN_FOR_REST);
    }

    public String getUsernameHeader() {
        // trimToNull turns a blank or unset value into null and trims the rest.
        return StringUtils.trimToNull(get(USERNAME_HEADER));
    }

    public String getKerberosKeytab() {
        return StringUtils.trimToNull(get(KERBEROS_KEYTAB));
    }

    public String getKerberosServicePrincipal() {
        return StringUtils.trimToNull(get(KERBEROS_SERVICE_PRINCIPAL));
    }

    public boolean isKerberosDisabledUserAgent(String userAgent) {
        return containsAnyOf(KERBEROS_DISABLED_USER_AGENTS, userAgent);
    }

    public boolean isTraditionalLoginDisabled() {
        return isEnabled(DISABLE_TRADITIONAL_LOGIN);
    }

    /**
     * The users who keep password login while it is disabled.
     */
    public List<String> getTraditionalLoginUsers() {
        return getList(TRADITIONAL_LOGIN_USERS);
    }

    /**
     * On unless set to false.
     */
    public boolean isFederatedSsoEnabled() {
        // Compared after trimming and ignoring case, so "FALSE" turns it off, while an unset or
        // empty value or "no" leaves it on. This is the opposite default from isEnabled.
        return !"false".equalsIgnoreCase(StringUtils.trim(get(FEDERATED_SSO)));
    }

    public String getIdentityProvidersJson() {
        // Returned raw, untrimmed, and null when unset; parsing is left to the caller.
        return get(IDENTITY_PROVIDERS);
    }

    public Stats getStats() {
        return stats;
    }

    /**
     * Counts kept in memory since the plug-in started.
     */
    public static class Stats {
        /**
         * AtomicLong lets concurrent requests count without locks.
         */
        private final AtomicLong successes = new AtomicLong();

        public void success() {
            successes.incrementAndGet();
        }
    }
}
