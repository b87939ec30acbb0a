package org.jalrenor.eventing.facade;

import lombok.Value;

/**
 * Identifies a topic by namespace and name.
 */
@Value
public class TopicId {
    /**
     * Kafka joins it to the name with a dot; null gives the bare name.
     */
    String namespace;
    String name;
}
