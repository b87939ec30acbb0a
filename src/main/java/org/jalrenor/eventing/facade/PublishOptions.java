package org.jalrenor.eventing.facade;

/**
 * Options for publishing messages.
 */
public class PublishOptions {

    /**
     * Holds no settings; each call returns a new instance.
     */
    public static PublishOptions defaults() {
        return new PublishOptions();
    }
}
