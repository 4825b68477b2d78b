package com.alsaro.events;

import com.atlassian.jira.event.AbstractEvent;

/**
 * Event fired when modifying AlsaRo configuration
 * @see com.alsaro.plugin.AlsaRoAuthenticationFilter
 */
public class AlsaRoConfigReloadEvent extends AbstractEvent {

}
