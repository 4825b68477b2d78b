// Stand-in for Jira's com.atlassian.jira.user.ApplicationUser (jira-api is not served here).
package com.atlassian.jira.user;

public interface ApplicationUser {
    String getName();
}
