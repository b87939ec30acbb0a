package org.jalrenor.eventing.produce;

import java.util.List;

/**
 * Publishes values to one topic.
 *
 * @param <T> value type
 * @param <K> key type
 */
public interface EventProducer<T, K> extends AutoCloseable {

    /**
     * Publishes the values in order; returns once the broker accepted them all.
     */
    void sendBatch(List<T> values) throws Exception;

    /**
     * Narrows AutoCloseable.close so it throws no checked exception.
     */
    @Override
    void close();
}
