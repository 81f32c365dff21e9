package com.atlassian.sal.api.pluginsettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in implementation of the host's settings store: the global settings, in memory.
 */
public class MemoryPluginSettingsFactory implements PluginSettingsFactory {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    @Override
    public PluginSettings createGlobalSettings() {
        return new PluginSettings() {
            @Override
            public Object get(String key) {
                return values.get(key);
            }

            @Override
            public Object put(String key, Object value) {
                // Stores any value type; SAL accepts only String, List, Map or Properties.
                return value == null ? values.remove(key) : values.put(key, value);
            }
        };
    }
}
