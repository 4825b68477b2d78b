// Stand-in for Jira's com.atlassian.jira.event.AbstractEvent (jira-api is not served here).
package com.atlassian.jira.event;

public abstract class AbstractEvent {
}
