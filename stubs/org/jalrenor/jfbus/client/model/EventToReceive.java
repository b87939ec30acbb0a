package org.jalrenor.jfbus.client.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Stand-in for the JFBus broker client's model, which can't be had here: an event delivered to a consumer,
 * with its place in the topic and how often it was delivered before.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class EventToReceive extends EventToPublish {
    private Long id;
    private Integer partition;
    private Integer retry;
}
