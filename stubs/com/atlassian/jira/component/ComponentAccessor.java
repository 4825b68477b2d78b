// Stand-in for Jira's com.atlassian.jira.component.ComponentAccessor (jira-api is not served here);
// the host that loads the plugin hands its components in before it creates the plugin's classes.
package com.atlassian.jira.component;

import com.atlassian.jira.user.util.UserManager;

public class ComponentAccessor {
    private static UserManager userManager;

    public static UserManager getUserManager() {
        return userManager;
    }

    public static void initialise(UserManager jiraUserManager) {
        userManager = jiraUserManager;
    }
}
