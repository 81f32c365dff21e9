package org.obredor.atlaskerb.utils;

import com.obtetro.servlet.http.HttpServletRequestFacade;

import java.security.Principal;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.StandaloneHostApp;
import org.obredor.atlaskerb.saml.SsoScriptLoginHookUrlReadingCondition;
import org.obredor.atlaskerb.userlookup.UserLookupService;

public final class TraditionalLoginUtils {
    private TraditionalLoginUtils() {
    }

    /**
     * True when the settings disable password login, unless SSO is aborted on this request or the
     * user named by the Basic header or the login form may keep password login.
     */
    public static boolean shouldTraditionalLoginBePreventedForThisPage(KerbConfManager kerbConfManager,
            UserLookupService userLookupService, HostApp hostApp, HttpServletRequestFacade req) {
        if (!kerbConfManager.isTraditionalLoginDisabled() || SsoScriptLoginHookUrlReadingCondition.shouldAbortSso(req)) {
            return false;
        }
        String username = HttpUrlUtils.getUsernameFromBasicAuthHeader(req)
                .getOrElse(() -> hostApp.isLoginRequest(req) ? req.getParameter(StandaloneHostApp.USERNAME_FIELD) : null);
        Principal user = username == null ? null : userLookupService.findUser(username);
        return user == null || !kerbConfManager.getTraditionalLoginUsers().contains(user.getName());
    }
}
