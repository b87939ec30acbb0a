package org.jalrenor.eventing.admin;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A topic as the back end knows it.
 */
@Value
@Builder
@AllArgsConstructor
@Jacksonized
public class TopicInfo {
    String namespace;
    String name;
    /**
     * Boxed: a JSON reply without it leaves it null.
     */
    Integer partitions;
}
