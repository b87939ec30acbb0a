package org.jalrenor.eventing.jfbus.client;

import java.util.List;

import org.jalrenor.eventing.produce.OutgoingEvent;

/**
 * Transactional outbox: events are saved to a database table, then relayed to the broker.
 */
public interface JfbusOutboxFeature {

    /**
     * JfbusBrokerClient needs both a data source and its system property set.
     */
    boolean isOutboxEnabled();

    /**
     * Saves the events to the outbox table, then relays the pending rows to the broker.
     */
    <T, K> void sendViaOutbox(String namespace, String topic, List<OutgoingEvent<T, K>> events, String tenant);
}
