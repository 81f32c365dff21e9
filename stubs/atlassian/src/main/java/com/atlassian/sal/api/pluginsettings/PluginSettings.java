package com.atlassian.sal.api.pluginsettings;

/**
 * Stand-in for the host's stored plug-in settings.
 */
public interface PluginSettings {
    Object get(String key);

    Object put(String key, Object value);
}
