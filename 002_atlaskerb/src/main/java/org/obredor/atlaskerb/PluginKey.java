package org.obredor.atlaskerb;

/**
 * The key of this plug-in in atlassian-plugin.xml, which prefixes its web resources.
 */
public final class PluginKey {
    private static final String PLUGIN_KEY = "org.obredor.atlaskerb";

    private PluginKey() {
    }

    public static String getPluginKey() {
        return PLUGIN_KEY;
    }
}
