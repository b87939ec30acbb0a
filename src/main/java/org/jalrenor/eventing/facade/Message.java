package org.jalrenor.eventing.facade;

import java.time.Instant;
import java.util.Map;
import java.util.function.Consumer;

import lombok.Builder;
import lombok.Value;

/**
 * A message as produced and consumed through the facade.
 * A consumed message carries a commit function that acknowledges it alone
 * (called with {@code null}, or with the error that ended its processing).
 */
@Value
@Builder
public class Message {
    byte[] payload;
    String key;
    Instant timestamp;
    Map<String, String> headers;
    String tenantId;
    /**
     * Left null on messages built for producing, as in the example; consumed messages carry it.
     */
    Consumer<Throwable> commitFunc;
}
