/*
 * Checks when the login-script condition shows its script: on the host's login and logout pages,
 * for a matching products list, with an identity provider stored, on a licensed plug-in, and
 * without nosso.
 */
package org.obredor.atlaskerb.saml;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.TestPlugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.obredor.atlaskerb.TestPlugin.request;

class LoginScriptConditionTest {
    private static final String ONE_IDP = "[{\"id\":\"okta\",\"type\":\"oidc\",\"enabled\":true}]";

    /**
     * A missing products value is left out of the init map. The request is stored as the thread's
     * current one, which the condition reads. Every key looked up returns null.
     */
    private static boolean shouldDisplay(TestPlugin plugin, String pathAndQuery, String products) {
        SsoScriptLoginHookUrlReadingCondition condition = plugin.create(SsoScriptLoginHookUrlReadingCondition.class);
        condition.init(products == null ? Map.of() : Map.of("products", products));
        request("GET", pathAndQuery);
        return condition.shouldDisplay(key -> null);
    }

    @Test
    void displaysOnLoginAndLogoutPagesWhenFederatedSsoApplies() {
        TestPlugin plugin = new TestPlugin(true).set(KerbConfManager.IDENTITY_PROVIDERS, ONE_IDP);
        assertTrue(shouldDisplay(plugin, "/login.jsp", null));
        // Spaces and a trailing comma in the list still let "jira" match.
        assertTrue(shouldDisplay(plugin, "/logout", " jira, confluence,"));
        assertFalse(shouldDisplay(plugin, "/login.jsp", "confluence"));
        // An empty products value matches nothing, while a missing value (null above) displays.
        assertFalse(shouldDisplay(plugin, "/login.jsp", ""));
        assertFalse(shouldDisplay(plugin, "/login.jsp?nosso", null));
        assertFalse(shouldDisplay(plugin, "/browse/X-1", null));
        assertFalse(shouldDisplay(new TestPlugin(false).set(KerbConfManager.IDENTITY_PROVIDERS, ONE_IDP), "/login.jsp", null));
        assertFalse(shouldDisplay(new TestPlugin(true), "/login.jsp", null));
    }
}
