package org.obredor.atlaskerb.userlookup;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.security.Principal;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

/**
 * Finds the host's users.
 */
@Component
public class UserLookupService {
    private final UserManager userManager;

    @Inject
    public UserLookupService(@ComponentImport UserManager userManager) {
        this.userManager = userManager;
    }

    /**
     * The host user of this name, or null.
     */
    public Principal findUser(String name) {
        UserProfile profile = userManager.getUserProfile(name);
        if (profile == null) {
            return null;
        }
        String username = profile.getUsername();
        return () -> username;
    }

    /**
     * The name of the user logged in to the host on this request, or null.
     */
    public String getLoggedInUsername(HttpServletRequest req) {
        return userManager.getRemoteUsername(req);
    }
}
