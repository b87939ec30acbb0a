package org.jalrenor.eventing.facade;

import lombok.Builder;
import lombok.Value;

/**
 * Options for creating a topic.
 */
@Value
@Builder
public class TopicCreationOptions {
    /**
     * Null lets the back end pick the count.
     */
    Integer partitions;
    Boolean skipIfExists;
}
