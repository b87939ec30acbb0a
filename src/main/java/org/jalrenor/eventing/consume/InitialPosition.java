package org.jalrenor.eventing.consume;

/**
 * Where a new subscription starts reading a topic.
 */
public enum InitialPosition {
    /**
     * The oldest event the topic still holds.
     */
    EARLIEST,
    /**
     * Only events arriving after the subscription starts.
     */
    LATEST
}
