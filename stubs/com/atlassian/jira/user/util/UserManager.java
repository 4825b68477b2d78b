// Stand-in for Jira's com.atlassian.jira.user.util.UserManager (jira-api is not served here).
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

public interface UserManager {
    /** The user of that name, or null when Jira does not know it. */
    ApplicationUser getUserByName(String userName);
}
