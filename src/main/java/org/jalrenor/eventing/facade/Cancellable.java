package org.jalrenor.eventing.facade;

/**
 * A running consumer that can be stopped.
 */
public interface Cancellable {

    /**
     * The JFBus test expects this within two seconds, even mid-poll.
     */
    void cancel();
}
