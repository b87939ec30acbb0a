package org.jalrenor.eventing.facade;

import java.util.function.BooleanSupplier;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.eventing.consume.InitialPosition;

/**
 * Options for consuming; a null value leaves the choice to the back end.
 */
@Value
@Builder
public class ConsumeOptions {
    /** Where a new subscription starts reading. */
    InitialPosition initialPosition;
    /** How long one poll waits for events. */
    Long pollingTimeoutMs;
    /** How long a received event may stay unacknowledged before it is redelivered. */
    Long ackTimeoutMs;
    /**
     * Most events handed over in one batch.
     */
    Integer maxBatchSize;
    /**
     * Fewest events one poll waits for, bounded by the polling timeout.
     */
    Integer pollingMinBatchSize;
    /** A batch whose first event was redelivered more often than this loses that event. */
    Integer maxRedeliveryCount;
    /** Pause after a failed poll. */
    Long errorRetryDelayMs;
    /** Asked before re-subscribing to a subscription the broker dropped; false stops the consumer. */
    BooleanSupplier resubscribeValidator;

    /**
     * Every option null, so the back end chooses all of them.
     */
    public static ConsumeOptions defaults() {
        return builder().build();
    }
}
