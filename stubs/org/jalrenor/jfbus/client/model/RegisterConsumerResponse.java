package org.jalrenor.jfbus.client.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the JFBus broker client's model, which can't be had here: the registered consumer.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RegisterConsumerResponse {
    private Long consumerId;
    private Integer consumerGroupId;
}
