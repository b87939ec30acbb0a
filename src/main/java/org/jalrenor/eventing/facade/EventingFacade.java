package org.jalrenor.eventing.facade;

import java.util.List;
import java.util.function.Consumer;

import org.jalrenor.eventing.admin.TopicInfo;

/**
 * Facade over an eventing back end: produce, consume and manage topics.
 */
public interface EventingFacade {

    /**
     * Publishes the messages to the topic.
     */
    void produce(List<Message> messages, TopicId topicId, PublishOptions options) throws Exception;

    /**
     * Saves the messages to the outbox table of the given tenant, from which they reach the topic.
     * Back ends without an outbox refuse it.
     */
    default void produceViaOutbox(List<Message> messages, TopicId topicId, String tenant) {
        // Any back end that does not override this refuses. The message carries the concrete
        // class's simple name, so the failure shows which back end was asked.
        throw new UnsupportedOperationException("produceViaOutbox is not supported by " + getClass().getSimpleName());
    }

    /**
     * Subscribes to the topic and hands each batch of messages to the callback until cancelled.
     */
    Cancellable consume(TopicId topicId, String subscriptionKey, ConsumeOptions options,
                        Consumer<MessageBatch> callback) throws Exception;

    /**
     * Creates a topic.
     */
    TopicInfo createTopic(TopicId topicId, TopicCreationOptions options);

    /**
     * Deletes a topic; false when it did not exist.
     */
    boolean deleteTopic(TopicId topicId);

    /**
     * Tells whether the topic exists.
     */
    boolean topicExists(TopicId topicId);

    /**
     * Removes a subscription; false when it did not exist.
     */
    boolean removeSubscription(String namespace, String subscriptionName) throws Exception;

    /**
     * Throws when the back end can't be reached.
     */
    void checkHealth() throws Exception;
}
