package org.obredor.atlaskerb.identityproviders.oidc;

import com.obtetro.oidc.OidcData;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * The data of the OIDC logins under way, by state. Each is taken out once; the oldest go when
 * there are too many.
 */
@Component
public class OidcDataCache {
    private static final int MAX_ENTRIES = 10000;
    private final Map<String, OidcData> dataByState = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, OidcData> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    public synchronized void put(String state, OidcData data) {
        dataByState.put(state, data);
    }

    /**
     * The data, removed from the cache; null when unknown or already taken.
     */
    public synchronized OidcData take(String state) {
        return state == null ? null : dataByState.remove(state);
    }
}
