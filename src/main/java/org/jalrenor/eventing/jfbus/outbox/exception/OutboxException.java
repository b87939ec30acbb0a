package org.jalrenor.eventing.jfbus.outbox.exception;

/**
 * Thrown when messages can't be saved to the outbox.
 */
public class OutboxException extends RuntimeException {

    /**
     * Unchecked, so outbox sends declare no throws clause.
     */
    public OutboxException(String message) {
        super(message);
    }

    public OutboxException(String message, Throwable cause) {
        super(message, cause);
    }
}
