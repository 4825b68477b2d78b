// Stand-in for SAL's com.atlassian.sal.api.pluginsettings.PluginSettingsFactory (sal-api is not served here).
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {
    PluginSettings createGlobalSettings();
}
