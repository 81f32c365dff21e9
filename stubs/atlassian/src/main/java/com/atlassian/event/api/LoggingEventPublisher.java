package com.atlassian.event.api;

import java.util.logging.Logger;

/**
 * Stand-in implementation of the event publisher: the host here has no listeners, so each event
 * is logged.
 */
public class LoggingEventPublisher implements EventPublisher {
    private static final Logger LOG = Logger.getLogger(LoggingEventPublisher.class.getName());

    @Override
    public void publish(Object event) {
        LOG.info("Event: " + event);
    }
}
