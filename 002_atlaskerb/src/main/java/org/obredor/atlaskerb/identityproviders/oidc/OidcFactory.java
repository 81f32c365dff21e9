/*
 * Shares one OkHttpClient, with a 20-second limit per call, across every OidcLibWrapper it
 * creates.
 */
package org.obredor.atlaskerb.identityproviders.oidc;

import java.time.Duration;

import okhttp3.OkHttpClient;

import org.obredor.atlaskerb.utils.JsonWrapper;
import org.springframework.stereotype.Component;

@Component
public class OidcFactory {
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
            .callTimeout(Duration.ofSeconds(20)).build();

    public OidcLibWrapper createOidcLibWrapper(JsonWrapper jsonWrapper) {
        return new OidcLibWrapper(HTTP_CLIENT, jsonWrapper);
    }
}
