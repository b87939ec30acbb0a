package org.jalrenor.eventing.facade;

import java.util.List;

/**
 * Messages received together; {@link #commit()} acknowledges the whole batch.
 */
public interface MessageBatch {

    List<Message> getMessages();

    /**
     * Declares checked exceptions; a Consumer callback must wrap them.
     */
    void commit() throws Exception;
}
