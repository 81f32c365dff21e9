package com.atlassian.event.api;

/**
 * Stand-in for the host's event publisher.
 */
public interface EventPublisher {
    void publish(Object event);
}
