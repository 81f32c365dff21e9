/*
 * Keeps at most 20 distinct user agents, ordered from least to most recently seen.
 */
package org.obredor.atlaskerb.cache;

import java.util.LinkedHashSet;

import org.springframework.stereotype.Component;

/**
 * The last few distinct user agents seen, newest last.
 */
@Component
public class LastUserAgentsCache {
    private static final int SIZE = 20;
    private final LinkedHashSet<String> userAgents = new LinkedHashSet<>();

    public synchronized void put(String userAgent) {
        if (userAgent == null) {
            return;
        }
        // Removing before adding moves a repeated agent to the end; a 21st distinct agent then
        // pushes out the first one in iteration order, which is the least recently seen.
        userAgents.remove(userAgent);
        userAgents.add(userAgent);
        if (userAgents.size() > SIZE) {
            userAgents.remove(userAgents.iterator().next());
        }
    }
}
