package org.jalrenor.jfbus.client.model;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the JFBus broker client's model, which can't be had here: registers a consumer on a subscription.
 */
@Data
public class RegisterConsumerRequest {
    private List<String> topics;
    private Boolean wildcard;
    private InitialPositionEnum initialPosition;

    /**
     * Where a new subscription starts reading.
     */
    public enum InitialPositionEnum {
        EARLIEST,
        LATEST
    }
}
