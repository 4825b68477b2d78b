// Stand-in for com.atlassian.event.api.EventPublisher (atlassian-event is not served here).
package com.atlassian.event.api;

public interface EventPublisher {
    /** Calls each registered listener's @EventListener methods whose parameter takes the event. */
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
