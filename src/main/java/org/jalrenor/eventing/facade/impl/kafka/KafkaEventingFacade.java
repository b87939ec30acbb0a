/*
 * Adapts a generic eventing facade to Kafka. Producing builds a short-lived producer for each
 * call. Topic creation, deletion, lookup and the health check all go through one admin client that
 * is created in the constructor and released by close. The consume and removeSubscription methods
 * do not subscribe or remove anything: they end by throwing UnsupportedOperationException.
 */
package org.jalrenor.eventing.facade.impl.kafka;

import java.util.List;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.admin.TopicInfo;
import org.jalrenor.eventing.facade.Cancellable;
import org.jalrenor.eventing.facade.ConsumeOptions;
import org.jalrenor.eventing.facade.EventingFacade;
import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.facade.MessageBatch;
import org.jalrenor.eventing.facade.PublishOptions;
import org.jalrenor.eventing.facade.TopicCreationOptions;
import org.jalrenor.eventing.facade.TopicId;
import org.jalrenor.eventing.kafka.KafkaEventingAdminClient;
import org.jalrenor.eventing.kafka.KafkaEventingClient;
import org.jalrenor.eventing.produce.EventProducer;

/**
 * Kafka implementation of the EventingFacade interface. Close it to release its admin client.
 */
@Slf4j
public class KafkaEventingFacade extends KafkaEventingClient implements EventingFacade, AutoCloseable {

    /**
     * Owned by this instance: created once in the constructor, shared by every topic method and
     * checkHealth, and released only by close.
     */
    private final KafkaEventingAdminClient adminClient;

    public KafkaEventingFacade() {
        this.adminClient = new KafkaEventingAdminClient();
    }

    @Override
    public void produce(List<Message> messages, TopicId topicId, PublishOptions options) throws Exception {
        // This returns before topicId is read, so a call with an empty list and a null topicId
        // completes without throwing and opens no producer.
        if (messages == null || messages.isEmpty()) {
            return;
        }

        // A null options argument falls back to PublishOptions.defaults(), so the producer always
        // gets non-null options.
        PublishOptions effectiveOptions = options != null ? options : PublishOptions.defaults();

        // A fresh producer is built for each batch and keyed by Message::getKey.
        // Try-with-resources closes it after sendBatch, even when sending throws.
        try (EventProducer<Message, String> producer = newProducer(
            topicId.getNamespace(),
            topicId.getName(),
            Message.class,
            String.class,
            Message::getKey,
            effectiveOptions,
            true
        )) {
            producer.sendBatch(messages);
        }

        // This is reached only when sending and closing both succeeded, so the count logged is the
        // size of a delivered batch.
        log.debug("Produced {} messages to topic {}.{}", 
            messages.size(), topicId.getNamespace(), topicId.getName());
    }

    @Override
    public Cancellable consume(
            TopicId topicId,
            String subscriptionKey,
            ConsumeOptions options,
            Consumer<MessageBatch> callback) throws Exception {

        // Arguments are checked first, so a bad call reports IllegalArgumentException rather than
        // the unsupported-operation error; for example, a null callback gives "Callback cannot be
        // null".
        if (topicId == null || subscriptionKey == null) {
            throw new IllegalArgumentException("TopicId and subscriptionKey cannot be null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("Callback cannot be null");
        }

        // Every call that passes validation ends here, so no subscription is made and no
        // Cancellable is returned.
        throw new UnsupportedOperationException(
            "Callback-based consume() for Kafka requires Kafka consumer implementation - " +
            "use newConsumer() instead");
    }

    @Override
    public TopicInfo createTopic(TopicId topicId, TopicCreationOptions options) {
        String namespace = topicId.getNamespace();
        String name = topicId.getName();
        
        // The trim makes a whitespace-only name such as "  " fail too. The namespace is not
        // checked and is passed on unchanged.
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Topic name cannot be null or empty");
        }

        // The partition count stays null when either options or its partitions is null, leaving
        // the count to the admin client.
        Integer numPartitions = options != null && options.getPartitions() != null
            ? options.getPartitions()
            : null;

        log.debug("Creating topic: namespace={}, name={}, partitions={}, skipIfExists={}",
            namespace, name, numPartitions,
            options != null ? options.getSkipIfExists() : null);

        return adminClient.createTopic(namespace, name, numPartitions);
    }

    @Override
    public boolean deleteTopic(TopicId topicId) {
        String namespace = topicId.getNamespace();
        String name = topicId.getName();
        
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Topic name cannot be null or empty");
        }

        log.debug("Deleting topic: namespace={}, name={}", namespace, name);
        return adminClient.deleteTopic(namespace, name);
    }

    @Override
    public boolean topicExists(TopicId topicId) {
        String namespace = topicId.getNamespace();
        String name = topicId.getName();
        
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Topic name cannot be null or empty");
        }

        // A topic counts as existing exactly when the admin client's lookup returns a non-null
        // TopicInfo.
        TopicInfo topic = adminClient.findTopic(namespace, name);
        boolean exists = topic != null;
        log.debug("Topic exists check: namespace={}, name={}, exists={}", 
            namespace, name, exists);
        return exists;
    }

    @Override
    public boolean removeSubscription(String namespace, String subscriptionName) throws Exception {
        log.warn("removeSubscription is not supported for Kafka implementation");
        // The warning is logged before the exception, so every call leaves a log entry.
        throw new UnsupportedOperationException("removeSubscription is not supported for Kafka");
    }

    @Override
    public void checkHealth() throws Exception {
        log.debug("Performing health check for Kafka");
        try {
            // Call a lightweight method to verify connectivity
            adminClient.findTopicsByWildcard(null, null);
            log.debug("Health check passed");
        } catch (Exception e) {
            log.error("Health check failed", e);
            throw new Exception("Kafka health check failed: " + e.getMessage(), e);
        }
    }

    /**
     * Releases the admin client's connections and threads.
     */
    @Override
    public void close() {
        adminClient.close();
    }
}
