package org.jalrenor.jfbus.client.model;

import java.time.OffsetDateTime;
import java.util.Map;

import lombok.Data;

/**
 * Stand-in for the JFBus broker client's model, which can't be had here: an event sent to a topic.
 */
@Data
public class EventToPublish {
    private Object key;
    private Object payload;
    private Map<String, String> properties;
    private OffsetDateTime eventTime;
    private String tenant;
}
