package org.jalrenor.eventing.produce;

/**
 * A value to publish with its key.
 */
public interface OutgoingEvent<T, K> {

    T getValue();

    /**
     * Null when primaryKey is off; the event then goes without a key.
     */
    K getKey();
}
