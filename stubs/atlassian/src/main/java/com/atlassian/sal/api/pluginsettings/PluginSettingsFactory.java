package com.atlassian.sal.api.pluginsettings;

/**
 * Stand-in for the host's factory of plug-in settings.
 */
public interface PluginSettingsFactory {
    PluginSettings createGlobalSettings();
}
