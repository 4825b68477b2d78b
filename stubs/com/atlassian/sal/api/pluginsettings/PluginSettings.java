// Stand-in for SAL's com.atlassian.sal.api.pluginsettings.PluginSettings (sal-api is not served here).
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
}
